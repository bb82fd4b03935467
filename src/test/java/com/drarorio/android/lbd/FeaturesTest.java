/*
 * End-to-end Robolectric tests that drive MainActivity against the local backend. They cover the
 * calendar, media downloads, favourites, the JavaScript bridge of detail pages and the HTML tab
 * bar. Screens are reached by tapping list rows found by name. Results are read back from list
 * titles, the WebView's last loaded data, and Robolectric's records of started activities,
 * permission requests, dialogs and DownloadManager requests. Most waits poll through
 * AppHost.pumpUntil, because backend answers arrive on the main looper. tearDown stops the backend
 * after each test so the next one starts with a new one.
 */
package com.drarorio.android.lbd;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    /**
     * A PNG data URL used as the data of storeAsImage; the test checks only that the written file
     * is not empty.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @After
    public void tearDown() {
        AppHost.stopBackend();
    }

    // Job 8: calendar dots, today's and a tapped day's events, search mode, opening an event.
    @Test
    public void calendarDotsEventDaysListsSelectedDayAndSearchAndOpensEvent() throws Exception {
        MainActivity activity = AppHost.launch().get();
        activity.findViewById(R.id.tabbarMenu4).performClick();
        // Issue 20 (2): a calendar closed within 1250 ms lets its delayed selection pass
        tapRow(activity, "Termine");
        // Runs the transaction now so the back press closes the calendar that was just opened.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        // Runs the looper 1250 ms ahead so the delayed work fires after the calendar is closed; an
        // exception there would fail the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        // Issue 20 (7): events that arrive after the delayed selection of today are listed
        tapRow(activity, "Termine");
        activity.getSupportFragmentManager().executePendingTransactions();
        // Only the system clock moves here; the pumpUntil below runs the work that is then due,
        // along with the backend answers.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1250));
        FragmentCalendar calendar = (FragmentCalendar) AppHost.currentFragment(activity);
        ListView events = calendar.getView().findViewById(R.id.calendarDatesList);
        // Today's events, in list order.
        assertTrue(AppHost.pumpUntil(() -> titles(events).equals(Arrays.asList("Stadtfest", "Messe"))));
        // Days count from today: today, tomorrow and the day three days ahead have events, and the
        // day two days ahead has none.
        assertTrue(dotted(day(calendar, 0)) && dotted(day(calendar, 1)) && !dotted(day(calendar, 2)) && dotted(day(calendar, 3)));

        // Tapping a day replaces the list with that day's events.
        day(calendar, 1).performClick();
        assertEquals(Arrays.asList("Messe"), titles(events));
        day(calendar, 3).performClick();
        assertEquals(Arrays.asList("Konzert"), titles(events));

        activity.findViewById(R.id.relativeLayoutSearchBar).performClick();
        day(calendar, 2).performClick();
        // In search mode the list holds all three events, even after tapping the day that has
        // none.
        assertEquals(Arrays.asList("Stadtfest", "Messe", "Konzert"), titles(events));

        // Index 2 is the third event, whose page text is then awaited.
        events.performItemClick(events.getAdapter().getView(2, null, events), 2, 2);
        assertTrue(AppHost.pumpUntil(() -> page(activity).contains("Abends im Park.")));
    }

    // Job 16: media row download after the permission request, progress, cancel, open, downloads list, delete.
    @Test
    public void mediaRowDownloadsCancelsOpensAndDeletesFromDownloadsList() throws Exception {
        MainActivity activity = AppHost.launch().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        activity.findViewById(R.id.tabbarMenu4).performClick();
        tapRow(activity, "Medien");
        assertTrue(AppHost.pumpUntil(() -> titles(list(activity)).equals(Arrays.asList("Broschüre", "Infoblatt"))));
        // Issue 21 (12): lists hold a download receiver only while a download of theirs runs
        assertEquals(0, downloadReceivers());
        // The row is built once and kept, so later asserts read the same icon and progress views
        // after each click.
        View row = list(activity).getAdapter().getView(0, null, list(activity));
        TextView icon = row.findViewById(R.id.rightArrow);
        View progress = row.findViewById(R.id.progressBarDownload);

        // Without the storage permission, the first tap only requests it and nothing is queued.
        icon.performClick();
        assertEquals(1, shadowActivity.getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Granting the permission and passing the answer to MainActivity starts the stored
        // download.
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(1, downloadReceivers());

        // A tap while the download runs cancels it: the request is removed and the row shows its
        // download icon again.
        icon.performClick();
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(activity.getString(R.string.ti_download), icon.getText().toString());

        // With the permission now held, this tap starts the download at once.
        icon.performClick();
        DownloadManager.Request request = onlyRequest(downloadManager);
        assertEquals(AppHost.backend().getUrl() + "/files/beispiel.pdf", shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        // Copied to the request's destination so the file is there when the download is reported
        // as successful; the source path is relative to the working directory.
        Files.copy(Paths.get("stubs/backend/data/files/beispiel.pdf"), file.toPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.pumpUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.ti_eye), icon.getText().toString());
        // The receiver is unregistered once nothing from this list is downloading.
        assertEquals(0, downloadReceivers());

        icon.performClick();
        Intent open = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through the app's FileProvider as a content URI with the PDF type.
        assertEquals("content://com.drarorio.android.lbd.fileProvider/downloads/beispiel.pdf", open.getDataString());
        assertEquals("application/pdf", open.getType());

        TextView secondIcon = list(activity).getAdapter().getView(1, null, list(activity)).findViewById(R.id.rightArrow);
        // The second row's download is started and cancelled straight away, so only the first file
        // reaches the downloads list.
        secondIcon.performClick();
        secondIcon.performClick();
        activity.findViewById(R.id.tabbarMenu4).performClick();
        tapRow(activity, "Downloads");
        assertTrue(AppHost.pumpUntil(() -> titles(list(activity)).equals(Arrays.asList("Broschüre"))));
        list(activity).getAdapter().getView(0, null, list(activity)).performLongClick();
        // Confirming removes both the row and the downloaded file.
        chooseOk();
        assertTrue(AppHost.pumpUntil(() -> titles(list(activity)).equals(Arrays.asList("Keine Downloads vorhanden"))));
        assertFalse(file.exists());
    }

    // Job 17: a page marks its item as favourite once; the favourites list shows it, deletes it on long press, shows its hint when empty.
    @Test
    public void pageMarksFavouriteOnceAndFavouritesListShowsAndDeletesIt() throws Exception {
        MainActivity activity = AppHost.launch().get();
        activity.findViewById(R.id.tabbarMenu4).performClick();
        tapRow(activity, "Favoriten");
        // An empty favourites list shows a hint row instead of items.
        assertTrue(AppHost.pumpUntil(() -> titles(list(activity)).equals(Arrays.asList("Keine Favoriten vorhanden"))));

        JavaScriptInterface page = openTemplateDetail(activity);
        page.CBfavourite("undefined");
        // Bridge calls run directly on the test thread; idle then runs what they posted to the
        // main looper, such as the dialog.
        idle();
        assertEquals("Der Artikel wurde erfolgreich auf Ihre Favoritenliste gesetzt.", dialogMessage());
        // A second call for the same item shows a different message, so the item is stored only
        // once.
        page.CBfavourite("undefined");
        idle();
        assertEquals("Der Artikel wurde bereits auf Ihre Favoritenliste gesetzt.", dialogMessage());

        activity.findViewById(R.id.tabbarMenu4).performClick();
        tapRow(activity, "Favoriten");
        // The favourite is listed under the name of the page's item.
        assertTrue(AppHost.pumpUntil(() -> titles(list(activity)).equals(Arrays.asList("Mit Vorlage"))));
        list(activity).getAdapter().getView(0, null, list(activity)).performLongClick();
        chooseOk();
        assertTrue(AppHost.pumpUntil(() -> titles(list(activity)).equals(Arrays.asList("Keine Favoriten vorhanden"))));
    }

    // Job 18: page calls that start other apps (dial, mail, website, route, calendar, video, scanner).
    @Test
    public void pageCallsStartTheirIntents() throws Exception {
        MainActivity activity = AppHost.launch().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        JavaScriptInterface page = openTemplateDetail(activity);

        // Each bridge call is checked through the next activity start that Robolectric recorded.
        page.CBcall("+4930123456");
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+4930123456", intent.getAction() + " " + intent.getDataString());
        page.CBmail("info@example.com");
        intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " info@example.com Mit Vorlage", intent.getAction() + " " + intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + intent.getStringExtra(Intent.EXTRA_SUBJECT));
        page.CBwebsite("www.example.com");
        assertEquals("http://www.example.com", shadowActivity.getNextStartedActivity().getDataString());
        page.CBroute("Marktplatz 1");
        assertEquals("google.navigation:q=an+Marktplatz 1", shadowActivity.getNextStartedActivity().getDataString());
        // The start is given in seconds: 1700000000 s becomes beginTime 1700000000000 ms, and
        // endTime is two hours later, 1700000000000 + 7200000 = 1700007200000.
        page.CBcalendar("name:Stadtfest,event_date_start:1700000000,data_event_place:Park");
        intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT + " Stadtfest Park 1700000000000 1700007200000", intent.getAction() + " " + intent.getStringExtra("title") + " "
                + intent.getStringExtra("eventLocation") + " " + intent.getLongExtra("beginTime", 0) + " " + intent.getLongExtra("endTime", 0));
        // Issue 21 (10): an event without a start opens without times
        page.CBcalendar("name:Ohne Datum,data_event_place:Park");
        intent = shadowActivity.getNextStartedActivity();
        assertTrue(intent.getStringExtra("title").equals("Ohne Datum") && !intent.hasExtra("beginTime") && !intent.hasExtra("endTime"));
        page.CBvideo("https://www.example.com/video.mp4");
        intent = shadowActivity.getNextStartedActivity();
        // The video intent carries force_fullscreen set to true.
        assertTrue(intent.getDataString().equals("https://www.example.com/video.mp4") && intent.getBooleanExtra("force_fullscreen", false));
        page.CBaction("action:doScanner");
        // doScanner starts the scanner only once the main looper has run.
        idle();
        assertEquals(ScanActivity.class.getName(), shadowActivity.getNextStartedActivity().getComponent().getClassName());
    }

    // Job 18: CBnextviewtype opens a modal (closed by goBack), a global configuration, a root view and a tab.
    @Test
    public void pageCallsOpenScreens() throws Exception {
        MainActivity activity = AppHost.launch().get();
        JavaScriptInterface page = openTemplateDetail(activity);

        // The modal is found by its tag "detailView" instead of as the current fragment.
        page.CBnextviewtype("nextviewtype:CBDetailView,nextviewtype_configuration:modal,content:<p>Modal</p>");
        assertTrue(AppHost.pumpUntil(() -> page(activity.getSupportFragmentManager().findFragmentByTag("detailView")).contains("<p>Modal</p>")));
        Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("detailView");
        page.CBaction("action:goBack");
        // goBack called from the page removes the modal.
        assertTrue(AppHost.pumpUntil(() -> !modal.isAdded()));

        // global_configuration names a configured page, here m_about.
        page.CBnextviewtype("global_configuration:m_about");
        assertTrue(AppHost.pumpUntil(() -> page(activity).contains("Version 1")));
        // From here on, calls go to the bridge of the page that is currently shown.
        bridge(AppHost.currentFragment(activity)).CBnextviewtype("nextviewtype:CBDetailView,nextviewtype_configuration:root,content:<p>Wurzel</p>");
        assertTrue(AppHost.pumpUntil(() -> page(activity).contains("<p>Wurzel</p>")));
        // A root view replaces the current screen under the tag "_root_".
        assertEquals("_root_", AppHost.currentFragment(activity).getTag());
        // Issue 16: refreshing a page whose content came with it shows that content again
        WebView root = AppHost.currentFragment(activity).getView().findViewById(R.id.detailContent);
        Object shown = shadowOf(root).getLastLoadDataWithBaseURL();
        bridge(AppHost.currentFragment(activity)).CBaction("action:refreshView");
        // Compared by identity: a new load yields a new record even when the data is the same.
        assertTrue(AppHost.pumpUntil(() -> shadowOf(root).getLastLoadDataWithBaseURL() != shown && page(activity).contains("<p>Wurzel</p>")));
        bridge(AppHost.currentFragment(activity)).CBnextviewtype("nextviewtype:tab2");
        // nextviewtype tab2 switches to the second tab's root list.
        assertTrue(AppHost.pumpUntil(() -> "t2_root".equals(AppHost.currentFragment(activity).getTag()) && titles(list(activity)).contains("Neue Version")));
    }

    // Job 18: CBaction settings (joined by |), goBack, refreshView, CBdownloadItem with permission, CBTabBarViewController, CBfunction files.
    @Test
    public void pageActionsStoreSettingsNavigateRefreshDownloadAndHandleFiles() throws Exception {
        MainActivity activity = AppHost.launch().get();
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        JavaScriptInterface page = openTemplateDetail(activity);

        // Two actions joined by "|" run in one call.
        page.CBaction("action:actionSetPrivateSetting,form_type:input,field:username,value:Gast Nutzer"
                + "|action:actionSetPrivateSetting,form_type:checkbox,field:notify,value:notify_off,value_selected:notify_on");
        idle();
        // Each setting is kept in a preferences file of the same name. The checkbox stores value
        // under its field and value_selected under a key named by value.
        assertEquals("Gast Nutzer notify_off notify_on", preference(activity, "username") + " " + preference(activity, "notify") + " " + preference(activity, "notify_off"));

        page.CBfunction("{\"function\":\"storeAsImage\",\"data\":\"" + PNG + "\",\"file_name\":\"bild.png\",\"file_format\":\"png\"}");
        // The image is written into the app's external Downloads directory under file_name.
        File image = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bild.png");
        assertTrue(image.length() > 0);
        page.CBfunction("{\"function\":\"deleteFile\",\"file_name\":\"bild.png\"}");
        assertFalse(image.exists());

        // The download first asks for the storage permission, and the request is queued only after
        // the answer.
        page.CBdownloadItem("id:d1,name:Broschüre,download:https://www.example.com/files/beispiel.pdf,download_name:beispiel.pdf");
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The URL from the call is used as given, not pointed at the backend.
        assertEquals("https://www.example.com/files/beispiel.pdf", shadowOf(onlyRequest(downloadManager)).getUri().toString());

        page.CBTabBarViewController("evaluateJavaScript:go('tab3')");
        idle();
        // The script after "evaluateJavaScript:" reaches the tab bar's WebView once the looper
        // runs.
        assertEquals("go('tab3')", shadowOf((WebView) activity.findViewById(R.id.cbTabbar)).getLastEvaluatedJavascript());

        page.CBaction("action:goBack");
        assertTrue(AppHost.pumpUntil(() -> "main_root".equals(AppHost.currentFragment(activity).getTag()) && titles(list(activity)).contains("Teaser")));
        // The tab bar's WebView exposes its own "Android" bridge object.
        JavaScriptInterface tabbar = (JavaScriptInterface) shadowOf((WebView) activity.findViewById(R.id.cbTabbar)).getJavascriptInterface("Android");
        Object adapter = list(activity).getAdapter();
        tabbar.CBaction("action:refreshView");
        // refreshView from the tab bar reloads the current list, which shows up as a new adapter
        // object.
        assertTrue(AppHost.pumpUntil(() -> list(activity).getAdapter() != adapter && titles(list(activity)).contains("Teaser")));
        // One call stores a setting and then switches to the second tab.
        tabbar.CBaction("action:actionSetPrivateSetting,form_type:input,field:city,value:Berlin|nextviewtype:tab2");
        assertTrue(AppHost.pumpUntil(() -> "t2_root".equals(AppHost.currentFragment(activity).getTag())));
        assertEquals("Berlin", preference(activity, "city"));
    }

    // Job 19: the HTML tabbar gets its page and the bridge; the global overlay opens at start.
    @Test
    public void htmlTabbarLoadsWithBridgeAndGlobalOverlayOpensAtStart() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView cbTabbar = activity.findViewById(R.id.cbTabbar);
        String data = shadowOf(cbTabbar).getLastLoadDataWithBaseURL().data;
        // The tab bar page wraps bridge calls in JavaScript functions such as go and
        // CBnextviewtype.
        assertTrue(data.contains("function go(t){CBnextviewtype('nextviewtype:'+t);}"));
        assertTrue(data.contains("function CBnextviewtype(nextviewtype) { Android.CBnextviewtype(nextviewtype); }"));
        // At start, the global overlay opens as a detail fragment tagged "detailView".
        assertTrue(AppHost.pumpUntil(() -> page(activity.getSupportFragmentManager().findFragmentByTag("detailView")).contains("Willkommen! / Welcome!")));
        // pumpUntil returns false when the condition never holds within 2000 ms, which here means
        // no second overlay opens.
        assertFalse(AppHost.pumpUntil(() -> activity.getSupportFragmentManager().getFragments().stream().filter(f -> "detailView".equals(f.getTag())).count() > 1, 2000));

        ((JavaScriptInterface) shadowOf(cbTabbar).getJavascriptInterface("Android")).CBnextviewtype("nextviewtype:tab2");
        assertTrue(AppHost.pumpUntil(() -> "t2_root".equals(AppHost.currentFragment(activity).getTag())));
    }

    /**
     * Opens the first tab's "Teaser" page, waits until its HTML holds the favourite call, and
     * returns that page's bridge.
     */
    private static JavaScriptInterface openTemplateDetail(MainActivity activity) {
        activity.findViewById(R.id.tabbarMenu1).performClick();
        tapRow(activity, "Teaser");
        assertTrue(AppHost.pumpUntil(() -> page(activity).contains("CBfavourite('undefined')")));
        return bridge(AppHost.currentFragment(activity));
    }

    private static void tapRow(MainActivity activity, String name) {
        // The row name is the assertion message, so a failure shows which row never appeared.
        assertTrue(name, AppHost.pumpUntil(() -> position(list(activity), name) >= 0));
        ListView listView = list(activity);
        int position = position(listView, name);
        // getView builds the row view that performItemClick passes on; the id given equals the
        // position.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
    }

    private static int position(ListView listView, String name) {
        // Returns -1 while the list, its adapter or the row is not there yet, which lets tapRow
        // poll.
        for (int i = 0; listView != null && listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            if (((JSONObject) listView.getAdapter().getItem(i)).optString("name").equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static ListView list(MainActivity activity) {
        Fragment fragment = AppHost.currentFragment(activity);
        // Returns null until the current fragment has a view, so polling helpers can call it
        // early.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
    }

    private static List<String> titles(ListView listView) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; listView != null && listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            // Titles come from the listTitle text of freshly built row views.
            titles.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(R.id.listTitle)).getText().toString());
        }
        return titles;
    }

    private static JavaScriptInterface bridge(Fragment detail) {
        // The object that the detail WebView exposes to JavaScript under the name "Android".
        return (JavaScriptInterface) shadowOf((WebView) detail.getView().findViewById(R.id.detailContent)).getJavascriptInterface("Android");
    }

    private static String page(MainActivity activity) {
        return page(AppHost.currentFragment(activity));
    }

    private static String page(Fragment fragment) {
        // Returns an empty string for anything but a loaded detail page, so contains checks just
        // fail while waiting.
        if (!(fragment instanceof FragmentDetail) || fragment.getView() == null) {
            return "";
        }
        WebView webView = fragment.getView().findViewById(R.id.detailContent);
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static String dialogMessage() {
        // Reads the message text of the dialog shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void chooseOk() {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Taps the second entry of the latest dialog's list, then runs the looper so the chosen
        // action completes.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String preference(Context context, String key) {
        // The preferences file and the key share one name; returns null when never set.
        return context.getSharedPreferences(key, 0).getString(key, null);
    }

    private static DownloadManager.Request onlyRequest(DownloadManager downloadManager) {
        // Exactly one request must exist; its shadow request is looked up by COLUMN_ID, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getCount());
            return shadowOf(downloadManager).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
    }

    private static int downloadReceivers() {
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Counts receivers across the application whose filter includes
            // ACTION_DOWNLOAD_COMPLETE.
            if (wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                receivers++;
            }
        }
        return receivers;
    }

    private static TextView day(FragmentCalendar calendar, int daysFromToday) throws Exception {
        // The target date is today plus daysFromToday; the calendar is moved to that month so that
        // the day's view exists.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, daysFromToday);
        CalendarDay day = CalendarDay.from(date);
        ((MaterialCalendarView) calendar.getView().findViewById(R.id.calendarView)).setCurrentDate(day, false);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = new ArrayList<>();
        collect(calendar.getView(), views);
        for (View view : views) {
            // DayView is matched by its class name and read through reflection.
            if (view.getClass().getSimpleName().equals("DayView")) {
                Method getDate = view.getClass().getMethod("getDate");
                Method getMonth = view.getParent().getClass().getMethod("getMonth");
                getDate.setAccessible(true);
                getMonth.setAccessible(true);
                CalendarDay month = (CalendarDay) getMonth.invoke(view.getParent());
                // The parent's month has to match as well, so a DayView of the same date on
                // another month's page is not taken.
                if (day.equals(getDate.invoke(view)) && month.getYear() == day.getYear() && month.getMonth() == day.getMonth()) {
                    return (TextView) view;
                }
            }
        }
        // Fails the test when no view for the day is found.
        throw new AssertionError("no day " + daysFromToday);
    }

    private static boolean dotted(TextView day) {
        // A day counts as dotted when its text is Spanned and holds at least one DotSpan.
        return day.getText() instanceof Spanned && ((Spanned) day.getText()).getSpans(0, day.length(), DotSpan.class).length > 0;
    }

    private static void collect(View view, List<View> views) {
        // Depth-first, with each parent added before its children.
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }
}
