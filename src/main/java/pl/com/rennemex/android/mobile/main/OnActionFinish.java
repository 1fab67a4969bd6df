/*
 * Single-method callback that receives a boolean result through onFinish.
 */
package pl.com.rennemex.android.mobile.main;

public interface OnActionFinish
{
	public abstract void onFinish(boolean result);
}
