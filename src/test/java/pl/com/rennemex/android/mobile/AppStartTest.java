/*
 * Walks a fresh install through the dashboard as a new user would. The registration prompt appears
 * first, then each module button must start its expected screen, the reports button must show a
 * five-item choice, and the options menu must open the settings screen and the about dialog. Every
 * screen is opened through the AppTestBase helpers, so main stays the dashboard that each later
 * button press and menu click goes to.
 */
package pl.com.rennemex.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.customer.CustomerListActivity;
import pl.com.rennemex.android.mobile.doc.DocListActivity;
import pl.com.rennemex.android.mobile.integration.ImportExportActivity;
import pl.com.rennemex.android.mobile.main.ProgramPreferenceActivity;
import pl.com.rennemex.android.mobile.store.StoreListActivity;
import pl.com.rennemex.android.mobile.task.MeetingActivity;

/** The app starts on its dashboard and each button opens its module, as a new user sees it. */
public class AppStartTest extends AppTestBase {
  @Test
  public void dashboardOpensEveryModuleAndTheMenu() {
    // Sets main, which openFromDashboard and the menu clicks below go through; a prompt must
    // already be showing because the app is not registered.
    startMain();
    // a fresh install: the registration prompt for an unregistered app
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

    // Each call asserts that the started Intent names this class and then builds that activity, so
    // a button wired to the wrong screen fails here rather than later.
    openFromDashboard(R.id.btn_customer_dictionary, CustomerListActivity.class);
    openFromDashboard(R.id.btn_store_dictionary, StoreListActivity.class);
    openFromDashboard(R.id.btn_documents, DocListActivity.class);
    openFromDashboard(R.id.btn_interface, ImportExportActivity.class);
    openFromDashboard(R.id.btn_crm, MeetingActivity.class);

    // Reports opens a list dialog instead of a new screen, so the latest dialog is read after
    // idling the looper.
    main.findViewById(R.id.btn_reports).performClick();
    idle();
    AlertDialog reports = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ListView choices = reports.getListView();
    assertEquals(5, choices.getAdapter().getCount());

    shadowOf(main).clickMenuItem(R.id.action_settings);
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(ProgramPreferenceActivity.class.getName(), settings.getComponent().getClassName());
    // Building the settings activity from its own Intent checks that it can be created, not only
    // that it was named.
    start(ProgramPreferenceActivity.class, settings);

    shadowOf(main).clickMenuItem(R.id.action_about);
    idle();
    // The about dialog is read after idling, and its version view must carry the version text.
    AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    TextView version = about.findViewById(R.id.about_version);
    assertTrue(version.getText().toString().contains("1.92"));
  }
}
