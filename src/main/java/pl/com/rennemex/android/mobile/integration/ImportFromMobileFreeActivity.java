/*
 * Runs the ImportMobileFreeAsyncTask import, but only when a runtime permission is granted, and
 * shows which stage is running and how far it has got. The start button switches to the progress
 * layout and launches the task. The task reports through local broadcasts, which the receiver
 * turns into header, message and progress updates, and a DONE broadcast closes the screen through
 * processShutdown. Stop, back and home write a cancel request to shared storage while the running
 * flag is set. The running flag also decides the layout after recreation.
 */
package pl.com.rennemex.android.mobile.integration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;

public class ImportFromMobileFreeActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private TextView messageView;
    private TextView headerView;
    private Context context;

    /**
     * Message, max and progress are read for every action but are used only for PROGRESS. When the
     * extras are missing, max defaults to 100 and progress to 0.
     */
    private BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {

                String message = intent.getStringExtra(ImportMobileFreeAsyncTask.IMPORT_MESSAGE);
                int max = intent.getIntExtra(ImportMobileFreeAsyncTask.IMPORT_MAX, 100);
                int progress = intent.getIntExtra(ImportMobileFreeAsyncTask.IMPORT_PROGRESS, 0);

                if (intent.getAction().equals(ImportMobileFreeAsyncTask.IMPORT_MOBILE_FREE_PROGRESS)) {
                    if (message != null && !message.isEmpty()) {
                        // "0".."4" mark the stage being imported, anything else is a plain message
                        switch (message) {
                            case "0":
                                headerView.setText(getString(R.string.import_from_mobile_free_customer_table));
                                break;
                            case "1":
                                headerView.setText(getString(R.string.import_from_mobile_free_product_table));
                                break;
                            case "2":
                                headerView.setText(getString(R.string.import_from_mobile_free_document_table));
                                break;
                            case "3":
                                headerView.setText(getString(R.string.import_from_mobile_free_crm_table));
                                break;
                            case "4":
                                headerView.setText(getString(R.string.import_from_mobile_free_settings));
                                break;
                            default:
                                // Any other non-empty message goes to the message view and leaves
                                // the header unchanged. An empty or missing message changes
                                // neither view.
                                messageView.setText(message);
                        }
                    }

                    if (max != progressBar.getMax()) {
                        progressBar.setMax(max);
                    }
                    progressBar.setProgress(progress);

                } else if (intent.getAction().equals(ImportMobileFreeAsyncTask.IMPORT_MOBILE_FREE_DONE)) {
                    processShutdown(1);
                }
            }
        }
    };

    /**
     * Leaves the screen, and every path calls finish(). BUTTON_POSITIVE writes a cancel request
     * only while the running flag is set. The value 1 is the completion path, where a stored
     * cancellation message takes precedence over the done toast. The toasts always use import
     * wording, since this screen only imports.
     */
    private void processShutdown(final int what) {
        switch (what) {
            case DialogInterface.BUTTON_POSITIVE:
                if (Android.storage(context).getBoolean(context.getString(R.string.integration_process_is_running_key), false)) {
                    Android.storage(context).edit().putBoolean(context.getString(R.string.integration_process_cancel_requested_key), true).apply();
                    Toast.makeText(context, R.string.import_action_stop_message, Toast.LENGTH_SHORT).show();
                }
                break;

            case 1:
                String message = Android.storage(context).getString(context.getString(R.string.integration_process_cancellation_message_key), null);
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.import_action_done_message, Toast.LENGTH_SHORT).show();
                }
                break;
        }

        finish();
    }

    /**
     * Swaps the question layout for the progress layout. Unlike the table screen, the progress bar
     * itself is never hidden here.
     */
    private void setupView(final boolean isStreaming) {
        findViewById(R.id.import_mobile_free_question_layout).setVisibility(isStreaming ? View.GONE : View.VISIBLE);
        findViewById(R.id.import_mobile_free_progress_layout).setVisibility(isStreaming ? View.VISIBLE : View.GONE);

    }

    /**
     * The header holds the current stage name. It is saved under its own key and read back in
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(final @NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("headerView", headerView.getText());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the permission, no layout is inflated and no listeners are set; the activity
        // shows a toast and finishes at once.
        if (ContextCompat.checkSelfPermission(this, DataStreamingSettings.PERMISSION_MOBILE_FREE) == PackageManager.PERMISSION_GRANTED) {

            context = this;
            setContentView(R.layout.activity_import_from_mobile_free);

            progressBar = (ProgressBar) findViewById(R.id.import_mobile_free_progress);
            messageView = (TextView) findViewById(R.id.import_mobile_free_message);
            headerView = (TextView) findViewById(R.id.import_mobile_free_header);

            findViewById(R.id.import_mobile_free_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click shows the progress layout first and then creates a new task
                    // instance.
                    setupView(true);
                    (new ImportMobileFreeAsyncTask()).execute(getApplicationContext());
                }
            });

            findViewById(R.id.import_mobile_free_stop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processShutdown(DialogInterface.BUTTON_POSITIVE);
                }
            });

            // After recreation the layout follows the stored running flag and the header shows the
            // saved stage, so a rotation during an import keeps the progress view.
            if (savedInstanceState != null) {
                setupView(Android.storage(context).getBoolean(context.getString(R.string.integration_process_is_running_key), false));
                headerView.setText(savedInstanceState.getCharSequence("headerView"));
            }

        } else {
            Toast.makeText(this, R.string.app_mh_no_permission, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Both actions share one receiver. The single unregisterReceiver call in onStop removes both
     * registrations, and broadcasts sent while the activity is stopped are not delivered.
     */
    @Override public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(listener, new IntentFilter(ImportMobileFreeAsyncTask.IMPORT_MOBILE_FREE_PROGRESS));
        LocalBroadcastManager.getInstance(this).registerReceiver(listener, new IntentFilter(ImportMobileFreeAsyncTask.IMPORT_MOBILE_FREE_DONE));
    }

    @Override public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(listener);
    }

    @Override
    public void onBackPressed() {
        processShutdown(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Home acts like stop: it requests cancellation of a running import and closes the screen. Any
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                processShutdown(DialogInterface.BUTTON_POSITIVE);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
