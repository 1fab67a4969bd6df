/*
 * Lets the user pick one table to import or export, runs the matching background task and shows
 * its progress until the task reports completion. A radio selection goes through startStreaming,
 * which switches the screen to the progress layout, sets the header and hands the task a
 * DataStreamingInterface that supplies file names and the data source. The task reports back
 * through local broadcasts, and the receiver turns them into message text, progress and, on
 * completion, a shutdown. Shared storage carries state across calls and across recreation: the
 * import/export direction flag, whether a process is running, a cancel request and a cancellation
 * message.
 */
package pl.com.rennemex.android.mobile.integration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;

public class ImportExportActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private TextView messageView;
    private TextView headerView;
    /**
     * Set to this in onCreate, and every storage and toast call below goes through it. Nothing
     * that uses it can run before onCreate, because the receiver is only registered in onStart.
     */
    private Context context;

    /**
     * Registered only between onStart and onStop, so updates sent while the activity is stopped
     * are not delivered. After a restart the screen shows only what arrives next.
     */
    private BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equals(DataStreamingSettings.STREAMING_ACTION_MESSAGE)) {
                    String message = intent.getStringExtra(DataStreamingSettings.STREAMING_MESSAGE);
                    // An empty or missing message clears the text view instead of leaving the
                    // previous message on screen.
                    messageView.setText(message != null && !message.isEmpty() ? message : null);
                } else if (action.equals(DataStreamingSettings.STREAMING_ACTION_PROGRESS)) {

                    int progress = intent.getIntExtra(DataStreamingSettings.STREAMING_IMPORT_PROGRESS, 0);
                    // A missing max defaults to 100 and a missing progress to 0, so a bare
                    // progress broadcast shows an empty bar on a 0..100 scale.
                    int max = intent.getIntExtra(DataStreamingSettings.STREAMING_IMPORT_MAX, 100);

                    // The max is reset only when it changes, and before the progress is set, so
                    // the new progress is judged against the new range.
                    if (max != progressBar.getMax()) {
                        progressBar.setMax(max);
                    }

                    // Progress is capped at max: progress 130 with max 100 shows 100, while
                    // progress 40 with max 100 stays 40.
                    progressBar.setProgress(max < progress ? max : progress);

                } else if (action.equals(DataStreamingSettings.STREAMING_ACTION_DONE)) {
                    // Completion takes case 1 of processShutdown, which shows the stored
                    // cancellation message or a done toast and then closes the activity.
                    processShutdown(1);
                }
            }
        }
    };

    /**
     * Switches between the table choice layout and the progress layout. The progress bar itself is
     * hidden while the direction flag says import and shown for export. The flag defaults to true,
     * so with no stored value the bar stays hidden.
     */
    private void setupView(final boolean isStreaming) {
        findViewById(R.id.import_export_dialog_layout).setVisibility(isStreaming ? View.GONE : View.VISIBLE);

        findViewById(R.id.import_export_progress_layout).setVisibility(isStreaming ? View.VISIBLE : View.GONE);

        progressBar.setVisibility(Android.storage(this.context).getBoolean(context.getString(R.string.import_is_running_key), true) ? View.GONE : View.VISIBLE);
    }

    /**
     * Handles every way of leaving this screen, and every path ends with finish(). BUTTON_POSITIVE
     * (stop, back, home) writes a cancel request only when the running flag is set, so leaving an
     * idle screen just closes it. The value 1 is the completion path from the DONE broadcast. The
     * value 0 from the cancel button matches no case, so it only closes. The direction flag read
     * first picks import or export wording for the toasts.
     */
    private void processShutdown(final int what) {
        final boolean isImport = Android.storage(context).getBoolean(context.getString(R.string.import_is_running_key), true);
        switch (what) {
            case DialogInterface.BUTTON_POSITIVE:
                if (Android.storage(context).getBoolean(context.getString(R.string.integration_process_is_running_key), false)) {
                    Android.storage(context).edit().putBoolean(context.getString(R.string.integration_process_cancel_requested_key), true).apply();
                    Toast.makeText(context, isImport ? R.string.import_action_stop_message : R.string.export_action_stop_message, Toast.LENGTH_SHORT).show();
                }
                break;

            case 1:
                // A non-empty cancellation message in shared storage takes precedence over the
                // generic done message.
                String message = Android.storage(context).getString(context.getString(R.string.integration_process_cancellation_message_key), null);

                if (message != null && !message.isEmpty()) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(context, !isImport ? R.string.export_action_done_message : R.string.import_action_done_message,
                            Toast.LENGTH_SHORT).show();
                }

                break;
        }
        finish();
    }

    /**
     * Only the header text is saved. The visible layout is rebuilt in onCreate from the stored
     * running flag instead.
     */
    @Override
    protected void onSaveInstanceState(final @NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (headerView != null) {
            outState.putCharSequence("header", headerView.getText());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_import_export);

        progressBar = (ProgressBar) findViewById(R.id.import_export_progress);
        messageView = (TextView) findViewById(R.id.import_export_message);
        headerView = (TextView) findViewById(R.id.import_export_header);

        // The export title names the format returned by getDataFormatParam, while the import title
        // always names formatXml.
        String exportDialogTitle = getString(R.string.interface_data_export) + " (" + DataStreamingSettings.getDataFormatParam(context).toString() + ")";
        String importDialogTitle = getString(R.string.interface_data_import) + " (" + DataStreamingSettings.ExportDataFormat.formatXml.toString() + ")";

        ((TextView) findViewById(R.id.export_title_id)).setText(exportDialogTitle);
        ((TextView) findViewById(R.id.import_title_id)).setText(importDialogTitle);

        // On recreation the layout follows the running flag in storage, so a task still running
        // after a rotation keeps the progress layout and the saved header.
        if (savedInstanceState != null) {
            setupView(Android.storage(context).getBoolean(context.getString(R.string.integration_process_is_running_key), false));
            headerView.setText(savedInstanceState.getCharSequence("header"));
        }

        findViewById(R.id.btn_start_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The direction flag is written before startStreaming, because setupView and
                // processShutdown read it to choose the progress bar visibility and the toast
                // wording.
                Android.storage(context).edit().putBoolean(context.getString(R.string.import_is_running_key), true).apply();

                // getCheckedRadioButtonId returns View.NO_ID when no table is selected, and
                // startStreaming then does nothing.
                startStreaming(((RadioGroup) findViewById(R.id.import_table_group_id)).getCheckedRadioButtonId());
            }
        });

        findViewById(R.id.btn_start_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors the import button, but sets the direction flag to false so the progress
                // bar is shown and export wording is used.
                Android.storage(context).edit().putBoolean(context.getString(R.string.import_is_running_key), false).apply();

                startStreaming(((RadioGroup) findViewById(R.id.export_table_group_id)).getCheckedRadioButtonId());
            }
        });

        // Passing 0 matches no case in processShutdown, so cancel closes the screen without
        // touching storage or any running task.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processShutdown(0);
            }
        });

        // The stop button, back and home all pass BUTTON_POSITIVE, which asks a running task to
        // cancel and then closes the screen.
        findViewById(R.id.import_export_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processShutdown(DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * The same receiver is registered once for each of the three actions. The single
     * unregisterReceiver call in onStop removes all three, because LocalBroadcastManager drops
     * every filter registered for that receiver.
     */
    @Override public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(listener, new IntentFilter(DataStreamingSettings.STREAMING_ACTION_MESSAGE));
        LocalBroadcastManager.getInstance(this).registerReceiver(listener, new IntentFilter(DataStreamingSettings.STREAMING_ACTION_PROGRESS));
        LocalBroadcastManager.getInstance(this).registerReceiver(listener, new IntentFilter(DataStreamingSettings.STREAMING_ACTION_DONE));
    }

    @Override public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(listener);
    }

    @Override
    public void onBackPressed() {
        processShutdown(DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.import_export, menu);
        return true;
    }

    /**
     * Home behaves like stop. The extra menu item opens the separate import screen and keeps this
     * one underneath it, since finish is not called.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                processShutdown(DialogInterface.BUTTON_POSITIVE);
                return true;

            case R.id.action_import_mobile_free:
                startActivity(new Intent(this, ImportFromMobileFreeActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps the checked radio id to exactly one table. For that table it sets the header, starts an
     * import or export task, and gives the task a callback that supplies the file name and data
     * source. Import callbacks return a fixed name from getImportFileNamePrefix. Export callbacks
     * build a name with getExportFileName from a prefix, the format and the time passed in. Each
     * task receives the application context rather than this activity.
     */
    private void startStreaming(final int checkedId) {

        // No selection: returning early keeps the choice layout visible.
        if (checkedId == View.NO_ID) { return; }

        // The progress layout is shown before the task starts, so the first broadcasts from the
        // task reach the visible layout.
        setupView(true);

        switch (checkedId) {
            case R.id.import_table_store_id: {

                headerView.setText(getString(R.string.interface_import) + ": " + getString(R.string.table_store_label));

                // Import names depend only on the table prefix; the time and format are ignored.
                final ImportAsyncTask importAsyncTask = ImportAsyncTask.getInstance(new DataStreamingInterface() {
                    @Override
                    public String getFileName(final Long millisTime, final String format) {
                        return LibAndroid.getImportFileNamePrefix(context, "IT");
                    }

                    @Override
                    public String getFileName(final Long millisTime, final String format, boolean stocktaking) {
                        // The stocktaking flag is ignored for this table: the three-argument form
                        // returns the same name as the two-argument one.
                        return getFileName(null, format);
                    }

                    @Override
                    public DataStreamingSettings.DataSource getDataSource() {
                        // Each case pairs one file name prefix with one DataSource value; the
                        // store table maps to targetProduct on both import and export.
                        return DataStreamingSettings.DataSource.targetProduct;
                    }
                });
                importAsyncTask.execute(getApplicationContext());

                break;
            }
            case R.id.import_table_document_id: {
                headerView.setText(getString(R.string.interface_import) + ": " + getString(R.string.table_document_label));

                final ImportAsyncTask importAsyncTask = ImportAsyncTask.getInstance(new DataStreamingInterface() {
                    @Override
                    public String getFileName(final Long millisTime, final String format) {
                        return LibAndroid.getImportFileNamePrefix(context, "ID");
                    }

                    @Override
                    public String getFileName(final Long millisTime, final String format, boolean stocktaking) {
                        return getFileName(null, format);
                    }

                    @Override
                    public DataStreamingSettings.DataSource getDataSource() {
                        return DataStreamingSettings.DataSource.targetDocument;
                    }
                });
                importAsyncTask.execute(getApplicationContext());

                break;
            }
            case R.id.import_table_customer_id: {
                headerView.setText(getString(R.string.interface_import) + ": " + getString(R.string.table_customer_label));

                final ImportAsyncTask importAsyncTask = ImportAsyncTask.getInstance(new DataStreamingInterface() {
                    @Override
                    public String getFileName(final Long millisTime, final String format) {
                        return LibAndroid.getImportFileNamePrefix(context, "IK");
                    }

                    @Override
                    public String getFileName(final Long millisTime, final String format, boolean stocktaking) {
                        return getFileName(null, format);
                    }

                    @Override
                    public DataStreamingSettings.DataSource getDataSource() {
                        return DataStreamingSettings.DataSource.targetCustomer;
                    }
                });
                importAsyncTask.execute(getApplicationContext());

                break;
            }
            case R.id.import_table_task_id: {
                headerView.setText(getString(R.string.interface_import) + ": " + getString(R.string.table_task_label));

                final ImportAsyncTask importAsyncTask = ImportAsyncTask.getInstance(new DataStreamingInterface() {
                    @Override
                    public String getFileName(final Long millisTime, final String format) {
                        return LibAndroid.getImportFileNamePrefix(context, "IZ");
                    }

                    @Override
                    public String getFileName(final Long millisTime, final String format, boolean stocktaking) {
                        return getFileName(null, format);
                    }

                    @Override
                    public DataStreamingSettings.DataSource getDataSource() {
                        return DataStreamingSettings.DataSource.targetCrmTasks;
                    }
                });

                importAsyncTask.execute(getApplicationContext());

                break;
            }
            case R.id.export_table_store_id: {

                headerView.setText(getString(R.string.interface_export) + ": " + getString(R.string.table_store_label));

                // Export names include the format and time passed in by the task, along with the
                // table prefix.
                final ExportAsyncTask exportAsyncTask = ExportAsyncTask.getInstance(new DataStreamingInterface() {
                    @Override
                    public String getFileName(final Long millisTime, final String format) {
                        return LibAndroid.getExportFileName(context, "ET", format, millisTime);
                    }

                    @Override
                    public String getFileName(final Long millisTime, final String format, boolean stocktaking) {
                        // This table has no stocktaking variant, so the flag is dropped and the
                        // two-argument name is used.
                        return getFileName(millisTime, format);
                    }

                    @Override
                    public DataStreamingSettings.DataSource getDataSource() {
                        return DataStreamingSettings.DataSource.targetProduct;
                    }
                });
                exportAsyncTask.execute(getApplicationContext());

                break;
            }
            case R.id.export_table_document_id: {

                headerView.setText(getString(R.string.interface_export) + ": " + getString(R.string.table_document_label));

                final ExportAsyncTask exportAsyncTask = ExportAsyncTask.getInstance(new DataStreamingInterface() {

                    @Override
                    public String getFileName(final Long millisTime, final String format) {
                        return LibAndroid.getExportFileName(context, "ED", format, millisTime);
                    }

                    @Override
                    public String getFileName(final Long millisTime, final String format, boolean stocktaking) {
                        // Only document export uses the stocktaking flag. True yields the "EI"
                        // prefix; false yields the same "ED" name as the two-argument form. Format
                        // and time are passed through unchanged in both cases.
                        return LibAndroid.getExportFileName(
                                context, stocktaking ? "EI" : "ED",
                                format, millisTime
                        );
                    }

                    @Override
                    public DataStreamingSettings.DataSource getDataSource() {
                        return DataStreamingSettings.DataSource.targetDocument;
                    }
                });
                exportAsyncTask.execute(getApplicationContext());

                break;
            }
            case R.id.export_table_customer_id: {

                headerView.setText(getString(R.string.interface_export) + ": " + getString(R.string.table_customer_label));

                final ExportAsyncTask exportAsyncTask = ExportAsyncTask.getInstance(new DataStreamingInterface() {
                    @Override
                    public String getFileName(final Long millisTime, final String format) {
                        return LibAndroid.getExportFileName(context, "EK", format, millisTime);
                    }

                    @Override
                    public String getFileName(final Long millisTime, final String format, boolean stocktaking) {
                        return getFileName(millisTime, format);
                    }

                    @Override
                    public DataStreamingSettings.DataSource getDataSource() {
                        return DataStreamingSettings.DataSource.targetCustomer;
                    }
                });
                exportAsyncTask.execute(getApplicationContext());

                break;
            }
            case R.id.export_table_task_id: {
                headerView.setText(getString(R.string.interface_export) + ": " + getString(R.string.table_task_label));

                final ExportAsyncTask exportAsyncTask = ExportAsyncTask.getInstance(new DataStreamingInterface() {
                    @Override
                    public String getFileName(final Long millisTime, final String format) {
                        return LibAndroid.getExportFileName(context, "EZ", format, millisTime);
                    }

                    @Override
                    public String getFileName(final Long millisTime, final String format, boolean stocktaking) {
                        return getFileName(millisTime, format);
                    }

                    @Override
                    public DataStreamingSettings.DataSource getDataSource() {
                        return DataStreamingSettings.DataSource.targetCrmTasks;
                    }
                });
                exportAsyncTask.execute(getApplicationContext());

                break;
            }
        }
    }
}
