/*
 * Drives the settings screen as a user would, then checks each place that reads those values:
 * numbering and payment type on a new proforma, the seller block in its PDF, the data transfer
 * getters, and the CRM phone scan and LAN server that a fresh dashboard starts. openSettings needs
 * the main activity to be started first, since it clicks that activity's menu. enter passes each
 * value through the preference's change listener before storing it. The single test runs its steps
 * in a fixed order because later checks read what earlier steps stored, and stopLan shuts the LAN
 * server down afterwards.
 */
package pl.com.rennemex.android.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.http.LanServerTest;
import pl.com.rennemex.android.mobile.integration.DataStreaming;
import pl.com.rennemex.android.mobile.integration.DataStreamingSettings;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.pdf.DocumentPDFProforma;
import pl.com.rennemex.android.mobile.task.PhoneCallsToCrmTaskIntentService;

/** Each value set on the settings screen is the one that the module reading it uses. */
public class SettingsTest extends AppTestBase {

  /**
   * Runs after the test, whether it passes or fails, so the LAN server that the test switches on
   * does not stay up for later tests.
   */
  @After
  public void stopLan() throws Exception {
    LanServerTest.stopLanServer();
  }

  private PreferenceFragment openSettings() {
    // main must already exist, so startMain has to run first; the click only records an intent,
    // which start from the test base then launches.
    shadowOf(main).clickMenuItem(R.id.action_settings);
    // The preference fragment is looked up in the activity's content container, which is where the
    // screen puts it.
    return (PreferenceFragment) start(ProgramPreferenceActivity.class, shadowOf(main).getNextStartedActivity())
        .getFragmentManager().findFragmentById(android.R.id.content);
  }

  /** Sets a value as its dialog, list or switch does: the change listener first, then the preference. */
  private void enter(PreferenceFragment screen, int keyId, Object value) {
    // key turns the string resource into the preference key; an unknown key makes findPreference
    // return null and the next line throw.
    Preference preference = screen.findPreference(key(keyId));
    Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
    // A listener may refuse a value, and then the test fails instead of storing something the
    // screen would reject; a preference with no listener takes any value.
    assertTrue(listener == null || listener.onPreferenceChange(preference, value));
    // Switches take a Boolean and lists take a String entry value; any other preference is cast to
    // EditTextPreference, so a value of the wrong type throws ClassCastException.
    if (preference instanceof TwoStatePreference)
      ((TwoStatePreference) preference).setChecked((Boolean) value);
    else if (preference instanceof ListPreference)
      ((ListPreference) preference).setValue((String) value);
    else
      ((EditTextPreference) preference).setText((String) value);
  }

  private DocumentClass newProforma() {
    // Each call inserts a new record, so each proforma gets the next number that the settings hold
    // at that moment.
    DocumentClass proforma = new DocumentClass(app, null);
    proforma.setDhDocumentType("1998");
    proforma.setCustomerName("Buyer One");
    Document.insertRecord(app, proforma, false);
    return proforma;
  }

  @Test
  public void eachSettingReachesTheModuleThatReadsIt() throws Exception {
    startMain();
    PreferenceFragment screen = openSettings();
    enter(screen, R.string.seller_name_key, "Corner Shop");
    enter(screen, R.string.seller_address_1_key, "Long Street 5");
    enter(screen, R.string.seller_vat_no_key, "1111111111");
    enter(screen, R.string.doc_proforma_id_prefix_key, "PF");
    enter(screen, R.string.doc_proforma_id_template_key, "[NR]-[YYYY]");
    enter(screen, R.string.doc_proforma_next_no_key, "41");
    // The second entry of the payment type array, read from the same resource that the check on
    // the proforma compares against.
    enter(screen, R.string.invoice_payment_type_key, app.getResources().getStringArray(R.array.payment_type)[1]);
    enter(screen, R.string.pref_export_import_key, "2");
    // The space is deliberate: getMediumDir is expected to give it back as an underscore.
    enter(screen, R.string.medium_dir_key, "shop docs");
    enter(screen, R.string.ftp_host_key, "127.0.0.1");
    enter(screen, R.string.pref_export_data_format_key, "JSON");
    enter(screen, R.string.interface_system_key, "1");
    enter(screen, R.string.lan_switch_key, true);
    enter(screen, R.string.crm_phone_contact_switcher_key, true);
    enter(screen, R.string.ws_crm_reporting_offline_key, false);
    // The summary shows the entered name, so summaries follow the value as it changes.
    assertEquals("Corner Shop", screen.findPreference(key(R.string.seller_name_key)).getSummary());

    // documents and their PDF
    DocumentClass proforma = newProforma();
    // The year is taken from the first four characters of the document's own date, so the expected
    // identifier does not depend on the year the test runs in.
    String year = proforma.getDhDocumentDate().substring(0, 4);
    // Prefix PF, a space, then the template [NR]-[YYYY] filled with next number 41: for a 2026
    // date this gives PF 41-2026.
    assertEquals("PF 41-" + year, Document.getDocIdentifier(app, proforma));
    assertEquals(app.getResources().getStringArray(R.array.payment_type)[1], proforma.getDhPaymentType());
    File pdf = new File(app.getCacheDir(), "proforma.pdf");
    new DocumentPDFProforma(app, proforma).createPdf(pdf.getPath());
    // Reads the text of page 1 back with the PDF library's extractor, so the name, address and VAT
    // number entered above can be searched for in it.
    String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
    assertTrue(text, text.contains("Corner Shop") && text.contains("Long Street 5") && text.contains("1111111111"));
    // a next number that is not a number: numbering starts from 1
    enter(screen, R.string.doc_proforma_next_no_key, "forty");
    // "forty" does not parse as a number, so the next proforma gets number 1: PF 1- followed by
    // the year.
    assertEquals("PF 1-" + year, Document.getDocIdentifier(app, newProforma()));

    // transfer settings
    assertEquals(DataStreamingSettings.INTERFACE_HD, DataStreaming.getMedium(app));
    assertEquals("shop_docs", DataStreaming.getMediumDir(app));
    assertEquals("127.0.0.1", DataStreaming.getFtpHost(app));
    assertEquals(DataStreamingSettings.ExportDataFormat.formatJson, DataStreamingSettings.getDataFormatParam(app));
    assertEquals(DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN, DataStreaming.getExtSystem(app));
    // A second opening of the screen must show the stored value, which proves it was saved and not
    // just held by the first screen.
    assertEquals("1", ((ListPreference) openSettings().findPreference(key(R.string.interface_system_key))).getValue());

    // CRM: meeting reports are not kept offline; the dashboard's phone scan runs
    assertFalse(prefs().getBoolean(key(R.string.ws_crm_reporting_offline_key), true));
    // Drains every service started so far, so the read below returns only what the new dashboard
    // starts.
    while (shadowOf(app).getNextStartedService() != null) { }
    // With the CRM switch now on, a fresh dashboard starts the phone scan; setup takes it through
    // create, start and resume.
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    Intent scan = shadowOf(again).getNextStartedService();
    assertEquals(PhoneCallsToCrmTaskIntentService.class.getName(), scan.getComponent().getClassName());
    // Robolectric records a started service but does not run it, so the recorded intent is passed
    // to a built service here.
    Robolectric.buildIntentService(PhoneCallsToCrmTaskIntentService.class, scan).create().startCommand(0, 1);
    // The unknown customer UUID appears in the preferences once the scan has done its work, so the
    // wait ends on that. After it, the LAN server switched on above must answer a POST with 200
    // OK.
    waitFor(() -> prefs().getString(key(R.string.unknown_customer_uuid_key), null) != null);
    // and the LAN server started with it
    assertTrue(LanServerTest.post("").startsWith("HTTP/1.1 200 OK"));
  }
}
