/*
 * Robolectric tests that launch MainActivity through AppHost, move through the tab bar and the
 * more list to the grid, photo and map screens, and check views, permission requests, queued
 * downloads and map markers. Each test sets the activity field first, because every helper reads
 * it. The helpers wait for the current fragment to reach a given type with a view, then pull one
 * widget out of it. Several tests stop the backend partway to check that progress bars end when
 * requests fail, and tearDown stops it again after every test.
 */
package com.drarorio.android.lbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostPartsTest {

    /**
     * Order matters: a marker tagged i must be titled PLACES[i], and the length is the marker
     * count that map() and the reload checks wait for.
     */
    private static final String[] PLACES = {"Rathaus", "Museum", "Park"};

    /**
     * Set by each test before any helper runs; screen, tapMore, callout and the waits all read it.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        AppHost.stopBackend();
    }

    /**
     * Waits for the current fragment to have the given type and then fetches it again, so callers
     * get the fragment that passed the check; the failure message is the class's simple name.
     */
    private Fragment screen(Class<?> type) {
        // The view check is needed because a fragment can already be current before its view
        // exists, and every caller goes straight to getView().findViewById.
        assertTrue(type.getSimpleName(), AppHost.pumpUntil(() -> type.isInstance(AppHost.currentFragment(activity))
                && AppHost.currentFragment(activity).getView() != null));
        return AppHost.currentFragment(activity);
    }

    private void openMore(String name) {
        activity.findViewById(R.id.tabbarMenu4).performClick();
        tapMore(name);
    }

    /**
     * Waits for the more list root (tag t4_root) to have an adapter, then clicks the first row
     * whose JSON "name" matches exactly; with no match the test fails with that name.
     */
    private void tapMore(String name) {
        AppHost.pumpUntil(() -> "t4_root".equals(AppHost.currentFragment(activity).getTag())
                && ((ListView) screen(FragmentList.class).getView().findViewById(R.id.list)).getAdapter() != null);
        ListView list = AppHost.currentFragment(activity).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).optString("name").equals(name)) {
                // performItemClick needs a row view, so one is built from the adapter; position
                // and id are both i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(name);
    }

    /**
     * RecyclerView only adds child views during a layout pass, so an exact measure and layout at
     * 1080 by 6000 pixels gives callers real children for getChildAt; the tall height leaves room
     * for every item the tests read.
     */
    private RecyclerView grid() {
        RecyclerView grid = screen(FragmentStaggeredGrid.class).getView().findViewById(R.id.recycler_view);
        assertTrue(AppHost.pumpUntil(() -> grid.getAdapter() != null));
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 6000);
        return grid;
    }

    /**
     * Waits until the detail WebView's last loadDataWithBaseURL call contains the text, then
     * returns the whole HTML for further checks.
     */
    private String page(String text) {
        WebView webView = screen(FragmentDetail.class).getView().findViewById(R.id.detailContent);
        assertTrue(text, AppHost.pumpUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null
                && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(text)));
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The map comes from the SupportMapFragment nested in map_container. The one-element array
     * lets the getMapAsync lambda hand the map out. The helper returns only once a marker exists
     * for every place.
     */
    private GoogleMap map() {
        SupportMapFragment mapFragment = (SupportMapFragment) screen(FragmentMap.class).getChildFragmentManager().findFragmentById(R.id.map_container);
        GoogleMap[] map = new GoogleMap[1];
        assertTrue(AppHost.pumpUntil(() -> mapFragment.getView() != null));
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        assertTrue(AppHost.pumpUntil(() -> map[0].getMarkers().size() == PLACES.length));
        return map[0];
    }

    /**
     * Compares the Object tag with an autoboxed Integer, so equal values match; returns null when
     * no marker carries the tag.
     */
    private Marker marker(GoogleMap map, int tag) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag().equals(tag)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Fails unless the fixed callout is visible, then returns the HTML it last loaded.
     */
    private String callout() {
        WebView callout = AppHost.currentFragment(activity).getView().findViewById(R.id.fixedCallout);
        assertEquals(View.VISIBLE, callout.getVisibility());
        return shadowOf(callout).getLastLoadDataWithBaseURL().data;
    }

    // Issue 4, job 5: the grid shows its items and a tap on an item opens its view
    @Test
    public void gridShowsItemsAndTapOpensItem() {
        activity = AppHost.launch().get();
        openMore("Raster");
        RecyclerView grid = grid();
        List<String> titles = new ArrayList<>();
        // Children are read in layout order, so the list below also checks the order of the items.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.gridTitle)).getText().toString());
        }
        assertEquals(Arrays.asList("Blau", "Orange", "Grün"), titles);
        assertEquals("Öffnet ein Detail", ((TextView) grid.getChildAt(0).findViewById(R.id.gridSubtitle)).getText().toString());
        // The icon cell holds text from a string resource, not an image, so it is compared as
        // text.
        assertEquals(activity.getString(R.string.ti_themify_logo), ((TextView) grid.getChildAt(2).findViewById(R.id.gridIcon)).getText().toString());
        grid.getChildAt(0).performClick();
        page("Willkommen in der Beispiel-App.");

        // Issue 20 (6): when the backend can't be reached, the grid's progress bar stops
        activity.onBackPressed();
        activity.onBackPressed();
        tapMore("Raster");
        // Stopped after the tap, so the grid's load fails; the longer 20000 wait gives the failed
        // request time to end.
        AppHost.stopBackend();
        screen(FragmentStaggeredGrid.class);
        assertTrue(AppHost.pumpUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000));
    }

    // Issue 4, jobs 5 and 16: a download item asks for storage with request code 1, then the download is enqueued
    @Test
    public void gridDownloadItemAsksPermissionThenEnqueues() {
        activity = AppHost.launch().get();
        openMore("Medien-Raster");
        // The first grid item is the download item; its arrow icon is expected to show the
        // download glyph.
        View item = grid().getChildAt(0);
        TextView icon = item.findViewById(R.id.rightArrow);
        assertEquals(activity.getString(R.string.ti_download), icon.getText().toString());
        item.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Granting in Robolectric does not call the activity back, so the test then delivers the
        // result itself with request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // grid() lays the list out again; the holder's downloadId is the key for the request kept
        // by the shadow DownloadManager.
        long id = ((StaggeredGridHolder) grid().getChildViewHolder(item)).downloadId;
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(AppHost.backend().getUrl() + "/files/beispiel.pdf", shadowOf(shadowOf(downloadManager).getRequest(id)).getUri().toString());
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.progressBarDownload).getVisibility());
    }

    // Issue 5, job 10: with the camera granted the photo is taken and shown with the picture over it at the scale
    @Test
    public void add2photoShowsPhotoWithPictureAtScale() {
        // Granted before launch, so the fragment starts the camera straight away instead of asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = AppHost.launch().get();
        openMore("Foto mit Rahmen");
        View view = screen(FragmentAdd2photo.class).getView();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The photo goes back in the "data" extra, where ACTION_IMAGE_CAPTURE puts its thumbnail.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ImageView photoImage = view.findViewById(R.id.photoImage);
        ImageView picture = view.findViewById(R.id.interfaceImage);
        assertSame(photo, ((BitmapDrawable) photoImage.getDrawable()).getBitmap());
        assertTrue(photoImage.getWidth() > 0);
        // The overlay width is half the photo view's width, truncated: 1080 gives 540 and 1081
        // gives 540.
        assertEquals((int) (0.5f * photoImage.getWidth()), picture.getLayoutParams().width);
        // The overlay picture arrives later than the photo, so it is awaited rather than asserted
        // at once.
        assertTrue(AppHost.pumpUntil(() -> picture.getDrawable() != null));
        assertEquals(View.GONE, view.findViewById(R.id.permissionHint).getVisibility());
    }

    // Issue 5, job 10: a refused camera permission shows the hint and no camera
    @Test
    public void add2photoShowsHintWhenCameraRefused() {
        // The controller is kept so the activity can be paused and resumed after the denial.
        ActivityController<MainActivity> controller = AppHost.launch();
        activity = controller.get();
        openMore("Foto mit Rahmen");
        View view = screen(FragmentAdd2photo.class).getView();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The hint is checked after a pause and resume cycle, so the assertion covers the state
        // the screen reaches on resuming.
        controller.pause().resume();
        assertEquals(View.VISIBLE, view.findViewById(R.id.permissionHint).getVisibility());
    }

    // Issue 6, job 9: the map tab places one marker per place, fits the camera, reloads on camera idle, and the info window opens the place
    @Test
    public void mapPlacesMarkersAndInfoWindowOpensPlace() {
        activity = AppHost.launch().get();
        activity.findViewById(R.id.tabbarMenu3).performClick();
        // Issue 20 (9): the park's image fails to load, yet it gets its marker and the camera its fit
        GoogleMap map = map();
        // The progress bar must already be hidden once every marker is placed.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        for (Marker marker : map.getMarkers()) {
            assertEquals(PLACES[(Integer) marker.getTag()], marker.getTitle());
        }
        assertEquals(52.5186, marker(map, 0).getPosition().latitude, 1e-9);
        assertEquals(13.4019, marker(map, 1).getPosition().longitude, 1e-9);
        // The camera target is expected at the middle of the places' bounds: (52.5145 + 52.5186) /
        // 2 = 52.51655 latitude and (13.3501 + 13.4081) / 2 = 13.3791 longitude.
        assertEquals((52.5145 + 52.5186) / 2, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals((13.3501 + 13.4081) / 2, map.getCameraPosition().target.longitude, 1e-9);
        View info = map.getInfoWindowAdapter().getInfoContents(marker(map, 1));
        assertEquals("Museum", ((TextView) info.findViewById(R.id.markerInfoTitle)).getText().toString());
        assertEquals("Am Ufer 5", ((TextView) info.findViewById(R.id.markerInfoSubtitle)).getText().toString());

        // Reason 1 is REASON_GESTURE, a user move, which makes the next idle reload the places.
        map.getOnCameraMoveStartedListener().onCameraMoveStarted(1);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.40), 12));
        map.getOnCameraIdleListener().onCameraIdle();
        // Markers are cleared as soon as the camera goes idle and come back only when the reload
        // finishes.
        assertEquals(0, map.getMarkers().size());
        assertTrue(AppHost.pumpUntil(() -> map.getMarkers().size() == PLACES.length));
        // The reload does not fit the camera again; the target stays where the move put it.
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-9);
        // Issue 20 (4): the reload asks with the map's parameters once
        assertEquals(Arrays.asList(), AppHost.requestsWithRepeatedParameters());

        // Tapping Rathaus's info window opens its detail inside the map tab, whose tag is t3.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, 0));
        page("Willkommen in der Beispiel-App.");
        assertEquals("t3", AppHost.currentFragment(activity).getTag());

        // Issue 20 (17): when the backend can't be reached, the map's progress bar stops
        AppHost.stopBackend();
        // The map tab is opened again with the backend down; its progress bar must still end
        // within the 20000 wait.
        activity.findViewById(R.id.tabbarMenu3).performClick();
        assertTrue(AppHost.pumpUntil(() -> AppHost.currentFragment(activity) instanceof FragmentMap
                && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000));
    }

    // Issue 6, job 9: a fixed callout shows the selected place and follows marker taps; detailMode fills it from the template
    @Test
    public void mapFixedCalloutAndDetailMode() {
        activity = AppHost.launch().get();
        openMore("Karte mit Callout");
        GoogleMap map = map();
        // In callout mode the screen sets no info window click listener; the callout replaces the
        // info window.
        assertNull(map.getOnInfoWindowClickListener());
        // Before any tap the callout shows the first place, Rathaus, with its style block.
        assertTrue(callout().contains("body{color:#333333;font-size:14px}</style><b>Rathaus</b>"));
        map.getOnMarkerClickListener().onMarkerClick(marker(map, 1));
        assertTrue(callout().contains("<b>Museum</b>"));
        View calloutView = AppHost.currentFragment(activity).getView().findViewById(R.id.fixedCallout);
        // A single ACTION_UP at (1,1), with no ACTION_DOWN before it, is enough to open the
        // selected place.
        calloutView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Museum carries tag 1, and the detail opened for it is expected to end its "interface"
        // argument with id=2.
        assertTrue(AppHost.pumpUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("detailView") instanceof FragmentDetail
                && activity.getSupportFragmentManager().findFragmentByTag("detailView").getArguments().getString("interface").endsWith("id=2")));
        // Issue 20 (21): the camera move of the marker tap keeps the places; the next move loads them again
        map.getOnCameraMoveStartedListener().onCameraMoveStarted(3);
        map.getOnCameraIdleListener().onCameraIdle();
        assertEquals(PLACES.length, map.getMarkers().size());
        map.getOnCameraMoveStartedListener().onCameraMoveStarted(1);
        map.getOnCameraIdleListener().onCameraIdle();
        assertEquals(0, map.getMarkers().size());
        assertTrue(AppHost.pumpUntil(() -> map.getMarkers().size() == PLACES.length));

        // Back to the more list to open the detail-mode variant of the map.
        activity.onBackPressed();
        openMore("Ort im Detail");
        map();
        // In detail mode the callout is filled from the template and shows Park as a heading.
        assertTrue(callout().contains("<h3>Park</h3>"));
        View mapContainer = AppHost.currentFragment(activity).getView().findViewById(R.id.map_container);
        // The map container is 200 dp tall, converted as densityDpi / 160 and truncated: 200
        // pixels at 160 dpi, 600 pixels at 480 dpi.
        assertEquals((int) (200 * activity.getResources().getDisplayMetrics().densityDpi / 160f), mapContainer.getLayoutParams().height);
    }
}
