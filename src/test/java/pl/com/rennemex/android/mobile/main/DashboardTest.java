/*
 * Exercises the dashboard's main activity under Robolectric. On first start, the tests cover the
 * permission request, the re-request after a partial refusal and the registration prompt. They
 * also cover the demo window opened by the first module press and the refusals that follow once it
 * expires, a module blocked by its permission, a date picker dismissed when the activity is
 * recreated, and the About dialog. Every dialog button that writes to the maker goes through
 * mailOf, which checks the chooser and the recipient before the test inspects subject and text.
 */
package pl.com.rennemex.android.mobile.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.customer.CustomerListActivity;
import pl.com.rennemex.android.mobile.doc.DocListActivity;
import pl.com.rennemex.android.mobile.report.PeriodDialogFragment;
import pl.com.rennemex.android.mobile.store.StoreListActivity;

/** The dashboard: permissions and registration at the first start, the licence gate, About. */
public class DashboardTest extends AppTestBase {

  private static AlertDialog latestDialog() {
    // Returns null when no dialog has been shown, which several checks rely on.
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Presses a dialog button that writes to the maker and returns the e-mail it hands to the chooser. */
  private Intent mailOf(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Lets posted work run so the chooser is started before it is read.
    idle();
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The e-mail itself travels inside the chooser as its EXTRA_INTENT.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The recipient list must hold exactly one address, the app_contact_email string.
    assertArrayEquals(new String[] {key(R.string.app_contact_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    return mail;
  }

  @Test
  public void firstStartAsksForPermissionsThenForRegistration() {
    // The VAT number is stored before start so the registration mail can carry it.
    prefs().edit().putString(key(R.string.seller_vat_no_key), "1111111111").apply();
    shadowOf(app).denyPermissions(PERMISSIONS);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
    // containsAll allows the request to include more than PERMISSIONS but not fewer.
    assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
    // No registration prompt appears while permissions are still pending.
    assertNull(latestDialog());

    // refused: the dashboard stays as it is
    MainActivity first = controller.get();
    int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    idle();
    // The same instance means that a full refusal did not recreate the activity.
    assertSame(first, controller.get());
    assertNull(latestDialog());

    // the first refused, the rest granted: asked again for the first
    shadowOf(app).grantPermissions(Arrays.copyOfRange(PERMISSIONS, 1, PERMISSIONS.length));
    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
    results[0] = PackageManager.PERMISSION_DENIED;
    first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    idle();
    MainActivity second = controller.get();
    // A partial grant recreates the activity, and the new instance asks again for only the refused
    // permission.
    assertNotSame(first, second);
    asked = shadowOf(second).getLastRequestedPermission();
    assertArrayEquals(new String[] {PERMISSIONS[0]}, asked.requestedPermissions);
    assertNull(latestDialog());

    shadowOf(app).grantPermissions(PERMISSIONS);
    second.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    idle();
    // Once everything is granted the activity is recreated again and the registration prompt
    // follows.
    assertNotSame(second, controller.get());
    AlertDialog prompt = latestDialog();
    assertEquals(key(R.string.app_auth_title), shadowOf(prompt).getTitle().toString());
    Intent mail = mailOf(prompt, DialogInterface.BUTTON_POSITIVE);
    assertEquals(key(R.string.contact_mail_subject_authorization), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    String text = mail.getStringExtra(Intent.EXTRA_TEXT);
    // The mail text is used as the assertion message, so a failure shows what was sent.
    assertTrue(text, text.contains("VAT No: 1111111111") && text.contains(Authorization.getAppUuid(app)));
  }

  @Test
  public void licenceGateOpensTheWindowThenRefuses() {
    startMain();
    // No demo date is stored before the first module press.
    assertEquals(-1L, prefs().getLong(key(R.string.app_auth_demo_date_key), -1));
    long before = System.currentTimeMillis();
    assertEquals(CustomerListActivity.class.getName(), pressDashboard(R.id.btn_customer_dictionary).getComponent().getClassName());
    long window = prefs().getLong(key(R.string.app_auth_demo_date_key), -1);
    // 30 days are 30 × 86400000 = 2592000000 ms, so the stored end must fall between before + 30
    // days and now + 30 days.
    assertTrue(window >= before + 30 * 86400000L && window <= System.currentTimeMillis() + 30 * 86400000L);
    assertEquals(StoreListActivity.class.getName(), pressDashboard(R.id.btn_store_dictionary).getComponent().getClassName());

    // 30 days on, as time passing would: without a seller VAT number only the toast
    prefs().edit().putLong(key(R.string.app_auth_demo_date_key), System.currentTimeMillis() - 1000).apply();
    // A window end one second in the past counts as expired, and the press starts nothing.
    assertNull(pressDashboard(R.id.btn_documents));
    assertEquals(key(R.string.app_auth_no_nip), ShadowToast.getTextOfLatestToast());

    // a VAT number the built-in list lacks: the rejection dialog
    prefs().edit().putString(key(R.string.seller_vat_no_key), "PL 111-111-11-11").apply();
    // Confirms that the built-in list has no entry for these digits, so a rejection is expected.
    assertNull(Authorization.getClientData("1111111111"));
    assertNull(pressDashboard(R.id.btn_documents));
    AlertDialog rejected = latestDialog();
    assertEquals(key(R.string.app_auth_failure_message), ((TextView) rejected.findViewById(R.id.auth_message_id)).getText().toString());
    // After a rejection the authorization date reads -1, which the default of 0 tells apart from
    // an absent key.
    assertEquals(-1L, prefs().getLong(key(R.string.app_auth_date_key), 0));
    Intent mail = mailOf(rejected, DialogInterface.BUTTON_NEUTRAL);
    // The mail quotes the VAT number exactly as it was entered.
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("VAT No: PL 111-111-11-11"));
    // After the rejection, modules that the window allowed before are refused as well.
    assertNull(pressDashboard(R.id.btn_customer_dictionary));
  }

  @Test
  public void moduleWithoutItsPermissionShowsThePermissionDialog() {
    startMain();
    // With the permission set to "0", documents still open but CRM is refused.
    Authorization.setPermission(app, "0");
    assertEquals(DocListActivity.class.getName(), pressDashboard(R.id.btn_documents).getComponent().getClassName());
    assertNull(pressDashboard(R.id.btn_crm));
    AlertDialog denied = latestDialog();
    String message = ((TextView) denied.findViewById(R.id.auth_message_id)).getText().toString();
    // The message must name the entry at index 3 of permissionName, which this test ties to the
    // CRM button, and carry the denial text.
    assertTrue(message, message.contains(app.getString(Authorization.permissionName[3])) && message.contains(key(R.string.permission_denied_message)));
    assertEquals(key(R.string.contact_mail_subject_permission), mailOf(denied, DialogInterface.BUTTON_NEUTRAL).getStringExtra(Intent.EXTRA_SUBJECT));

    // the phone report asks the same permission
    main.findViewById(R.id.btn_reports).performClick();
    idle();
    // Item 4 of the reports list is the phone report.
    shadowOf(latestDialog()).clickOnItem(4);
    idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    // A fresh dialog carries the same message as the CRM refusal.
    assertNotSame(denied, latestDialog());
    assertEquals(message, ((TextView) latestDialog().findViewById(R.id.auth_message_id)).getText().toString());
  }

  @Test
  public void aDatePickerOpenWhenTheDashboardIsRecreatedCloses() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // main is set by hand because this test builds its own controller in order to recreate it
    // later.
    main = controller.get();
    pressDashboard(R.id.btn_reports);
    // Item 0 opens the period dialog, whose month/year button then opens the month picker.
    shadowOf(latestDialog()).clickOnItem(0);
    idle();
    ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PeriodDialogFragment.TAG)).getDialog()
        .findViewById(R.id.btn_date_month_year_id).performClick();
    idle();
    controller.recreate(); // the screen turns
    idle();
    // After recreation the fragment manager no longer holds the month picker under its tag.
    assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(PeriodDialogFragment.DialogMonth.TAG + "01"));
  }

  @Test
  public void aboutShowsTheVersionAndWritesToTheContactAddress() {
    // The seller name is stored before start so the About mail can carry it.
    prefs().edit().putString(key(R.string.seller_name_key), "Corner Shop").apply();
    startMain();
    shadowOf(main).clickMenuItem(R.id.action_about);
    idle();
    AlertDialog about = latestDialog();
    // The expected text ends with Android.lineSeparator(), so the trailing separator is part of
    // the match.
    assertEquals(key(R.string.app_version) + " 1.92.2019.06.12" + Android.lineSeparator(),
        ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    Intent mail = mailOf(about, DialogInterface.BUTTON_NEUTRAL);
    // The subject comes from the app_name string in the library's R, not the business module's R.
    assertEquals(app.getString(pl.com.rennemex.android.R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Seller: Corner Shop"));
  }
}
