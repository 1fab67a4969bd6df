/*
 * Callback that receives the uuid of a selected task.
 */
package pl.com.rennemex.android.mobile.task;

public interface OnTaskListListener {
    void onTaskSelected(String uuid);
}
