/*
 * Robolectric tests that drive MainActivity through its UI and check what the user would see. Each
 * test starts the activity through AppHost, clicks views or calls back and reload, and then checks
 * list rows, tab labels, toolbar colours, cached shared preferences, downloads, the map and the
 * back stack. The private helpers at the end read the current fragment's state: adapter rows taken
 * from each JSONObject's "name", the detail WebView's last loadDataWithBaseURL call, and the
 * GoogleMap of the map fragment. Asynchronous effects are checked by asserting the result of
 * AppHost.pumpUntil with a condition, and tearDown calls AppHost.stopBackend after every test.
 */
package com.drarorio.android.lbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    /**
     * The four tab bar item ids in index order. tabLabels and label index into this array, and the
     * loops in tabLabels and the tab test hard-code 4, so a fifth tab needs changes in all of
     * them.
     */
    private static final int[] TABS = {R.id.tabbarMenu1, R.id.tabbarMenu2, R.id.tabbarMenu3, R.id.tabbarMenu4};
    /**
     * The expected account list rows. They are compared with equals, so both the order and the
     * count of three must match.
     */
    private static final List<String> APPS = Arrays.asList("Beispiel-App", "XML-App", "ZIP-App");

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so each test begins with
        // AppHost.launch instead of a backend left over from an earlier test.
        AppHost.stopBackend();
    }

    // job 1
    @Test
    public void opensJsonXmlAndZipApps() throws Exception {
        // started() already requires the default app's main list to contain "Willkommen" before
        // these colour and tab checks run.
        MainActivity activity = started();
        // The cast assumes the toolbar background is a plain ColorDrawable; any other drawable
        // makes this a ClassCastException instead of an assertion failure.
        assertEquals(Color.parseColor("#3366cc"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(Color.parseColor("#3366cc"), activity.getWindow().getStatusBarColor());
        assertEquals(Arrays.asList("Home", "News", "Map", "More"), tabLabels(activity));

        // Opening the XML app must swap the toolbar colour from #3366cc to #339966 and reduce the
        // tab bar to its two tabs.
        openApp(activity, "XML-App");
        assertTrue(AppHost.pumpUntil(() -> rows(activity).contains("Erste Zeile")));
        assertEquals(Color.parseColor("#339966"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(Arrays.asList("Liste", "Info"), tabLabels(activity));

        openApp(activity, "ZIP-App");
        // This test serves the ZIP download itself and broadcasts completion; the activity then
        // has to unpack it and show the page.
        completeDownload(activity, "fileadmin.zip");
        assertTrue(AppHost.pumpUntil(() -> page(activity) != null));
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The archive's entry images/badge.svg must exist as a real file under the app's downloads
        // directory after unpacking.
        assertTrue(new File(downloads, "images/badge.svg").isFile());
        assertTrue(page(activity).data.contains("Aus fileadmin.zip"));
        // The base URL is the downloads directory plus a trailing slash, so a relative reference
        // like images/badge.svg in the page resolves into the unpacked folder.
        assertEquals("file://" + downloads + "/", page(activity).baseUrl);
        assertEquals(Color.parseColor("#996633"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    // job 2
    @Test
    public void accountListIsCachedAndOpensApp() throws Exception {
        MainActivity activity = started();
        activity.findViewById(R.id.toolbarLoadApplistButton).performClick();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).equals(APPS)));
        // A missing key yields the default "[]", so a missing cache fails here with length 0
        // rather than throwing.
        assertEquals(3, new JSONArray(activity.getSharedPreferences("accountlist", 0).getString("accountlist", "[]")).length());

        tap(activity, "Beispiel-App");
        assertTrue(AppHost.pumpUntil(() -> rows(activity).contains("Willkommen")));
        assertEquals(Arrays.asList("Home", "News", "Map", "More"), tabLabels(activity));

        // No pump happens between the click and the next assert, so the three entries must come
        // from the accountlist cache written above, not from a new request.
        activity.findViewById(R.id.toolbarLoadApplistButton).performClick();
        assertEquals(3, ((FragmentList) viewModel(activity).getCurrentFragment()).getJSONContentArray().length());
        assertTrue(AppHost.pumpUntil(() -> rows(activity).equals(APPS)));
    }

    // job 3
    @Test
    public void tabsShowTheirRootAndMarkTheirItem() {
        MainActivity activity = started();
        String[] tags = {"main_root", "t2_root", "t3_root", "t4_root"};
        Class<?>[] screens = {FragmentList.class, FragmentList.class, FragmentMap.class, FragmentList.class};
        // Tabs are visited from index 3 down to 0, so the first click is never on the tab that is
        // already selected, and every click has to change the root fragment's tag.
        for (int tab = 3; tab >= 0; tab--) {
            String tag = tags[tab];
            activity.findViewById(TABS[tab]).performClick();
            assertTrue(AppHost.pumpUntil(() -> tag.equals(AppHost.currentFragment(activity).getTag())));
            assertTrue(screens[tab].isInstance(AppHost.currentFragment(activity)));
            for (int item = 0; item < 4; item++) {
                // Exactly one label carries the accent colour. For example, with tab 2 selected,
                // label 2 must be #3366cc and labels 0, 1 and 3 must be #888888.
                assertEquals(Color.parseColor(item == tab ? "#3366cc" : "#888888"), label(activity, item).getCurrentTextColor());
            }
        }
        activity.findViewById(TABS[1]).performClick();
        // After the loop ends on tab 0, a click on tab 1 has to reload the news rows in this exact
        // order.
        assertTrue(AppHost.pumpUntil(() -> rows(activity).equals(Arrays.asList("Neue Version", "Sommerfest", "Baustelle"))));
    }

    // job 3
    @Test
    public void tabWithoutIconShowsItsLabelAndOpens() {
        // The query string ends in "interface=", so each tab's interface value below is just the
        // backend's base URL plus a suffix such as "list" or "news".
        String url = AppHost.backend().getUrl() + "/accounts/app-designer/appbase/?authcode=YOUR_AUTHCODE&interface=";
        // The content config is written before launch so the activity reads these two tabs instead
        // of loading its own. The JSON uses single quotes, which org.json accepts, and the second
        // tab has tabbar_icon "none".
        RuntimeEnvironment.getApplication().getSharedPreferences("YOUR_AUTHCODE_appContentConfig", 0).edit().putString("YOUR_AUTHCODE_appContentConfig",
                "[{'type':'configuration_main','name':'Eins','tabbar_icon':'home','nextviewtype':'list','interface':'" + url + "list'},"
                + "{'type':'configuration_tab2','name':'Zwei','tabbar_icon':'none','nextviewtype':'list','interface':'" + url + "news'}]").commit();
        MainActivity activity = started();
        // tabLabels skips hidden items, so only the two configured tabs count, even though the
        // second one has no icon.
        assertEquals(Arrays.asList("Eins", "Zwei"), tabLabels(activity));
        activity.findViewById(TABS[1]).performClick();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).contains("Sommerfest")));
    }

    // job 11
    @Test
    public void searchReloadsTabRootResetAndCancel() {
        MainActivity activity = started();
        Fragment root = AppHost.currentFragment(activity);
        EditText search = activity.findViewById(R.id.editTextSearch);
        // Clicking the search bar comes first so the typed text goes into the search field.
        activity.findViewById(R.id.relativeLayoutSearchBar).performClick();
        search.append("k");
        search.append("r");
        // The result is not asserted; the call only gives queued work a chance to run before the
        // next check.
        AppHost.pumpUntil(() -> true);
        // Two characters ("kr") must not replace the root list; the third character below ("kre")
        // must replace it with the single match "Kreis".
        assertSame(root, AppHost.currentFragment(activity));
        search.append("e");
        assertTrue(AppHost.pumpUntil(() -> rows(activity).equals(Arrays.asList("Kreis"))));
        assertNotSame(root, AppHost.currentFragment(activity));
        // While search results are shown the tab bar is hidden; cancel below must show it again.
        assertEquals(View.GONE, activity.findViewById(R.id.tabbar).getVisibility());

        // Reset only clears the text and hides its own icon; the search results and the hidden tab
        // bar stay until cancel.
        activity.findViewById(R.id.reset_icon).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.reset_icon).getVisibility());

        activity.findViewById(R.id.textViewCancel).performClick();
        // Cancel must bring back the same root fragment instance (identity, not just type) with
        // all 13 of its rows.
        assertTrue(AppHost.pumpUntil(() -> AppHost.currentFragment(activity) == root && rows(activity).size() == 13));
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbar).getVisibility());
    }

    // job 12
    @Test
    public void filterAndOptionMenusOpenConfiguredScreens() {
        // The location permission is granted before launch so that the map tab can enable its own
        // location layer later in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = started();
        assertEquals("Category", ((TextView) activity.findViewById(R.id.filterButtonText)).getText().toString());
        activity.findViewById(R.id.filterButton).performClick();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).equals(Arrays.asList("Sport", "Kultur"))));

        // Back closes the filter list first, so the option menu is opened from the main tab's
        // root.
        activity.onBackPressed();
        activity.findViewById(R.id.toolbarOptionMenuButton).performClick();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).equals(Arrays.asList("Favourites", "Downloads", "Settings", "About the app", "Website"))));

        activity.findViewById(TABS[1]).performClick();
        assertTrue(AppHost.pumpUntil(() -> "t2_root".equals(AppHost.currentFragment(activity).getTag())));
        activity.findViewById(R.id.toolbarOptionMenuButton).performClick();
        // The option menu depends on the current tab: on tab 2 it lists entries such as "Name:
        // Gast" instead of the main tab's five.
        assertTrue(AppHost.pumpUntil(() -> rows(activity).contains("Name: Gast")));

        activity.findViewById(TABS[2]).performClick();
        // map() returns null until the map fragment delivers its GoogleMap, so both the fragment
        // type and the map are part of the waited condition.
        assertTrue(AppHost.pumpUntil(() -> AppHost.currentFragment(activity) instanceof FragmentMap && map(activity) != null));
        GoogleMap map = map(activity);
        assertTrue(AppHost.pumpUntil(() -> map.getMarkers().size() == 3));
        // A fixed GPS fix is installed as the last known location, with the provider enabled,
        // before the option button is pressed, so the camera must move to exactly these
        // coordinates.
        Location own = new Location(LocationManager.GPS_PROVIDER);
        own.setLatitude(48.1374);
        own.setLongitude(11.5755);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, own);
        activity.findViewById(R.id.toolbarOptionMenuButton).performClick();
        // The 1e-9 tolerance means the camera target must equal the given location and not a
        // nearby or rounded value.
        assertEquals(48.1374, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(11.5755, map.getCameraPosition().target.longitude, 1e-9);
        assertTrue(map.isMyLocationEnabled());
        // Issue 20 (20): leaving the map before a location update ends its updates
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // The option button on the map has registered a location update listener; it must exist
        // before the tab change below can show that it is removed.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        activity.findViewById(TABS[0]).performClick();
        assertTrue(AppHost.pumpUntil(() -> shadowOf(locationManager).getLocationUpdateListeners().isEmpty()));
    }

    // job 13
    @Test
    public void toolbarRightButtonShowsNameAndRunsAction() {
        MainActivity activity = started();
        // Opening the "Willkommen" detail and going back first lets the test check that the
        // toolbar button shows its name again on the list.
        tap(activity, "Willkommen");
        assertTrue(AppHost.pumpUntil(() -> page(activity) != null));
        activity.onBackPressed();
        TextView button = activity.findViewById(R.id.toolbarButton);
        assertTrue(AppHost.pumpUntil(() -> "Info".equals(button.getText().toString())));
        // The current "detailView" fragment (possibly null) is kept so that the next wait can tell
        // when the button has put a different one in its place.
        Fragment overlay = activity.getSupportFragmentManager().findFragmentByTag("detailView");
        button.performClick();
        assertTrue(AppHost.pumpUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("detailView") != overlay));
        FragmentDetail info = (FragmentDetail) activity.getSupportFragmentManager().findFragmentByTag("detailView");
        // The new detail has to load a non-empty page with this text; loaded() returns null until
        // then.
        assertTrue(AppHost.pumpUntil(() -> loaded(info) != null && loaded(info).data.contains("Beispiel-App des Backend-Stand-ins")));
    }

    // job 14
    @Test
    public void reloadClearsCachesAndLoadsAgain() {
        MainActivity activity = started();
        SharedPreferences content = activity.getSharedPreferences("YOUR_AUTHCODE_appContentConfig", 0);
        SharedPreferences layout = activity.getSharedPreferences("YOUR_AUTHCODE_appLayoutConfig", 0);
        // The caches are cleared synchronously inside the click, so no pump is needed before the
        // assertFalse below.
        activity.findViewById(R.id.toolbarReloadButton).performClick();
        assertFalse(content.contains("YOUR_AUTHCODE_appContentConfig") || layout.contains("YOUR_AUTHCODE_appLayoutConfig"));
        // Loading writes the content config again; the layout config is only checked after this
        // wait because it is expected once loading is done.
        assertTrue(AppHost.pumpUntil(() -> content.contains("YOUR_AUTHCODE_appContentConfig") && rows(activity).contains("Willkommen")));
        assertTrue(layout.contains("YOUR_AUTHCODE_appLayoutConfig"));

        activity.findViewById(R.id.toolbarLoadApplistButton).performClick();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).equals(APPS)));
        View reload = activity.findViewById(R.id.toolbarReloadButton);
        // The reload button stays visible on the account list, where it acts on the account cache
        // instead.
        assertEquals(View.VISIBLE, reload.getVisibility());
        SharedPreferences accounts = activity.getSharedPreferences("accountlist", 0);
        reload.performClick();
        // In the account list, reload removes only the "accountlist" key, which is then written
        // again by the next load.
        assertFalse(accounts.contains("accountlist"));
        assertTrue(AppHost.pumpUntil(() -> accounts.contains("accountlist") && rows(activity).equals(APPS)));
    }

    // job 15
    @Test
    public void backReturnsToPreviousScreenAndFinishesOnLast() {
        MainActivity activity = started();
        tap(activity, "Willkommen");
        TextView title = activity.findViewById(R.id.toolbarTitle);
        // Both the title text and its visibility are waited on, because the title view is hidden
        // on the root list (see below).
        assertTrue(AppHost.pumpUntil(() -> "Willkommen".equals(title.getText().toString()) && title.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarBackButton).getVisibility());
        activity.findViewById(R.id.toolbarBackButton).performClick();
        assertTrue(AppHost.pumpUntil(() -> AppHost.currentFragment(activity) instanceof FragmentList && !rows(activity).isEmpty()));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbarBackButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchbar).getVisibility());
        // On the root list the search bar is shown instead of the title and back button.
        assertEquals(View.GONE, title.getVisibility());

        activity.findViewById(TABS[1]).performClick();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).contains("Sommerfest")));
        tap(activity, "Sommerfest");
        assertTrue(AppHost.pumpUntil(() -> page(activity) != null));
        // Back from a detail opened in tab 2 must land on tab 2's root, not on the main tab, and
        // keep tab 2 highlighted.
        activity.onBackPressed();
        assertTrue(AppHost.pumpUntil(() -> "t2_root".equals(AppHost.currentFragment(activity).getTag()) && !rows(activity).isEmpty()));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbarBackButton).getVisibility());
        assertEquals(Color.parseColor("#3366cc"), label(activity, 1).getCurrentTextColor());
        assertEquals(Color.parseColor("#888888"), label(activity, 0).getCurrentTextColor());

        // Each back press while more than one back stack entry remains must pop a screen that
        // shows rows, not finish the activity.
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertTrue(AppHost.pumpUntil(() -> !rows(activity).isEmpty()));
        }
        // With one entry left, back must finish the activity instead of leaving an empty
        // container.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // job 23
    @Test
    public void eachResumePostsTheGrowingCounter() {
        // The controller is kept so the test can pause and resume the same activity instance.
        ActivityController<MainActivity> controller = AppHost.launch();
        for (int count = 1; count <= 3; count++) {
            // An effectively final copy of count for the lambda. The launch gives a counter of 1
            // and each pause/resume adds one, so the expected values are 1, 2 and 3.
            int expected = count;
            assertTrue(AppHost.pumpUntil(() -> AppHost.backend().getCounter("YOUR_TRACKING_ID") == expected));
            controller.pause().resume();
        }
    }

    // job 24
    @Test
    public void downloadsAndFavouritesSurviveRestart() throws Exception {
        // Storage permission is granted before launch so the PDF download can be started from the
        // row's right arrow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).contains("Broschüre")));
        // A click on the right arrow, not on the row itself, starts the download of the brochure.
        row(activity, "Broschüre").findViewById(R.id.rightArrow).performClick();
        completeDownload(activity, "beispiel.pdf");
        assertTrue(AppHost.pumpUntil(() -> viewModel(activity).getArrayOfDownloadedObjects().length() == 1));
        tap(activity, "Willkommen");
        assertTrue(AppHost.pumpUntil(() -> page(activity) != null));
        // The "Android" JavaScript interface registered on this WebView is called directly, as the
        // page script would, to add the open detail as a favourite.
        WebView page = AppHost.currentFragment(activity).getView().findViewById(R.id.detailContent);
        ((JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android")).CBfavourite("undefined");
        assertTrue(AppHost.pumpUntil(() -> viewModel(activity).getArrayOfFavouriteObjects().length() == 1));
        // The first activity is fully destroyed, so the second launch must read downloads and
        // favourites back from stored state.
        controller.pause().stop().destroy();

        MainActivity again = started();
        // A downloaded file's row shows the ti_eye icon instead of the download icon.
        assertEquals(activity.getString(R.string.ti_eye), ((TextView) row(again, "Broschüre").findViewById(R.id.rightArrow)).getText().toString());
        again.findViewById(TABS[3]).performClick();
        assertTrue(AppHost.pumpUntil(() -> "t4_root".equals(AppHost.currentFragment(again).getTag())));
        again.findViewById(R.id.toolbarOptionMenuButton).performClick();
        // Tab 4's option menu lists the stored favourites, here only the one detail saved above.
        assertTrue(AppHost.pumpUntil(() -> rows(again).equals(Arrays.asList("Willkommen"))));
    }

    /**
     * Launches a new activity and requires the default app's main list, so every caller starts on
     * that list.
     */
    private static MainActivity started() {
        MainActivity activity = AppHost.launch().get();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).contains("Willkommen")));
        return activity;
    }

    /**
     * A provider scoped to the activity returns the GlobalViewModel stored for that activity, so
     * the test reads the same state the screens write.
     */
    private static GlobalViewModel viewModel(MainActivity activity) {
        return new ViewModelProvider(activity).get(GlobalViewModel.class);
    }

    /**
     * Requires the account list to match APPS exactly before tapping, so a stale or partial list
     * fails here and not in the caller.
     */
    private static void openApp(MainActivity activity, String name) {
        activity.findViewById(R.id.toolbarLoadApplistButton).performClick();
        assertTrue(AppHost.pumpUntil(() -> rows(activity).equals(APPS)));
        tap(activity, name);
    }

    private static void completeDownload(MainActivity activity, String name) throws Exception {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Only the newest request is checked, so an earlier download with another file name does
        // not satisfy the wait.
        assertTrue(AppHost.pumpUntil(() -> downloads.getRequestCount() > 0 && shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getDestination().getPath().endsWith(name)));
        // The index of the last request is used both to fetch it and as the download id sent in
        // the broadcast.
        long id = downloads.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        // The test performs the transfer itself: it reads the request's URI and writes the bytes
        // to the request's destination, replacing any earlier file.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the broadcast so that a receiver that queries the request sees
        // it as successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static List<String> tabLabels(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        // Visible tabs are read in index order, so hidden tabs leave no gap in the result.
        for (int tab = 0; tab < 4; tab++) {
            if (activity.findViewById(TABS[tab]).getVisibility() == View.VISIBLE) {
                labels.add(label(activity, tab).getText().toString());
            }
        }
        return labels;
    }

    private static TextView label(MainActivity activity, int tab) {
        // The label is the second child (index 1) of each tab item group; a layout that reorders
        // the children breaks every label check.
        return (TextView) ((ViewGroup) activity.findViewById(TABS[tab])).getChildAt(1);
    }

    private static ListView list(MainActivity activity) {
        Fragment fragment = AppHost.currentFragment(activity);
        // Null when the current fragment is not a FragmentList, which rows() treats as no rows.
        return fragment instanceof FragmentList ? ((FragmentList) fragment).listView : null;
    }

    private static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = list(activity);
        // The loop condition covers a missing list and a missing adapter, so rows() returns an
        // empty list and never throws for them.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each adapter item must be a JSONObject; a row without "name" adds "".
            rows.add(((JSONObject) list.getAdapter().getItem(i)).optString("name"));
        }
        return rows;
    }

    private static View row(MainActivity activity, String title) {
        ListView list = list(activity);
        // A fresh row view is built with no convertView; a missing title gives index -1 here, so
        // callers check the position first.
        return list.getAdapter().getView(rows(activity).indexOf(title), null, list);
    }

    private static void tap(MainActivity activity, String title) {
        int position = rows(activity).indexOf(title);
        // Makes a missing title an assertion failure rather than a click at position -1.
        assertTrue(position >= 0);
        // The position also serves as the item id.
        list(activity).performItemClick(row(activity, title), position, position);
    }

    private static ShadowWebView.LoadDataWithBaseURL page(MainActivity activity) {
        Fragment fragment = AppHost.currentFragment(activity);
        return fragment instanceof FragmentDetail ? loaded((FragmentDetail) fragment) : null;
    }

    private static ShadowWebView.LoadDataWithBaseURL loaded(FragmentDetail detail) {
        View view = detail.getView();
        ShadowWebView.LoadDataWithBaseURL data = view == null ? null : shadowOf((WebView) view.findViewById(R.id.detailContent)).getLastLoadDataWithBaseURL();
        // An empty data string counts as not loaded, so waits on page() only end when content has
        // arrived.
        return data == null || data.data.isEmpty() ? null : data;
    }

    private static GoogleMap map(MainActivity activity) {
        // A one-element array, because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        Fragment child = AppHost.currentFragment(activity).getChildFragmentManager().findFragmentById(R.id.map_container);
        if (child != null) {
            ((SupportMapFragment) child).getMapAsync(m -> map[0] = m);
        }
        // The result is non-null only if getMapAsync called back before returning; otherwise it is
        // null and the caller's pumpUntil tries again.
        return map[0];
    }
}
