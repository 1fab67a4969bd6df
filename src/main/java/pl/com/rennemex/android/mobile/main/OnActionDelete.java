/*
 * Single-method callback that receives an entry name through onDelete.
 */
package pl.com.rennemex.android.mobile.main;

public interface OnActionDelete
{
	void onDelete(String entryName);
}
