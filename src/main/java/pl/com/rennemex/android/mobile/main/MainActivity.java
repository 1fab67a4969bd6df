/*
 * Serves as the app dashboard. onButtonClick checks the license state kept by Authorization and
 * only then passes the clicked view's id to runModule, which opens the matching screen or the
 * reports list. onCreate sets up the database and asks for any missing runtime permissions. Once
 * none are missing, it shows a registration or seller reminder, starts the LAN server if that
 * preference is on, and starts the phone-call monitoring service. A grant from the permission
 * prompt recreates the activity so setup runs again, and the options menu offers settings and an
 * about dialog.
 */
package pl.com.rennemex.android.mobile.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.customer.CustomerListActivity;
import pl.com.rennemex.android.mobile.doc.DocListActivity;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.integration.ImportExportActivity;
import pl.com.rennemex.android.mobile.models.Database;
import pl.com.rennemex.android.mobile.models.LicitClientClass;
import pl.com.rennemex.android.mobile.report.PeriodDialogFragment;
import pl.com.rennemex.android.mobile.report.ReportDocumentsByCustomer;
import pl.com.rennemex.android.mobile.report.ReportDocumentsByProduct;
import pl.com.rennemex.android.mobile.report.ReportSaleTotals;
import pl.com.rennemex.android.mobile.report.ReportSalesByProduct;
import pl.com.rennemex.android.mobile.report.ReportTaskPhoneByCustomer;
import pl.com.rennemex.android.mobile.store.StoreListActivity;
import pl.com.rennemex.android.mobile.task.MeetingActivity;
import pl.com.rennemex.android.mobile.task.PhoneCallsToCrmTaskIntentService;

public class MainActivity extends AppCompatActivity
{
	private final String TAG = MainActivity.class.getName();
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult recreates the activity
	 * only for this code.
	 */
	private final int PERMISSIONS_REQUEST = 1;

	/**
	 * Last dialog shown by this activity, or null. onPause dismisses it, and onCreate tests it for
	 * null so the seller reminder is not stacked on the registration dialog.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * Set to this in onCreate and read by the anonymous listeners, so it is null until onCreate
	 * runs.
	 */
	private Context context;
	/**
	 * The LAN server started by the dashboard, kept while the process lives.
	 */
	private static HttpSocketServerHtml lanServer = null;

	/*  -----------------------------------------------------------------------------------------------------------------
      >   Methods
    -------------------------------------------------------------------------------------------------------------------- */

	public void runModule(int current_id)
	{
		// Maps a dashboard view id to its action, and ids not listed do nothing. onButtonClick
		// calls it once the license check passes.
		switch (current_id)
		{
			case R.id.btn_customer_dictionary:
				startActivity(new Intent(this, CustomerListActivity.class));
				break;

			case R.id.btn_store_dictionary:
				startActivity(new Intent(this, StoreListActivity.class));
				break;

			case R.id.btn_documents:
				startActivity(new Intent(this, DocListActivity.class));
				break;

			case R.id.btn_reports:
				// Single-choice list with nothing preselected (-1). Picking an entry dismisses the
				// list and acts on that entry's index in reports_list.
				alertDialog = new AlertDialog.Builder(this)
						.setSingleChoiceItems(R.array.reports_list, -1, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								PeriodDialogFragment periodDialogFragment;
								switch (id)
								{
									// Indexes 0 and 1 first ask for a period through
									// PeriodDialogFragment, which is handed the report intent to
									// start, while 2 and 3 open their reports at once.
									case 0:
										periodDialogFragment = new PeriodDialogFragment();
										periodDialogFragment.setIntentReport(new Intent(context, ReportSaleTotals.class));
										periodDialogFragment.show(getSupportFragmentManager(), PeriodDialogFragment.TAG);
										break;

									case 1:
										periodDialogFragment = new PeriodDialogFragment();
										periodDialogFragment.setIntentReport(new Intent(context, ReportSalesByProduct.class));
										periodDialogFragment.show(getSupportFragmentManager(), PeriodDialogFragment.TAG);
										break;

									case 2:
										startActivity(new Intent(context, ReportDocumentsByProduct.class));
										break;

									case 3:
										startActivity(new Intent(context, ReportDocumentsByCustomer.class));
										break;

									// Needs permission 3 like the CRM button; without it a
									// no-permission dialog is shown instead of the report.
									case 4:
										if (Authorization.isPermissionGranted(context, 3))
											startActivity(new Intent(context, ReportTaskPhoneByCustomer.class));
										else
											Authorization.noPermissionDialog(context, 3);
										break;

									default:
										break;
								}
							}
						})
						.setNeutralButton(android.R.string.cancel, null)
						.setTitle(R.string.reports_title)
						.setIcon(R.drawable.reports_title)
						.show();
				break;

			case R.id.btn_interface:
				// Removes the four integration flags from shared storage, so ImportExportActivity
				// opens with no cancel request, cancellation message or running state left from an
				// earlier run.
				Android.storage(context).edit().remove(context.getString(R.string.integration_process_cancel_requested_key)).apply();
				Android.storage(context).edit().remove(context.getString(R.string.integration_process_cancellation_message_key)).apply();
				Android.storage(context).edit().remove(context.getString(R.string.integration_process_is_running_key)).apply();
				Android.storage(context).edit().remove(context.getString(R.string.import_is_running_key)).apply();
				startActivity(new Intent(context, ImportExportActivity.class));
				break;

			case R.id.btn_crm:
				if (Authorization.isPermissionGranted(this, 3))
					startActivity(new Intent(context, MeetingActivity.class));
				else
					Authorization.noPermissionDialog(context, 3);
				break;

			default:
				break;
		}
	}

	public void onButtonClick(View v)
	{
		// Seller VAT number with every non-digit removed, e.g. "PL 12-34" becomes "1234"; an empty
		// result means no usable number is set up.
		final String symbol = DocSettings.getSellerVatNo(this).trim().replaceAll("[^0-9]", "");
		LicitClientClass clientData = null;
		if (!symbol.isEmpty())
		{
			// Client data is fetched on every click when a number exists, and its permission is
			// stored before the date check, so permissions refresh even while the authorization
			// window is still open.
			clientData = Authorization.getClientData(symbol);
			if (clientData != null)
				Authorization.setPermission(context, clientData.getPermission());
		}

		long system_time = Calendar.getInstance().getTimeInMillis();
		// Inside the stored authorization window the module opens without checking the license end
		// date again.
		if (system_time <= Authorization.getNextAuthDate(context))
		{
			runModule(v.getId());
		}
		else
		{
			if (!symbol.isEmpty())
			{
				// Re-authorizes only if client data was found and its end date is still in the
				// future.
				if (clientData != null && system_time < clientData.getEndDate())
				{
					// Authorization stays valid for at most 30 days
					Authorization.setPermission(context, clientData.getPermission());
					// The new window ends at the earlier of the end date and now plus 2592000000
					// ms (30 × 86400000). For example, with now = T, an end date of T + 10 days is
					// kept, while T + 60 days is cut to T + 30 days.
					Authorization.setNextAuthDate(context, Math.min(clientData.getEndDate(), system_time + 2592000000L));
					Toast.makeText(this, R.string.app_auth_aproved, Toast.LENGTH_SHORT).show();
					runModule(v.getId());
				}
				else
				{
					// Clears the permission and stores -1 as the next date, so the window check
					// fails on every later click and re-authorization is tried each time.
					Authorization.setPermission(context, "");
					Authorization.setNextAuthDate(context, -1L);
					// Posts the rejection dialog to the main looper; the clicked module is not
					// opened.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							View view = LayoutInflater.from(context).inflate(R.layout.app_auth_rejected, null);
							((TextView) (view.findViewById(R.id.auth_message_id))).setText(R.string.app_auth_failure_message);

							alertDialog = new AlertDialog.Builder(context)
									.setIcon(R.drawable.dgcs_mobile_title)
									.setTitle(R.string.app_auth_rejected)
									.setView(view)
									.setNeutralButton(R.string.action_contact, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											// The contact button builds an email carrying the app
											// details from LibDgcs, and the chooser lets the user
											// pick a mail app.
											Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND)
													.setType("message/rfc822")
													.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.app_contact_email)})
													.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.contact_mail_subject_authorization))
													.putExtra(android.content.Intent.EXTRA_TEXT, LibDgcs.getAppDetailsForContactLetter(context));
											context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.app_email_chooser_title)));
										}
									})
									.setPositiveButton(R.string.ok, null)
									.show();
						}
					});

				}
			}
			else
			{
				// Without a VAT number there is nothing to authorize with, so only a toast is
				// shown and no module opens.
				Toast.makeText(this, R.string.app_auth_no_nip, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*  -----------------------------------------------------------------------------------------------------------------
      >   Methods Overridden
    -------------------------------------------------------------------------------------------------------------------- */

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_dashboard);

		context = this;

		// Creates or fetches the database singleton with the application context before any screen
		// can use it.
		Database.getInstance(getApplicationContext());

		// Asking for permissions to needed resources
		ArrayList<String> permissions = new ArrayList<String>();

		// Each permission not yet granted is collected so that a single request covers all of
		// them.
		if (ContextCompat.checkSelfPermission(this, "rennemex.mobile.free.READ_WRITE") != PackageManager.PERMISSION_GRANTED)
			permissions.add("rennemex.mobile.free.READ_WRITE");
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.INTERNET);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.VIBRATE);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.READ_CONTACTS);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.WRITE_CONTACTS);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.CAMERA);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.READ_SMS);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.READ_CALL_LOG);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.READ_CALENDAR);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.WRITE_CALENDAR);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.CAMERA);
		// GET_ACCOUNTS is added only before Android 6.0 (API 23).
		if (!Android.buildVersionIsAbove(Build.VERSION_CODES.M))
		{
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
				permissions.add(android.Manifest.permission.GET_ACCOUNTS);
		}

		if (!permissions.isEmpty())
		{
			// While anything is missing, the rest of setup is skipped in this instance; it runs
			// after a grant recreates the activity.
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSIONS_REQUEST);
		}
		else
		{
			Android.forceActionMenuWithOverflow(this);

			// Shown only when the app is not registered; its button opens an email with the
			// details needed for authorization.
			if (!Authorization.isAppRegistered(this))
				alertDialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.info_outline_black_24dp)
						.setTitle(R.string.app_auth_title)
						.setMessage(R.string.app_auth_message)
						.setPositiveButton(R.string.app_auth_action, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND)
										.setType("message/rfc822")
										.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_contact_email)})
										.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.contact_mail_subject_authorization))
										.putExtra(android.content.Intent.EXTRA_TEXT, LibDgcs.getAppDetailsForAuthorizationLetter(context));
								startActivity(Intent.createChooser(emailIntent, getString(R.string.app_email_chooser_title)));
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();

			// The seller reminder appears only if the registration dialog did not, so at most one
			// of them opens at start.
			if (alertDialog == null)
			{
				if (DocSettings.getSellerName(this).isEmpty())
					alertDialog = new AlertDialog.Builder(this)
							.setTitle(R.string.seller_is_not_setup_title)
							.setIcon(R.drawable.info_outline_black_24dp)
							.setMessage(R.string.seller_is_not_setup_message)
							.setNeutralButton(R.string.ok, null)
							.show();
			}

			// LAN server
			if (lanServer == null || !lanServer.isAlive())
			{
				// Skipped while a server is running, so a recreated activity does not start another
				// one; the recreation after the permission grant still starts the first.
				SharedPreferences sp = Android.storage(this);
				// The server starts only when the LAN switch preference is on. It gets the
				// application context because the static field outlives this activity.
				if ((sp.getBoolean(getString(R.string.lan_switch_key), false)))
				{
					lanServer = new HttpSocketServerHtml(getApplicationContext());
					lanServer.start();
				}
			}

			// Start intent service for monitoring phone calls
			startService(new Intent(this, PhoneCallsToCrmTaskIntentService.class));
		}
	}

	@Override protected void onPause()
	{
		super.onPause();
		// Dismisses the current dialog when the activity pauses and drops the reference, so a new
		// dialog starts from null.
		if (alertDialog != null)
			alertDialog.dismiss();
		alertDialog = null;
	}

	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Recreating runs onCreate again once any permission was granted. It re-checks every
		// permission, then either asks for the rest or finishes setup.
		boolean granted = false;
		// Any single grant is enough to recreate. If every result is a denial, or the code
		// differs, the call goes to super and the rest of setup does not run in this instance.
		for (int result : grantResults)
			granted |= result == PackageManager.PERMISSION_GRANTED;
		if (requestCode == PERMISSIONS_REQUEST && granted)
			recreate();
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_settings:
				startActivity(new Intent(this, ProgramPreferenceActivity.class));
				return true;

			case R.id.action_about:
				// The about text is the version label, a fixed version string and a line
				// separator, placed into the app_about layout.
				String aboutDialogMsg = getString(R.string.app_version) + " 1.92.2019.06.12" + Android.lineSeparator();

				// Layout
				View view = LayoutInflater.from(this).inflate(R.layout.app_about, null);
				((TextView) (view.findViewById(R.id.about_version))).setText(aboutDialogMsg);

				alertDialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.info_outline_black_24dp)
						.setTitle(R.string.app_about)
						.setView(view)
						.setNeutralButton(R.string.action_contact, new DialogInterface.OnClickListener()
						{
							// Unlike the rejection dialog, this contact email uses the app name as
							// its subject.
							public void onClick(DialogInterface dialog, int id)
							{
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND)
										.setType("message/rfc822")
										.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_contact_email)})
										.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(pl.com.rennemex.android.R.string.app_name))
										.putExtra(android.content.Intent.EXTRA_TEXT, LibDgcs.getAppDetailsForContactLetter(context));
								startActivity(Intent.createChooser(emailIntent, getString(R.string.app_email_chooser_title)));
							}
						})
						.setPositiveButton(android.R.string.ok, null)
						.show();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
