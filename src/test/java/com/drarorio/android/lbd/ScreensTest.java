/*
 * Robolectric tests that check single screens: list rows of each style, pull to refresh and empty
 * results, what a row tap does, detail templates and modal details, WebView link handling, and the
 * entry screen's buttons. Each test sets the activity field through AppHost.launch before any
 * helper runs, because every helper reads the current fragment from it. list() and page() call
 * AppHost.pumpUntil without checking its result and then read the view, so a screen that never
 * gets ready fails with an exception rather than an assertion. Started activities are checked
 * through the intents the shadow activity records.
 */
package com.drarorio.android.lbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Set at the start of each test; every helper reads it.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no backend carries over into the next
        // test.
        AppHost.stopBackend();
    }

    private ListView list() {
        // The wait needs a current FragmentList with a view and an adapter; its result is ignored,
        // so if these never appear the next line throws.
        AppHost.pumpUntil(() -> AppHost.currentFragment(activity) instanceof FragmentList
                && AppHost.currentFragment(activity).getView() != null
                && ((ListView) AppHost.currentFragment(activity).getView().findViewById(R.id.list)).getAdapter() != null);
        // The current fragment is read again after the wait, because it may have been replaced
        // while waiting.
        return AppHost.currentFragment(activity).getView().findViewById(R.id.list);
    }

    private View row(ListView listView, int position) {
        // Builds a new row view with no convertView each time, so reading a row again after a tap
        // shows the adapter's current state.
        return listView.getAdapter().getView(position, null, listView);
    }

    private String title(View row) {
        return ((TextView) row.findViewById(R.id.listTitle)).getText().toString();
    }

    private List<String> titles(ListView listView) {
        List<String> titles = new ArrayList<>();
        // Builds a view for every adapter position and reads its listTitle text.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            titles.add(title(row(listView, i)));
        }
        return titles;
    }

    private void tap(ListView listView, int position) {
        listView.performItemClick(row(listView, position), position, position);
        // The result is ignored; the call only lets the tap's queued work run.
        AppHost.pumpUntil(() -> true);
    }

    private String page(Fragment detail) {
        WebView webView = detail.getView().findViewById(R.id.detailContent);
        // Returns the data of the last loadDataWithBaseURL call; if none happens, the next line
        // throws a NullPointerException.
        AppHost.pumpUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private SwipeRefreshLayout pull(Fragment fragment) throws Exception {
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_refresh_content);
        // The listener is read from SwipeRefreshLayout's private field "mListener" by reflection;
        // a library change to that field name breaks this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a real swipe would do, so tests can check that the
        // refresh turns it off again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    private static WebResourceRequest link(String url) {
        // A main-frame GET with a user gesture and no headers, passed to the WebViewClient as if
        // the user had tapped a link.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
    }

    private Intent started() {
        // Takes the next recorded started intent; each call uses one up, so the tests read it
        // right after the action that caused it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String pref(String key) {
        // The shared preferences file and its key use the same name; "" is returned when the key
        // is absent.
        return RuntimeEnvironment.getApplication().getSharedPreferences(key, 0).getString(key, "");
    }

    // Issue 3, job 4: rows of every tableview_style bind and show their titles
    @Test
    public void rowsOfEveryStyleShowTheirTitles() {
        activity = AppHost.launch().get();
        ListView listView = list();
        assertEquals(Arrays.asList("Willkommen", "Teaser", "Option", "Nachricht", "Kreis", "Bild", "Klein und mittig",
                "Abschnitt", "Sammlung", "Broschüre", "Farbig", "Merken", "Galerie"), titles(listView));
        // Issue 21 (14, 18): the teaser's height "60.5" and the unknown style "gallery" bind
        assertEquals("Unbekannter Stil / unknown style", ((TextView) row(listView, 12).findViewById(R.id.listSubtitle)).getText().toString());
        // Issue 15: an icon without a string shows ti_themify_logo
        assertEquals(activity.getString(R.string.ti_themify_logo), ((TextView) row(listView, 11).findViewById(R.id.listIcon)).getText().toString());
        // The list position is the index in the titles above: 2 is "Option", which hides its arrow
        // and shows the ti_eye icon.
        View option = row(listView, 2);
        assertEquals(View.GONE, option.findViewById(R.id.rightArrow).getVisibility());
        assertEquals(activity.getString(R.string.ti_eye), ((TextView) option.findViewById(R.id.listIcon)).getText().toString());
        View standard = row(listView, 0);
        assertEquals(View.VISIBLE, standard.findViewById(R.id.rightArrow).getVisibility());
        assertEquals("Standard: Detail vom Backend", ((TextView) standard.findViewById(R.id.listSubtitle)).getText().toString());
        // Row 3 ("Nachricht") shows its date in dd.MM.yyyy form.
        assertEquals("01.03.2025", ((TextView) row(listView, 3).findViewById(R.id.listDate)).getText().toString());
        // Row 10 ("Farbig") paints its colour strip opaque #cc3333.
        assertEquals(0xffcc3333, ((ColorDrawable) row(listView, 10).findViewById(R.id.listColor).getBackground()).getColor());
        // Row 9 ("Broschüre") shows the download icon while its file has not been downloaded.
        assertEquals(activity.getString(R.string.ti_download), ((TextView) row(listView, 9).findViewById(R.id.rightArrow)).getText().toString());

        tab(R.id.tabbarMenu4);
        listView = list();
        assertEquals("Termine", titles(listView).get(0));
        // Row 15 of tab 4's list shows "doVideo" as its subtitle.
        assertEquals("doVideo", ((TextView) row(listView, 15).findViewById(R.id.listSubtitle)).getText().toString());

        tab(R.id.tabbarMenu2);
        // Waiting for tab 2's list first means the option menu below opens from tab 2 and not from
        // the previous tab.
        list();
        activity.findViewById(R.id.toolbarOptionMenuButton).performClick();
        listView = list();
        assertEquals(Arrays.asList("Name: Gast", "Benachrichtigungen", "Neu laden", "Zurück", "Begrüßung", "Rabatt"), titles(listView));
        // The notification setting starts unchecked, so its checkbox is hidden.
        assertEquals(View.GONE, row(listView, 1).findViewById(R.id.checkbox).getVisibility());
    }

    // Job 4: pull to refresh reloads the rows; an empty answer shows the tab's data_empty row
    @Test
    public void pullRefreshesAndEmptyListShowsItsRow() throws Exception {
        activity = AppHost.launch().get();
        ListView listView = list();
        // The old adapter is kept so the wait can detect that the refresh replaced it.
        ListAdapter before = listView.getAdapter();
        SwipeRefreshLayout swipe = pull(AppHost.currentFragment(activity));
        assertTrue(AppHost.pumpUntil(() -> listView.getAdapter() != before && !swipe.isRefreshing()));
        // The refresh must load the same 13 rows again, in the same order.
        assertEquals(13, listView.getAdapter().getCount());
        assertEquals("Farbig", title(row(listView, 10)));
        // Issue 20 (3): each load asks with the list's parameters once
        assertEquals(Arrays.asList(), AppHost.requestsWithRepeatedParameters());

        ((TextView) activity.findViewById(R.id.editTextSearch)).setText("xyz");
        // The search for "xyz" has no match, so the list shows a single "No results" row instead
        // of being empty.
        ListView empty = list();
        assertEquals(Arrays.asList("No results"), titles(empty));
    }

    // Job 4: a tap on a row opens its view, link, call, mail, video, stores settings, goes back, refreshes
    @Test
    public void tapOnRowRunsItsTarget() throws Exception {
        activity = AppHost.launch().get();
        ListView listView = list();
        // Issue 20 (8): a list closed before its answer arrives lets the answer pass
        listView.performItemClick(row(listView, 4), 4, 4);
        // Pending transactions run now, so the back press pops the screen opened by the tap before
        // its answer arrives.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        // The first wait's result is ignored; it only runs until the news request is seen. The
        // second condition never holds, so that call just keeps processing work, here with 500 as
        // the second argument.
        AppHost.pumpUntil(() -> AppHost.backend().getRequests().toString().contains("interface=news"));
        AppHost.pumpUntil(() -> false, 500);
        listView = list();
        tap(listView, 0);
        // Row 0 opens a detail whose page contains this text.
        assertTrue(page(AppHost.currentFragment(activity)).contains("Welcome to the example app."));
        activity.onBackPressed();
        listView = list();
        // Issue 14: rows after the hidden 4th row open their own targets
        tap(listView, 10);
        // Row 10 opens an external link as an ACTION_VIEW intent.
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/", intent.getDataString());
        // Row 4 opens the news list, whose first row is "Neue Version".
        tap(listView, 4);
        assertEquals("Neue Version", title(row(list(), 0)));

        tab(R.id.tabbarMenu4);
        listView = list();
        tap(listView, 13);
        // Row 13 starts a phone call to this number.
        assertEquals("tel:+4930123456", started().getDataString());
        tap(listView, 14);
        intent = started();
        // Row 14 sends a mail: ACTION_SEND with the address as the first EXTRA_EMAIL entry.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("info@example.com", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(listView, 15);
        assertEquals("https://www.example.com/video.mp4", started().getDataString());

        tab(R.id.tabbarMenu2);
        list();
        activity.findViewById(R.id.toolbarOptionMenuButton).performClick();
        listView = list();
        // Row 0 stores the user name "Gast" under the "username" key.
        tap(listView, 0);
        assertEquals("Gast", pref("username"));
        // Row 1 toggles the notification setting: the first tap stores "notify_on" and shows the
        // checkbox, the second stores "notify_off" and hides it.
        tap(listView, 1);
        assertEquals(View.VISIBLE, row(listView, 1).findViewById(R.id.checkbox).getVisibility());
        assertEquals("notify_on", new JSONObject(pref("YOUR_AUTHCODE_settings")).getString("notify"));
        tap(listView, 1);
        assertEquals(View.GONE, row(listView, 1).findViewById(R.id.checkbox).getVisibility());
        assertEquals("notify_off", new JSONObject(pref("YOUR_AUTHCODE_settings")).getString("notify"));
        ListAdapter before = listView.getAdapter();
        tap(listView, 2);
        // An effectively final copy for the lambda; a tap on row 2 must give the list a new
        // adapter.
        ListView settings = listView;
        assertTrue(AppHost.pumpUntil(() -> settings.getAdapter() != before));
        // Issue 21 (22): a value with "%" and "+" is stored as it is
        tap(listView, 5);
        // Row 5 stores this value in the "discount" preference.
        assertEquals("10% +2", pref("discount"));
        // Row 3 goes back to tab 2's root.
        tap(listView, 3);
        assertEquals("t2_root", AppHost.currentFragment(activity).getTag());
    }

    // Job 6: a detail fills its template, a modal detail opens as a sheet, webapp mode loads the link
    @Test
    public void detailFillsTemplateOpensModalAndWebapp() throws Exception {
        activity = AppHost.launch().get();
        ListView listView = list();
        // Row 1 opens a detail that fills a template.
        tap(listView, 1);
        String page = page(AppHost.currentFragment(activity));
        assertTrue(page.contains("<h1>Mit Vorlage</h1>"));
        assertTrue(page.contains("<b>Detail mit Vorlage / detail with template</b>"));
        assertTrue(page.contains("This text fills the template."));
        assertTrue(page.contains(">Add to favourites</a>"));
        assertTrue(page.contains("function CBfavourite(nextviewtype) { Android.CBfavourite(nextviewtype); }"));
        // Every "###" marker has to be replaced, and the text "Als Favorit merken" must not appear
        // in the page.
        assertTrue(!page.contains("Als Favorit merken") && !page.contains("###"));

        // This detail is shown under the "detailView" tag; its modal back button must remove it
        // before the toolbar button is tried.
        Fragment overlay = activity.getSupportFragmentManager().findFragmentByTag("detailView");
        overlay.getView().findViewById(R.id.toolbarBackButton_modal).performClick();
        assertTrue(AppHost.pumpUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("detailView") == null));
        tab(R.id.tabbarMenu1);
        list();
        activity.findViewById(R.id.toolbarButton).performClick();
        AppHost.pumpUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("detailView") != null);
        Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("detailView");
        // The toolbar button opens the detail as a DialogFragment whose dialog is showing, with
        // its own toolbar in the accent colour.
        assertTrue(((DialogFragment) modal).getDialog().isShowing());
        View toolbar = modal.getView().findViewById(R.id.toolbar_modal);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(0xff3366cc, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue(page(modal).contains("Example app of the backend stand-in."));

        tab(R.id.tabbarMenu4);
        // Row 9 of tab 4 is in webapp mode: it loads a URL instead of calling loadDataWithBaseURL.
        tap(list(), 9);
        WebView webView = AppHost.currentFragment(activity).getView().findViewById(R.id.detailContent);
        // The expected URL is built from the backend's own base URL, so links on that host count
        // as the backend's.
        String own = AppHost.backend().getUrl() + "/accounts/app-designer/appbase/?interface=page&authcode=YOUR_AUTHCODE";
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
        // Issue 20 (1): a link to another host opens outside, away from the bridge; the backend's stay
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, link("https://www.example.com/extern"));
        assertEquals("https://www.example.com/extern", started().getDataString());
        // The external link started an intent and did not change what the WebView shows.
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, link(own + "&id=2"));
        // A link on the backend's host is loaded into the same WebView instead of starting an
        // intent.
        assertEquals(own + "&id=2", shadowOf(webView).getLastLoadedUrl());

        tab(R.id.tabbarMenu2);
        list();
        activity.findViewById(R.id.toolbarOptionMenuButton).performClick();
        listView = list();
        // Setting the name first through row 0 is what makes the greeting in row 4 say "Hallo
        // Gast!".
        tap(listView, 0);
        tap(listView, 4);
        Fragment greeting = AppHost.currentFragment(activity);
        page = page(greeting);
        assertTrue(page.contains("Hallo Gast!"));
        assertTrue(!page.contains("<b>") && !page.contains("###"));
        // Issue 20 (15): a refreshed page asks with its parameters once
        WebView greetingView = greeting.getView().findViewById(R.id.detailContent);
        // The last load record is kept by identity so the wait below ends only when the refresh
        // loads the page again.
        Object shown = shadowOf(greetingView).getLastLoadDataWithBaseURL();
        pull(greeting);
        assertTrue(AppHost.pumpUntil(() -> shadowOf(greetingView).getLastLoadDataWithBaseURL() != shown));
        assertEquals(Arrays.asList(), AppHost.requestsWithRepeatedParameters());
        // Issue 20 (13): when the backend can't be reached, the page's spinners stop
        AppHost.stopBackend();
        SwipeRefreshLayout swipe = pull(greeting);
        // Both the pull spinner and the activity's progress bar must stop after the failed
        // request.
        assertTrue(AppHost.pumpUntil(() -> !swipe.isRefreshing() && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000));
    }

    // Job 7: the entry screen shows its pictures and the configured buttons, styled, each running its action
    @Test
    public void entryScreenButtonsRunTheirActions() {
        activity = AppHost.launch().get();
        tab(R.id.tabbarMenu4);
        // Row 5 of tab 4 opens the entry screen.
        tap(list(), 5);
        View entry = AppHost.currentFragment(activity).getView();
        ImageView background = entry.findViewById(R.id.backgroundImage);
        ImageView primary = entry.findViewById(R.id.primaryImage);
        // Both pictures must have a drawable before the buttons are checked.
        assertTrue(AppHost.pumpUntil(() -> background.getDrawable() != null && primary.getDrawable() != null));
        Button[] buttons = {entry.findViewById(R.id.button1), entry.findViewById(R.id.button2),
                entry.findViewById(R.id.button3), entry.findViewById(R.id.button4)};
        String[] names = {"Show news", "Scan", "Contact", "Events"};
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, buttons[i].getVisibility());
            assertEquals(names[i], buttons[i].getText().toString());
            // Each button background is a GradientDrawable with the accent colour, a 12 corner
            // radius and alpha 0xcc (204 of 255).
            GradientDrawable shape = (GradientDrawable) buttons[i].getBackground();
            assertEquals(0xff3366cc, shape.getColor().getDefaultColor());
            assertEquals(12f, shape.getCornerRadius(), 0f);
            assertEquals(0xcc, shape.getAlpha());
            assertTrue(buttons[i].isAllCaps());
        }
        // Button 2 starts ScanActivity; button 3 sends a mail with a fixed address and text.
        buttons[1].performClick();
        assertEquals(ScanActivity.class.getName(), started().getComponent().getClassName());
        buttons[2].performClick();
        Intent mail = started();
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hallo / Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Button 4 opens the calendar screen inside the activity instead of starting an intent.
        buttons[3].performClick();
        assertTrue(AppHost.pumpUntil(() -> AppHost.currentFragment(activity) instanceof FragmentCalendar));
        activity.onBackPressed();
        // The result is ignored; the next line fails if the entry screen did not come back.
        AppHost.pumpUntil(() -> AppHost.currentFragment(activity) instanceof FragmentEntryView);
        // Button 1 switches to the news tab, whose root carries the "t2_root" tag.
        AppHost.currentFragment(activity).getView().findViewById(R.id.button1).performClick();
        list();
        assertEquals("t2_root", AppHost.currentFragment(activity).getTag());
    }
}
