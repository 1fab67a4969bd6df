package pl.com.rennemex.android.mobile.customer;

import pl.com.rennemex.android.mobile.CustomerModel;

/**
 * The interface to call after a customer has been edited.
 */
public interface OnCustomerSaveInterface {
  /**
   * Receives the model as it stands after editing.
   */
  void onAfterEdit(CustomerModel customerModel);
}
