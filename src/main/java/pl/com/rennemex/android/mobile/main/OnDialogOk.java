/*
 * Single-method callback with no arguments, invoked through onAfterDone.
 */
package pl.com.rennemex.android.mobile.main;

public interface OnDialogOk
{
	public abstract void onAfterDone();
}
