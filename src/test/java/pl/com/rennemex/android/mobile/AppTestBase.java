package pl.com.rennemex.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.main.MainActivity;
import pl.com.rennemex.android.mobile.models.Database;

/** Starts the app as a user does: permissions granted, the dashboard, then a module's button. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected static final String[] PERMISSIONS = {
      "rennemex.mobile.free.READ_WRITE", "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
      "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE", "android.permission.VIBRATE", "android.permission.READ_CONTACTS",
      "android.permission.WRITE_CONTACTS", "android.permission.CAMERA", "android.permission.READ_SMS",
      "android.permission.READ_CALL_LOG", "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};

  protected Application app;
  protected MainActivity main;

  @Before
  public void setUpApp() throws Exception {
    // The database helper is a process-wide singleton: each test gets the one of its own application.
    Field field = Database.class.getDeclaredField("database");
    field.setAccessible(true);
    field.set(null, null);
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(PERMISSIONS);
  }

  @After
  public void closeDatabase() {
    if (Database.getInstance() != null)
      Database.getInstance().close();
  }

  protected SharedPreferences prefs() {
    return Android.storage(app);
  }

  protected String key(int resId) {
    return app.getString(resId);
  }

  /** The dashboard, as the launcher starts it. */
  protected MainActivity startMain() {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return main;
  }

  /** Presses a dashboard button and returns the Intent of the screen it starts. */
  protected Intent pressDashboard(int buttonId) {
    if (main == null)
      startMain();
    main.findViewById(buttonId).performClick();
    idle();
    return shadowOf(main).getNextStartedActivity();
  }

  /** Presses a dashboard button and starts the screen it opens. */
  protected <T extends Activity> T openFromDashboard(int buttonId, Class<T> screen) {
    Intent intent = pressDashboard(buttonId);
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return start(screen, intent);
  }

  protected <T extends Activity> T start(Class<T> screen, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    idle();
    return controller.get();
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds (background tasks post their results there). */
  protected static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting");
      idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    idle();
  }

  /** The values of one column of a table, in _id order. */
  protected List<String> column(Uri uri, String name) {
    List<String> values = new ArrayList<>();
    try (Cursor c = app.getContentResolver().query(uri, null, null, null, "_id")) {
      while (c.moveToNext())
        values.add(c.getString(c.getColumnIndex(name)));
    }
    return values;
  }
}
