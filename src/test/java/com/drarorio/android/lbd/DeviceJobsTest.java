/*
 * Robolectric tests of device-facing features. The first test covers the barcode scanner reached
 * from an entry screen. The second covers shake detection through a simulated accelerometer. The
 * third covers push messages that become notifications and deep-link into the app. Each test
 * launches MainActivity through AppHost, which starts the local backend on first use, and tearDown
 * stops that backend after every test. Each test sets the activity field, which the sheet,
 * shakeSheets and shake helpers then read.
 */
package com.drarorio.android.lbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Set by each test before the helpers that read it are called.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // AppHost starts a new server on its next backend() call, so tests do not share backend
        // state or recorded requests.
        AppHost.stopBackend();
    }

    private boolean pageShows(Fragment fragment, String text) {
        // Anything other than a detail fragment with a view counts as not showing the text, so
        // polling can begin before the screen exists.
        if (!(fragment instanceof FragmentDetail) || fragment.getView() == null) {
            return false;
        }
        WebView webView = fragment.getView().findViewById(R.id.detailContent);
        // Robolectric records the last loadDataWithBaseURL call; the record is null until the
        // WebView has loaded any data.
        return shadowOf(webView).getLastLoadDataWithBaseURL() != null && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(text);
    }

    private Fragment sheet() {
        return activity.getSupportFragmentManager().findFragmentByTag("shakeView");
    }

    private long shakeSheets() {
        // Counts by tag over every fragment, because findFragmentByTag would return just one of
        // several sheets.
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> "shakeView".equals(f.getTag())).count();
    }

    private void shake(Sensor sensor, float x, float y, float z) {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The event goes straight to the listeners registered on the activity's SensorManager.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    // Issue 10, job 20: the entry button doScanner opens the scanner; the scanned code opens the scanner interface once
    @Test
    public void scannedCodeOpensScannerInterface() {
        ActivityController<MainActivity> main = AppHost.launch();
        activity = main.get();
        activity.findViewById(R.id.tabbarMenu4).performClick();
        // Waits for both the tab's root fragment and its list adapter, because the rows come from
        // the backend.
        AppHost.pumpUntil(() -> "t4_root".equals(AppHost.currentFragment(activity).getTag())
                && ((ListView) AppHost.currentFragment(activity).getView().findViewById(R.id.list)).getAdapter() != null);
        ListView list = AppHost.currentFragment(activity).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks the first row whose nextviewtype is CBEntryView; getView builds the row view
            // that the click needs.
            if (((JSONObject) list.getAdapter().getItem(i)).optString("nextviewtype").equals("CBEntryView")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        assertTrue(AppHost.pumpUntil(() -> AppHost.currentFragment(activity) instanceof FragmentEntryView && AppHost.currentFragment(activity).getView() != null));
        AppHost.currentFragment(activity).getView().findViewById(R.id.button2).performClick();
        // Robolectric records started activities instead of running them, so the scanner is built
        // by hand from this intent.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The main activity is paused and stopped, as it would be while the scanner is in front.
        main.pause().stop();

        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup();
        // The request is read from the main activity's shadow, so the scanner asks for the
        // permission through MainActivity.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        ZXingScannerView scannerView = (ZXingScannerView) ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);
        // Before the permission is granted the scanner view has no result handler, so nothing can
        // be scanned.
        assertNull(ReflectionHelpers.getField(scannerView, "mResultHandler"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The answer goes to MainActivity, which handles request code 1.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A new pause and resume lets the scanner set its result handler now that the camera is
        // allowed.
        scanner.pause().resume();
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scannerView, "mResultHandler");
        // Hands over a QR result with the text "1", as if the camera had decoded it.
        handler.handleResult(new Result("1", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.get().isFinishing());

        main.restart().resume();
        assertTrue(AppHost.pumpUntil(() -> pageShows(AppHost.currentFragment(activity), "Willkommen in der Beispiel-App.")));
        // The back stack size is taken before one more pause and resume, so the check shows that
        // resuming does not push the scanned screen again.
        int screens = activity.getSupportFragmentManager().getBackStackEntryCount();
        main.pause().resume();
        // With a condition that always holds, pumpUntil runs the main looper once and returns.
        AppHost.pumpUntil(() -> true);
        assertEquals(screens, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    // Issue 10, job 21: a strong shake opens one shake sheet, a second within a second adds none, a weak movement opens none
    @Test
    public void shakeOpensOneShakeSheet() {
        // The accelerometer is added before launch so the activity finds it when it registers its
        // listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        activity = AppHost.launch().get();
        // This reading has length √(0² + 3² + 9.81²) ≈ 10.3, about resting gravity; the strong
        // readings below have length √(20² + 15² + 10²) ≈ 26.9.
        shake(accelerometer, 0, 3, 9.81f);
        AppHost.pumpUntil(() -> true);
        assertEquals(0, shakeSheets());
        // The time is taken before the strong shakes, so waiting until 1100 ms have passed puts
        // the third shake more than a second after them.
        long shaken = System.currentTimeMillis();
        shake(accelerometer, 20, 15, 10);
        // A second strong reading right after the first still leaves one sheet.
        shake(accelerometer, 20, 15, 10);
        AppHost.pumpUntil(() -> true);
        assertEquals(1, shakeSheets());
        Fragment first = sheet();
        assertTrue(AppHost.pumpUntil(() -> pageShows(first, "Geschüttelt!")));
        AppHost.pumpUntil(() -> System.currentTimeMillis() - shaken > 1100);
        shake(accelerometer, 20, 15, 10);
        AppHost.pumpUntil(() -> true);
        assertEquals(1, shakeSheets());
        // The later shake gives a new sheet instance while the count stays at one.
        assertNotSame(first, sheet());
    }

    // Issues 10 and 13, job 22: a push message posts a notification on its channel whose intent deep-links to the push template; no colon opens nothing
    @Test
    public void pushNotificationOpensPushTemplate() {
        // The service is created through Robolectric and given messages directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(message("Neuer Termin", "event:1"));
        // The channel exists after the first message.
        assertNotNull(notificationManager.getNotificationChannel("my_channel_id_01"));
        // Issue 13: the second message replaces the first, and its tap opens the second template
        service.onMessageReceived(message("Neue Nachricht", "news:3"));
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Neue Nachricht", shadowOf(notification).getContentText().toString());
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent; the app
        // is then launched with it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("news:3", open.getStringExtra("custom"));

        // A first launch is run through to destroy before the deep-link launch.
        AppHost.launch().pause().stop().destroy();
        activity = AppHost.launch(open).get();
        assertTrue(AppHost.pumpUntil(() -> pageShows(AppHost.currentFragment(activity), "Detail als Vollbild")));
        // The deep link opens in the fragment tagged for the second tab.
        assertEquals("t2", AppHost.currentFragment(activity).getTag());

        activity = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("custom", "news")).get();
        assertEquals("main_root", AppHost.currentFragment(activity).getTag());
        assertTrue(AppHost.currentFragment(activity) instanceof FragmentList);
    }

    /**
     * The message is built from a data bundle: "gcm.notification.body" gives the notification text
     * and "custom" gives the value the service puts on the intent.
     */
    private static RemoteMessage message(String body, String custom) {
        Bundle data = new Bundle();
        data.putString("gcm.notification.body", body);
        data.putString("gcm.notification.e", "1");
        data.putString("custom", custom);
        return new RemoteMessage(data);
    }
}
