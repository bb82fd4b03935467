/*
 * Shows places from a remote JSON interface as markers on a map inside a bottom sheet that is held
 * fully expanded. onCreateView reads arguments for the request link, header, CSS and display mode,
 * and onViewCreated styles the view, may size a WebView callout, and adds a map fragment whose
 * readiness calls onMapReady. onMapReady places the camera, sets up info windows or the callout,
 * loads the default marker image and then calls setMarker, which fetches the place array and hands
 * each place to addMarker; the camera is fitted once all places are placed. The fetched array is
 * shared state: every marker's tag is an index into it, read by info windows, marker clicks and
 * the callout. When the layout config asks for it, the end of a camera move reloads the places for
 * the new center.
 */
package com.drarorio.android.lbd;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map-ready callback to start marker loading once the child map fragment has its
 * map, and the info-window click callback to open the fragment for a tapped place.
 */
public class FragmentMap extends BottomSheetDialogFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Taken from the main activity's ViewModel scope, so layout config, the image loader, the
     * global progress bar and the last camera update are shared with the rest of the app and
     * survive this fragment.
     */
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    private LinearLayout modalProgressBar;
    /**
     * Static so that the static showOwnLocation can reach it; it holds the map of the most
     * recently readied instance.
     */
    private static GoogleMap mMap;
    private Button closeButton;
    private WebView fixedCallout;
    private LayoutInflater inflater;
    /**
     * Replaced by each successful fetch; marker tags are indexes into this array, so it must stay
     * the array the current markers came from.
     */
    private JSONArray jsonPlacesArray = new JSONArray();
    /**
     * Becomes true after the first reload caused by a camera move; from then on addMarker no
     * longer refits the camera, so the user's chosen view is kept.
     */
    private boolean moveListenerIsSet = false;
    /**
     * Set by a marker tap so the camera idle that follows the tap's own camera move skips the
     * reload; reset by that idle or by an info-window click.
     */
    private boolean markerClicked = false;
    /**
     * Counts markers placed for the current fetch; image loads finish in any order, so the camera
     * fit waits until this reaches the array length.
     */
    private int markersAdded;
    /**
     * Icon chosen in onMapReady (downloaded or default) and reused for places without their own
     * annotation image, including on reloads after camera moves.
     */
    private BitmapDescriptor bitmapDescriptor;

    private String interfaceLink;
    private String interfaceParameter;
    private String headerTitle;
    private String headerTextButtonRight;
    private String css;
    private String cssStyleStringFixedCallout;
    private String selected;
    private String nextviewtypeConfiguration;
    private String nextviewtypeCSS;

    private LocationManager mLocationManager;
    /**
     * Coordinate suffix last appended to interfaceLink; setMarker strips exactly this text again
     * after starting a request, so coordinates are not appended twice.
     */
    private String parameter = "";

    boolean animate = false;

    /**
     * Request code passed with every location permission request this class makes.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog created by the base class is a BottomSheetDialog, which is why the cast holds
        // and the sheet's container can be found by the design_bottom_sheet id.
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Runs after the view exists, so modalProgressBar and getView() are already set by
        // onViewCreated when the sheet appears.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                modalProgressBar.setVisibility(View.VISIBLE);
                closeButton = Objects.requireNonNull(getView()).findViewById(R.id.closeButton);
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing also marks the app as no longer showing a modal and clears the
                        // shared static map, so markers do not remain on the map.
                        dismiss();
                        globalViewModel.isModal = false;
                        if (mMap != null) {
                            mMap.clear();
                        }
                    }
                });

                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                // Opens the sheet at full height instead of the default peek height.
                BottomSheetBehavior.from(Objects.requireNonNull(bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheet).addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View view, int i) {
                        // Any drag snaps the sheet back to expanded, so the user cannot pull it
                        // down; map gestures therefore stay with the map instead of moving the
                        // sheet.
                        if (i == BottomSheetBehavior.STATE_DRAGGING) {
                            BottomSheetBehavior.from(view).setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View view, float v) {

                    }
                });
            }
        });

        return bottomSheetDialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // Kept so that the info window adapter in onMapReady can inflate its layout later.
        inflater = layoutInflater;
        // Empty-string defaults hold only when no argument bundle is supplied; with a bundle, each
        // field takes whatever the bundle holds for its key.
        interfaceLink = "";
        interfaceParameter = "";
        headerTitle = "";
        headerTextButtonRight = "";
        css = "";
        selected = "";
        nextviewtypeConfiguration = "";
        nextviewtypeCSS = "";

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            interfaceLink = bundle.getString("interface");
            interfaceParameter = bundle.getString("interface_parameter");
            headerTitle = bundle.getString("header_title");
            headerTextButtonRight = bundle.getString("header_textbutton_right");
            css = bundle.getString("css");
            selected = bundle.getString("selected");
            nextviewtypeConfiguration = bundle.getString("nextviewtype_configuration");
            nextviewtypeCSS = bundle.getString("nextviewtype_css");
        }

        return layoutInflater.inflate(R.layout.fragment_map, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (getView() != null) {

            // Only the first seven characters are parsed, the "#RRGGBB" part; for example
            // "#1A2B3C80" is parsed as "#1A2B3C".
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));
            }

            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);

            //get progress bar
            modalProgressBar = getView().findViewById(R.id.modalProgressBar);

            //get CSS
            cssStyleStringFixedCallout = globalMethods.getCSSString("fixed_callout", css)[0];
            String cssStyleStringMap = globalMethods.getCSSString("map", nextviewtypeCSS)[0];

            if (!cssStyleStringFixedCallout.equals("")) {
                fixedCallout = getView().findViewById(R.id.fixedCallout);
                //enable javascript
                fixedCallout.getSettings().setJavaScriptEnabled(true);
                //make it possible to communicate between calling activity and webview
                fixedCallout.addJavascriptInterface(new JavaScriptInterface(MainActivity.getMainActivityInstance()), "Android");
                fixedCallout.setBackgroundColor(Color.TRANSPARENT);
                if (nextviewtypeConfiguration.equals("detailMode")) {
                    //calculate and set new size of map and fixed callout
                    fixedCallout.setVisibility(View.VISIBLE);
                    fixedCallout.setBackgroundColor(Color.WHITE);
                    FrameLayout frameLayout = getView().findViewById(R.id.map_container);
                    // Expects the map CSS in the exact form "height:NNNpx;", for example
                    // "height:300px;" gives 300; any other text makes parseInt throw.
                    int mapPx = Integer.parseInt(cssStyleStringMap.replace("height:", "").replace("px;", ""));
                    // Converts dp to pixels: a 480 dpi screen gives 480/160 = 3, so a 300 dp map
                    // becomes 900 px tall.
                    float dpi = getResources().getDisplayMetrics().densityDpi / 160f;
                    frameLayout.getLayoutParams().height = (int) (mapPx * dpi);
                    RelativeLayout.LayoutParams fixedCalloutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    fixedCalloutParams.addRule(RelativeLayout.BELOW, R.id.map_container);
                    fixedCallout.setLayoutParams(fixedCalloutParams);
                    // The callout sits below the map and takes the rest of the screen height: with
                    // a 2000 px screen and a 900 px map it gets 1100 px.
                    fixedCallout.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels - frameLayout.getLayoutParams().height;
                }
            }

            // The map lives in a child fragment; getMapAsync calls onMapReady on this class once
            // the map can be used.
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            mapFragment.getMapAsync(this);
            getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();

            //set location manager
            mLocationManager = (LocationManager) MainActivity.getMainActivityInstance().getSystemService(Context.LOCATION_SERVICE);

        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        mMap = googleMap;

        //move camera to starting point
        if (globalViewModel.getCameraUpdate() == null) {
            // With no saved camera update, starts at a fixed point at zoom 15; no coordinates are
            // added to the link, so the first request goes out without position parameters.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.2984, 8.0132), 15));
        } else {
            mMap.moveCamera(globalViewModel.getCameraUpdate());

            // With a saved camera, the request is centered on it: for example a target of lat
            // 52.0, lng 8.0 appends "&longitude=8.0&latitude=52.0".
            parameter = "&longitude=" + mMap.getCameraPosition().target.longitude + "&latitude=" + mMap.getCameraPosition().target.latitude;
            interfaceLink = interfaceLink + parameter;
        }

        //set up standard popup
        if (fixedCallout == null) {
            //set on click listener
            mMap.setOnInfoWindowClickListener(this);
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Nullable
                @Override
                public View getInfoWindow(@NonNull Marker marker) {
                    // Returning null from getInfoWindow keeps the map's default window frame and
                    // fills it with the view from getInfoContents.
                    return null;
                }

                @Nullable
                @Override
                public View getInfoContents(@NonNull Marker marker) {
                    // The marker's tag is the index that addMarker stored, so name and subtitle
                    // come from the same entry of jsonPlacesArray.
                    View v = inflater.inflate(R.layout.custom_marker_info_window, (ViewGroup) FragmentMap.super.getView(), false);
                    TextView markerInfoTitle = v.findViewById(R.id.markerInfoTitle);
                    TextView markerInfoSubtitle = v.findViewById(R.id.markerInfoSubtitle);
                    TextView markerInfoIcon = v.findViewById(R.id.markerInfoIcon);
                    try {
                        markerInfoTitle.setText(jsonPlacesArray.getJSONObject((Integer) marker.getTag()).optString("name"));
                        // The subtitle is hidden by default and shown only when the place has a
                        // non-empty "subtitle".
                        markerInfoSubtitle.setVisibility(View.GONE);

                        if (!jsonPlacesArray.getJSONObject((Integer) marker.getTag()).optString("subtitle").equals("")) {
                            markerInfoSubtitle.setText(jsonPlacesArray.getJSONObject((Integer) marker.getTag()).optString("subtitle"));
                            markerInfoSubtitle.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    globalMethods.setCSS(globalViewModel.getCssH1StyleString(), markerInfoTitle, getContext());
                    globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), markerInfoSubtitle, getContext());
                    markerInfoTitle.setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));
                    markerInfoSubtitle.setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));
                    markerInfoIcon.setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));
                    return v;
                }
            });
        }

        // Check for location permissions
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.v("SET MY LOCATION", "Permission is granted");
            // Only the blue-dot layer and its button are enabled here; the camera is not moved to
            // the user's position.
            showOwnLocation();
        } else {
            Log.v("SET MY LOCATION", "Permission is revoked");
            // The request runs through the main activity, so any later enabling of the location
            // layer has to come from there; showOwnLocation is static so it can be called without
            // this instance.
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
        }

        //adds default marker
        Bitmap b = ((BitmapDrawable) Objects.requireNonNull(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_marker_default, null)).getCurrent()).getBitmap();
        // Scales the bundled marker to two sevenths with integer division: a 140 x 210 image
        // becomes 40 x 60.
        final Bitmap defaultMarker = Bitmap.createScaledBitmap(b, b.getWidth() * 2 / 7, b.getHeight() * 2 / 7, false);

        try {
            // The first setMarker call of this fragment happens only inside this listener, once
            // the configured annotation image either loads or fails; if "map_annotation_image" is
            // missing, getString throws and no request is started from here.
            globalViewModel.getImageLoader().loadImage(globalViewModel.getJsonLayoutConfig().getString("map_annotation_image"), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // A downloaded annotation image is forced to 120 x 120 px whatever its
                        // aspect ratio.
                        Bitmap myBitmap = Bitmap.createScaledBitmap(loadedImage, 120, 120, false);
                        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(myBitmap);
                        setMarker(bitmapDescriptor);
                    } else {
                        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(defaultMarker);
                        setMarker(bitmapDescriptor);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    setMarker(BitmapDescriptorFactory.fromBitmap(defaultMarker));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //set on camera changed listener to a map and reasign a markers
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {

                // Reloading on camera moves is opt-in via the "map_update_moving" config value
                // "1"; every move start installs a fresh idle listener in place of the previous
                // one.
                if (globalViewModel.getJsonLayoutConfig().optString("map_update_moving").equals("1")) {
                    mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            // A marker tap's own camera move must not reload, as that would clear
                            // the tapped marker and its callout.
                            if (!markerClicked) {
                                if (mMap != null) {
                                    // The old markers are removed before the new fetch, since the
                                    // result fully replaces jsonPlacesArray and the tags would no
                                    // longer match.
                                    mMap.clear();
                                }
                                moveListenerIsSet = true;
                                //build coordinate parameters from the new camera position
                                parameter = "&longitude=" + Objects.requireNonNull(mMap).getCameraPosition().target.longitude + "&latitude=" + mMap.getCameraPosition().target.latitude;

                                // setMarker strips this suffix again after building its request,
                                // so appending here does not pile up coordinates over repeated
                                // moves.
                                interfaceLink = interfaceLink + parameter;
                                setMarker(bitmapDescriptor);

                                //save actual localistaion and zoom level
                                globalViewModel.setCameraUpdate(CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude), mMap.getCameraPosition().zoom
                                ));
                            } else {
                                // the camera move of a marker tap reloads nothing; later moves do
                                markerClicked = false;
                            }

                        }
                    });
                }
            }
        });

    }

    static void showOwnLocation() {
        // Uses the static map, so it acts on whichever instance last received onMapReady; the
        // permission must already be granted before this is called.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    void animateToOwnLocation() {

        // Only written in the shown code.
        animate = true;

        // Check for location permissions
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.v("SET MY LOCATION", "Permission is granted");

            // Enables the location layer here too, because this path can run without onMapReady
            // having done so.
            mMap.setMyLocationEnabled(true);
            Location location = null;

            //get best location
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Asks for updates at any time interval but only after at least 10 m of movement;
                // mLocationListener stops them after the first fix.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10, mLocationListener);
                location = mLocationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, mLocationListener);
                Location gpsLocation = mLocationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A GPS last fix, when present, replaces the network one, so GPS wins when both
                // providers have a cached location.
                if (gpsLocation != null) location = gpsLocation;
            }
            // Without any cached fix the camera stays put here, and mLocationListener moves it
            // when the first update arrives.
            if (location != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), 12));
            }
        } else {
            Log.v("SET MY LOCATION", "Permission is revoked");
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
        }
    }

    //moves the camera to the first received location, then stops listening
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), 12));
                mLocationManager.removeUpdates(mLocationListener);
            } else {
                Log.i("Location is null", "onLocationChanged: ");
            }

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    private void setMarker(final BitmapDescriptor bitmapDescriptor) {

        // The global progress bar is hidden again only on success, on failure or when the result
        // is empty; when interfaceLink is empty no request is sent.
        globalViewModel.getProgressBar().setVisibility(View.VISIBLE);

        if (!interfaceLink.equals("")) {

            // The link is built from the current interfaceLink, including any appended
            // coordinates, plus the interface parameters; the request keeps this copy, so later
            // changes to interfaceLink do not touch it.
            String link = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);

            Log.i("_interfaceLink", "setMarker: " + link);

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(link, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONArray jsonArray) {

                    // A null context means the fragment is no longer attached, so the result is
                    // dropped before touching views or resources.
                    if (getContext() == null) return; // the map was closed before its answer came
                    jsonPlacesArray = jsonArray;
                    // Reset before the loop because addMarker compares this counter with the array
                    // length to detect the last marker of this fetch.
                    markersAdded = 0;

                    if (jsonArray.length() > 0) {

                        //make a bound for camera view
                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {
                                final String title = jsonArray.getJSONObject(i).optString("name");
                                final LatLng latLng = new LatLng(jsonArray.getJSONObject(i).optDouble("latitude"), jsonArray.getJSONObject(i).optDouble("longitude"));

                                // Places without their own "annotation" image get the shared icon
                                // at once; the others are added only when their image load ends,
                                // in whatever order the loads finish.
                                if (jsonArray.getJSONObject(i).optString("annotation").equals("")) {
                                    addMarker(builder, latLng, bitmapDescriptor, title, i, jsonArray.length());
                                } else {
                                    // Copied into a final local so each image callback tags its
                                    // marker with its own index.
                                    final int markerIndex = i;
                                    globalViewModel.getImageLoader().loadImage(jsonArray.getJSONObject(i).optString("annotation"), new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            // Per-place annotation images are drawn at 80 x 80 px,
                                            // smaller than the 120 px default icon.
                                            Bitmap myBitmap = Bitmap.createScaledBitmap(loadedImage, 80, 80, false);
                                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(myBitmap);
                                            addMarker(builder, latLng, bitmapDescriptor, title, markerIndex, jsonArray.length());
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                            // On a failed image load the place still gets a marker
                                            // with the shared icon, so the counter in addMarker
                                            // still reaches the array length.
                                            addMarker(builder, latLng, bitmapDescriptor, title, markerIndex, jsonArray.length());
                                        }
                                    });
                                }

                                //set marker click listener for the fixed callout
                                mMap.setOnMarkerClickListener(onMarkerClick);

                                // With a callout, a place is shown when its "address_id" equals
                                // the selected value without its "address_id:" prefix, for example
                                // "address_id:17" matches "17"; in detailMode every place is shown
                                // in turn, so the WebView ends up with the last one.
                                if (fixedCallout != null
                                        && (jsonArray.getJSONObject(i).optString("address_id").equals(selected.replace("address_id:", ""))
                                        || nextviewtypeConfiguration.equals("detailMode"))) {
                                    showFixedCallout(i);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    } else {

                        // The message defaults to German and is swapped for one of the listed
                        // languages when the device language matches; any other language keeps the
                        // German text.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                        builder.setMessage("Keine Daten verfügbar. Bitte prüfen Sie die Filtereinstellungen.");
                        if (Locale.getDefault().getLanguage().equals("en")) {
                            builder.setMessage("No data available. Check filter settings.");
                        } else if (Locale.getDefault().getLanguage().equals("es")) {
                            builder.setMessage("Datos no disponibles. Por favor verifique la configuración del filtro.");
                        } else if (Locale.getDefault().getLanguage().equals("da")) {
                            builder.setMessage("Ingen tilgængelig data. Kontroller filterindstillingerne.");
                        } else if (Locale.getDefault().getLanguage().equals("et")) {
                            builder.setMessage("Andmed puuduvad. Kontrollige filtri sätteid.");
                        } else if (Locale.getDefault().getLanguage().equals("lt")) {
                            builder.setMessage("Nėra duomenų. Patikrinkite filtro nustatymus.");
                        } else if (Locale.getDefault().getLanguage().equals("lv")) {
                            builder.setMessage("Nav pieejami dati. Lūdzu, pārbaudiet filtra iestatījumus.");
                        } else if (Locale.getDefault().getLanguage().equals("ru")) {
                            builder.setMessage("Данные недоступны. Пожалуйста, проверьте настройки фильтра.");
                        } else if (Locale.getDefault().getLanguage().equals("pl")) {
                            builder.setMessage("Brak dostępnych danych. Sprawdź ustawienia filtra.");
                        } else if (Locale.getDefault().getLanguage().equals("sv")) {
                            builder.setMessage("Ingen data tillgänglig. Kontrollera filterinställningarna.");
                        } else if (Locale.getDefault().getLanguage().equals("tr")) {
                            builder.setMessage("Veri yok. Lütfen filtre ayarlarını kontrol edin.");
                        } else if (Locale.getDefault().getLanguage().equals("fr")) {
                            builder.setMessage("Pas de données disponibles. Veuillez vérifier les paramètres du filtre.");
                        } else if (Locale.getDefault().getLanguage().equals("hu")) {
                            builder.setMessage("Nincs elérhető adat. Kérjük, ellenőrizze a szűrő beállításait.");
                        }
                        // The dialog can only be closed with OK, which does nothing further; the
                        // map stays open and empty.
                        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                        // Both progress bars are hidden here because addMarker, which hides them
                        // otherwise, is never reached for an empty result.
                        globalViewModel.getProgressBar().setVisibility(View.GONE);
                        modalProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    Log.i("JSON", "onFailure: " + throwable.getMessage());
                    globalViewModel.getProgressBar().setVisibility(View.GONE);
                    modalProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The null cast picks the JSONArray overload, so all failure kinds share one
                    // handler.
                    onFailure(statusCode, headers, throwable, (JSONArray) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONArray) null);
                }
            });
        }

        //Cut off coordinates from interface link, otherwise coordinates will be send twice
        interfaceLink = interfaceLink.replace(parameter, "");
    }


    /**
     * Adds one marker, tags it with index i into jsonPlacesArray, and fits the camera once the
     * marker count for this fetch reaches length.
     */
    private void addMarker(final LatLngBounds.Builder builder, final LatLng latLng, BitmapDescriptor bitmapDescriptor, String title, final int i, int length) {

        // Each place is included in the bounds before the count check, so the bounds built for the
        // last marker contain all places of this fetch.
        builder.include(latLng);
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(bitmapDescriptor)
                .title(title));
        marker.setTag(i);

        // the camera is fitted once every place has its marker, whichever image loads last
        if (++markersAdded == length) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // Padding is 10% of screen width on each side, for example 108 px on a 1080 px wide
            // screen.
            int padding = (int) (width * 0.10); // offset from edges of the map: 10% of screen width

            //move camera to show all markers
            if (!moveListenerIsSet) {
                LatLngBounds bounds = builder.build();
                // Passing screen width and height lets the bounds update run before the map view
                // has been laid out.
                globalViewModel.setCameraUpdate(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                // A single place gives bounds of zero size, so the update is replaced by a zoom-15
                // view centered on that place.
                if (length == 1) {
                    globalViewModel.setCameraUpdate(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                }
                mMap.moveCamera(globalViewModel.getCameraUpdate());

                // Drops an idle listener that a camera move may have installed, so this fitting
                // move does not cause a reload.
                mMap.setOnCameraIdleListener(null);
            }
            globalViewModel.getProgressBar().setVisibility(View.GONE);
            modalProgressBar.setVisibility(View.GONE);
            // A callout hidden until now is made visible only after all markers of the fetch are
            // placed.
            if (fixedCallout != null) {
                fixedCallout.setVisibility(View.VISIBLE);
            }
        }

    }

    private GoogleMap.OnMarkerClickListener onMarkerClick = new GoogleMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Marks the tap so the following camera idle skips the reload.
            markerClicked = true;
            if (fixedCallout != null) {
                // With a callout, the title is cleared and the place's HTML is shown in the
                // WebView instead.
                marker.setTitle("");
                showFixedCallout((Integer) marker.getTag());
            }
            // Returning false keeps the map's default tap behavior, which moves the camera to the
            // marker and opens its info window, hence the camera idle that markerClicked guards
            // against.
            return false;
        }
    };

    private void showFixedCallout(final int index) {

        // Stays null if the place cannot be read, in which case the WebView is loaded with no
        // content.
        String calloutContent = null;

        try {
            //get fixedCallout string
            calloutContent = jsonPlacesArray.getJSONObject(index).optString("fixed_callout");
            //add body CSS properties
            calloutContent = calloutContent.replace("</style>", "body{" + cssStyleStringFixedCallout + "}</style>");
            //mimic detailMode by using contents from array
            if (nextviewtypeConfiguration.equals("detailMode")) {
                // In detailMode the "fixed_callout" HTML and its injected CSS are discarded and
                // the place's "content" template is used instead.
                calloutContent = jsonPlacesArray.getJSONObject(index).optString("content");
                //parse template
                calloutContent = globalMethods.parseTemplate(jsonPlacesArray.getJSONObject(index), calloutContent, "", null, interfaceParameter);
                //add javascript functions to callout
                calloutContent = globalMethods.addJSFunctionDefinitions(calloutContent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ContextWrapper cw = new ContextWrapper(MainActivity.getMainActivityInstance());
        // Relative references in the callout HTML resolve against the app's external downloads
        // directory, used as the base URL below.
        File fixedCalloutFilePath = cw.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        // Cleared on each call so content loaded for the previous place is not reused.
        fixedCallout.clearCache(true);

        //use CSS defined in backend (may override standard properties)
        try {
            // The place's own "css" field may override what onViewCreated set; a place without it
            // throws here, only logs, and the page still loads.
            globalMethods.setCSS(
                    globalMethods.getCSSString("fixed_callout", jsonPlacesArray.getJSONObject(index).getString("css"))[0],
                    fixedCallout,
                    MainActivity.getMainActivityInstance()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fixedCallout.loadDataWithBaseURL("file://" + fixedCalloutFilePath + "/", calloutContent, "text/html", "UTF-8", null);

        if (!nextviewtypeConfiguration.equals("detailMode")) {
            fixedCallout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Returning false for moves and for every other event lets the WebView keep
                    // scrolling and handling its own touches.
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        return false;
                    }

                    // A finished tap opens the detail fragment for the place this listener was
                    // built with; a new listener replaces it each time the callout changes place.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            BottomSheetDialogFragment fragmentSrc = (BottomSheetDialogFragment) globalMethods.getFragmentForElement(jsonPlacesArray.getJSONObject(index));
                            fragmentSrc.show(MainActivity.getMainActivityInstance().getSupportFragmentManager(), "detailView");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    return false;
                }
            });
        }

    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // Clears a tap flag still left from the marker tap, so the next camera idle can reload
        // again.
        markerClicked = false;

        try {

            // A non-empty "parent_id" on the place is passed on; otherwise the parent id from
            // getParentParentID is used.
            if (jsonPlacesArray.getJSONObject((Integer) marker.getTag()).has("parent_id")
                    && !jsonPlacesArray.getJSONObject((Integer) marker.getTag()).getString("parent_id").equals("")) {
                globalMethods.showFragment(
                        globalMethods.getFragmentForElement(jsonPlacesArray.getJSONObject((Integer) marker.getTag())),
                        jsonPlacesArray.getJSONObject((Integer) marker.getTag()).getString("parent_id")
                );
            } else {
                globalMethods.showFragment(
                        globalMethods.getFragmentForElement(jsonPlacesArray.getJSONObject((Integer) marker.getTag())),
                        globalMethods.getParentParentID()
                );
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when onViewCreated never ran with a view; removal stops location updates that
        // animateToOwnLocation may have started.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("_nextviewtypeConfiguration", "onPause: " + nextviewtypeConfiguration);
        if (mMap != null) {
            // Uses contains, not equals, so any configuration text holding "detailMode" or "modal"
            // keeps the markers through a pause; all others clear the shared map.
            if (!nextviewtypeConfiguration.contains("detailMode") && !nextviewtypeConfiguration.contains("modal")) {
                mMap.clear();
            }
        }
    }


}
