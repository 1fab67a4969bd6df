/*
 * Shows an alert dialog with the app name as title and the database_progress layout as its view.
 * An optional message string resource can be passed through newInstance. The resource id is kept
 * in the fragment arguments, so it survives the fragment being re-created, and onCreate reads it
 * back before the dialog is built.
 */
package pl.com.rennemex.android.mobile.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import pl.com.rennemex.android.mobile.business.R;

public class IndeterminateProgressDialog extends DialogFragment {

  private static final String ID_KEY = "id";
  private Context context;
  private int id;

  public static IndeterminateProgressDialog newInstance(final int id) {
    final IndeterminateProgressDialog dialog = new IndeterminateProgressDialog();

    // Only a positive resource id is stored. For 0 or a negative id no arguments are set, so the
    // dialog shows no message.
    if (id > 0) {
      final Bundle bundle = new Bundle();
      bundle.putInt(ID_KEY, id);
      dialog.setArguments(bundle);
    }

    return dialog;
  }

  @Override
  public void onAttach(@NonNull final Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // -1 marks "no message". When arguments exist, they were always set together with this key by
    // newInstance.
    id = -1;
    if (getArguments() != null)
    {
      id = getArguments().getInt(ID_KEY);
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final View view = LayoutInflater.from(context).inflate(R.layout.database_progress, null);
    if (id != -1) {
      return new AlertDialog.Builder(context).setView(view).setTitle(pl.com.rennemex.android.R.string.app_name).setMessage(id).create();
    }
    return new AlertDialog.Builder(context).setView(view).setTitle(pl.com.rennemex.android.R.string.app_name).create();
  }
}
