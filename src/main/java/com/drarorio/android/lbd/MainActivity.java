/*
 * Hosts the app's single activity: it sets up shared state, picks the first screen, and sends
 * toolbar, tab bar, search, shake and permission events to the right fragment. At start it stores
 * the display width and configures the image loader once. It then loads the layout config for a
 * fixed authcode, reuses the content config saved in preferences, or falls back to the account
 * list, and opens a push template when a "custom" extra arrives. All handlers share the static
 * GlobalViewModel and GlobalMethods and branch on the current fragment's tag ("main_root",
 * "t2_root", "t3_root" or "t4_root"). Downloads and favourites are saved per authcode on stop and
 * before switching to the account list.
 */
package com.drarorio.android.lbd;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also listens to sensor events so a shake can open a bottom sheet built from the
 * view model's shake element.
 */
@SuppressLint("NonConstantResourceId")
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Points to whichever activity last ran onCreate or onResume, and is null until the first
     * onCreate; other classes get it through getMainActivityInstance.
     */
    private static MainActivity instance;

    /**
     * Static so the static nested OnEditorActionListener can reach it; onCreate replaces it with
     * the activity-scoped ViewModel each time the activity is created.
     */
    private static GlobalViewModel globalViewModel;
    private static GlobalMethods globalMethods;


    /**
     * Its layout params switch between left-aligned with a 21 px start margin while searching
     * (onSearchbarClick) and the plain layout when hideSearchBarFunctions runs.
     */
    private TextView searchIcon;
    /**
     * Shown only while the search text is non-empty; the text watcher and hideSearchBarFunctions
     * toggle it.
     */
    private CardView resetIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.activity_main);

        // Locks to portrait only when the boolean resource portrait_only is true; otherwise
        // orientation is left to the system.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set before the setup below, so any code called from here that asks
        // getMainActivityInstance gets this activity.
        instance = this;

        globalViewModel = new ViewModelProvider(this).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();

        // Anzahl der Pixel der Displaybreite in globale Variable einpflegen
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Display metrics for the current orientation, so widthPixels is the short side in
        // portrait and the long side in landscape; requireNonNull throws if the window service is
        // missing.
        Objects.requireNonNull((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        globalViewModel.setDisplayWidth(displaymetrics.widthPixels);

        // Every edit of the search field runs EditTextChangeListener.onTextChanged, which starts a
        // search from the third character on.
        globalViewModel.getEditTextSearch().addTextChangedListener(new EditTextChangeListener());

        // Enter Taste bei der Searchbar
        globalViewModel.getEditTextSearch().setOnEditorActionListener(new OnEditorActionListener());

        // Globale Variablen initialisieren
        searchIcon = findViewById(R.id.search_icon);
        // Both icons are found after setContentView and used later by the search handlers and the
        // text watcher.
        resetIcon = findViewById(R.id.reset_icon);

        // ImageLoader Instanz mit Custom Config konfigurieren
        File cacheDir = StorageUtils.getCacheDirectory(this);

        // Caching und Larger Images Config einfügen
        // Erlaubt es dem ImageLoader Bilder zu skalieren
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(1440, 2560)
                .discCacheExtraOptions(1440, 2560, Bitmap.CompressFormat.PNG, 100)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .build();
        // Nur 1x pro App Start laden
        if(!ImageLoader.getInstance().isInited()) {
            // ImageLoader is a process-wide singleton that outlives the activity, so a recreated
            // activity keeps the config from the first start and only its own config object is
            // discarded.
            ImageLoader.getInstance().init(config);
        }
        // init and get instance of ImageLoader
        globalViewModel.setImageLoader(ImageLoader.getInstance());

        // Setting up Application
        if (!globalViewModel.getAuthcode().equals("-1")) {
            // An authcode other than "-1" pins the app to one account, so its layout config is
            // read straight away.
            globalMethods.readLayoutConfig(globalViewModel.getAuthcode());
        } else {
            // Reads the JSON string saved under "currentContentConfig" and parses it into an
            // array; an empty result sends the next step to the account list.
            globalViewModel.setJsonContentConfigArray(globalMethods.getJSONArrayFromPreferences(globalMethods.getStringFromPreferences("currentContentConfig")));
            try {
                if (globalViewModel.getJsonContentConfigArray().length() == 0) {
                    // No saved content config, so the account list becomes the first screen.
                    readAccountlist();
                } else {
                    // Rebuilds the screens from the saved config string, passing an empty first
                    // argument.
                    globalMethods.readContentConfig("", globalMethods.getStringFromPreferences("currentContentConfig"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // DeepLink / Intent auswerten
        Bundle extras = getIntent().getExtras();
        // Extras carry deep-link data; without any, startup ends here.
        if(extras != null){

            String custom = null;
            String template = "";
            String id = "";

            Log.i("_custom", "onCreate: " + extras.get("custom"));
            // Only a present "custom" value is handled; other extras are ignored.
            if(extras.get("custom") != null && extras.get("custom") != "") {
                 custom = Objects.requireNonNull(extras.get("custom")).toString();

                // "news:42" gives template "news" and id "42"; "a:b:c" keeps only "a" and "b";
                // with no colon both stay empty, and only a template whose id equals "" would then
                // match.
                String[] split = custom.split(":");
                if(split.length > 1) {
                    template = split[0];
                    id = split[1];
                }
                Log.i("_template", "onCreate: " + template);
                Log.i("_id", "onCreate: " + id);

                // loop array of templates
                try {
                    // Walks the push templates in order; the break below stops at the first match.
                    for(int i = 0; i < globalViewModel.getArrayOfPushTemplates().length(); i++) {

                        // get returns the raw JSON value, and equals is checked against a String,
                        // so only a string "id" can match.
                        if(globalViewModel.getArrayOfPushTemplates().getJSONObject(i).get("id").equals(template)) {

                            JSONObject tmpJSON = globalViewModel.getArrayOfPushTemplates().getJSONObject(i);
                            // The put writes into the object held in the push template array, so
                            // the replaced URL stays there for later lookups of this template.
                            tmpJSON.put("interface",tmpJSON.getString("interface").replace("###ID###", Objects.requireNonNull(id)));
                            // The template's parent_id becomes the tag the fragment is shown
                            // under.
                            globalMethods.showFragment(globalMethods.getFragmentForElement(tmpJSON), tmpJSON.getString("parent_id"));
                            // Immer nur das erste Element öffnen
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming makes this the activity that getMainActivityInstance returns, even if another
        // instance was created later.
        instance = this;
        // Anzahl der Seitenansichten hochzählen
        if (!globalViewModel.getTrackingID().equals("-1")) {
            // HttpURLConnection may not run on the main thread, so the request goes to a new
            // thread; any exception only ends that thread.
            new Thread(() -> {
                try {
                    sendCTrackerCounter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }

        // onResume Scanner
        if (!globalViewModel.getScannerParameter().equals("")) {
            try {
                // The "###result###" placeholder in the scanner interface URL is replaced with the
                // scanned value before the fragment is built.
                globalViewModel.getScannerjsonObject().put("interface", globalViewModel.getScannerInterface().replace("###result###", globalViewModel.getScannerParameter()));
                globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getScannerjsonObject()), globalMethods.getParentParentID());
                // Cleared only after the fragment is shown, so a JSONException leaves the value
                // set and the next onResume tries again.
                globalViewModel.setScannerParameter("");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Actual state of downloads and favourite to shared prefs at closing of app
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedDownloads", globalViewModel.getArrayOfDownloadedObjects());
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedFavourites", globalViewModel.getArrayOfFavouriteObjects());
    }


    // Instanz der MainActivity
    public static MainActivity getMainActivityInstance() {
        // May be null if no MainActivity has been created in this process yet.
        return instance;
    }

    // SensorEventListener Methoden

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only accelerometer events count; events from any other sensor are ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Fetching x,y,z values
            long curTime = System.currentTimeMillis();

            // Debounce: events within MIN_TIME_BETWEEN_SHAKES_MILLISECS of the last detected shake
            // are skipped.
            if ((curTime - globalViewModel.mLastShakeTime) > GlobalViewModel.MIN_TIME_BETWEEN_SHAKES_MILLISECS) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Length of the acceleration vector minus gravity, so a phone at rest reads about
                // 0; for x=12, y=5, z=9 it gives sqrt(250)≈15.81−9.81≈6.0, which is then compared
                // with SHAKE_THRESHOLD.
                double acceleration = Math.sqrt(Math.pow(x, 2) +
                        Math.pow(y, 2) +
                        Math.pow(z, 2)) - SensorManager.GRAVITY_EARTH;
                if (acceleration > GlobalViewModel.SHAKE_THRESHOLD) {
                    // The timestamp moves only on a detected shake, so the debounce window starts
                    // at the last shake, not the last event.
                    globalViewModel.mLastShakeTime = curTime;
                    try {

                        // Any open "shakeView" dialog is dismissed first, so at most one shake
                        // sheet is shown at a time.
                        if(getMainActivityInstance().getSupportFragmentManager().findFragmentByTag("shakeView") != null) {
                            ((DialogFragment) Objects.requireNonNull(getMainActivityInstance().getSupportFragmentManager().findFragmentByTag("shakeView"))).dismiss();
                        }
                        // The cast requires the shake element to map to a
                        // BottomSheetDialogFragment; any other type throws ClassCastException
                        // here.
                        BottomSheetDialogFragment shakeDialogFragment = (BottomSheetDialogFragment) globalMethods.getFragmentForElement(globalViewModel.getShakejsonObject());
                        shakeDialogFragment.show(getMainActivityInstance().getSupportFragmentManager(), "shakeView");
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // method to check accuracy changed in sensor.
    }

    // onResume Methode Threads und Methoden

    /**
     * Abfeuern der Counter Anfrage bei C-Tracker Installationen
     */
    private void sendCTrackerCounter() {

        // Both the preferences file and the key inside it are named after the current authcode
        // plus "_launchCounter", so each account counts on its own.
        SharedPreferences sharedPreferences = getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_launchCounter", Context.MODE_PRIVATE);
        int counter = sharedPreferences.getInt(globalViewModel.getCurrentAppAuthcode() + "_launchCounter", 0);

        // A first launch reads the default 0 and stores 1.
        counter++;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        //Store the counter
        editor.putInt(globalViewModel.getCurrentAppAuthcode() + "_launchCounter", counter);
        // The new count is stored before the request, so it goes up even when the request fails.
        editor.apply();

        // These fields become the query string; the order follows ContentValues and is not fixed.
        ContentValues data = new ContentValues();
        data.put("tracking_id", globalViewModel.getTrackingID());
        data.put("cbin", globalViewModel.getDeviceId());
        data.put("type", "android");
        data.put("os", Build.VERSION.RELEASE);
        data.put("language", Locale.getDefault().getLanguage());
        data.put("name", globalViewModel.getDeviceName());
        data.put("counter", counter);
        data.put("app_id", getString(R.string.app_name));
        data.put("version", globalViewModel.getVersionName());
        
        StringBuilder sbParams = new StringBuilder();
        try {
            // The parameters go in the URL's query string, and nothing is written to the request
            // body.
            URL url = new URL(globalMethods.getBackendUrl() + "/accounts/vendor/analytics/index.php?" + getParameterString(data));
            Log.i("CTRACKER EINTRAG: ", globalMethods.getBackendUrl() + "/accounts/vendor/analytics/index.php?" + getParameterString(data));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");


            connection.setDoInput(true);

            connection.connect();

            // getInputStream sends the request and waits for the response; an HTTP error status
            // throws an IOException, which the catch below logs.
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            // Reads the response line by line until the end of the stream.
            while ((line = rd.readLine()) != null) {
                sbParams.append(line);
            }
            rd.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "key=value&key=value" with both sides URL-encoded as UTF-8; empty ContentValues give
     * "", and a null value throws at toString.
     */
    private String getParameterString(ContentValues content) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Set<Map.Entry<String, Object>> s = content.valueSet();
        for (Map.Entry<String, Object> entry : s) {
            // The flag puts "&" only between pairs, never in front of the first one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // Numbers go through toString, so the counter 5 becomes "5"; a value "a b" becomes
            // "a+b".
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Puts the screen into account-list mode: clears the authcode, restyles toolbar and status bar
     * with the app's own resources, hides both tab bars, clears the CSS strings and shows the
     * account list under the "applist" tag.
     */
    private void readAccountlist() throws JSONException {

        // AuthCode auf Standard Wert setzen falls vorher eine andere App geöffnet war oder nicht
        globalViewModel.setCurrentAppAuthcode("");

        // Styling
        globalViewModel.getToolbarLogo().setImageResource(R.drawable.logo);
        // The logo scales down to fit the fixed 700 px wide, wrap-content box set just below.
        globalViewModel.getToolbarLogo().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        globalViewModel.getToolbarLogo().setPadding(0, 0, 0, 0);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(700, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        globalViewModel.getToolbarLogo().setLayoutParams(params);
        globalViewModel.getToolbar().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.toolbarBackground, null));
        getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.toolbarBackground, null));
        // The light status bar flag asks for dark status icons; setSystemUiVisibility replaces all
        // other UI flags set before.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        globalViewModel.getToolbarReloadButton().setTextColor(ResourcesCompat.getColor(getResources(), R.color.toolbarIcon, null));

        // Leaving an app view also ends its first-tab search state, so stale search flags don't
        // carry over.
        globalViewModel.setFragment1SearchActive(false);
        globalViewModel.getTabbar().setVisibility(View.GONE);
        globalViewModel.getCBTabbar().setVisibility(View.GONE);

        // CSS Style Strings leeren
        globalViewModel.setCssH1StyleString("");
        globalViewModel.setCssBodyStyleString("");

        // The element describes a list screen whose interface URL asks the backend for the account
        // list.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nextviewtype", "list");
            jsonObject.put("interface", globalMethods.getBackendUrl() + "/accounts/demo/appbase/?interface=accountlist");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Fragment liste = globalMethods.getFragmentForElement(jsonObject);
        // A non-empty array saved under "accountlist" is handed to the fragment; an empty one
        // leaves the fragment to load on its own.
        JSONArray storedList = globalMethods.getJSONArrayFromPreferences("accountlist");
        if (storedList.length() == 0) {
            Log.i("RELOAD", "readAccountlist: Accountliste wird NEU geladen");
            globalMethods.showFragment(liste, "applist");
        } else {
            Log.i("RELOAD", "readAccountlist: Accountliste wird NICHT NEU geladen");
            ((FragmentList) liste).setJSONContentArray(storedList);
            globalMethods.showFragment(liste, "applist");
        }
    }

    @Override
    public void onBackPressed() {

        // The first back stack entry is never popped; back on the last screen closes the activity
        // instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

            super.onBackPressed();
            // Read after super.onBackPressed, so the top entry is the screen now shown; its back
            // stack name must match the fragment's tag for the lookup to find it.
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            globalMethods.setCurrentFragmentToolbarTabbar(getSupportFragmentManager().findFragmentByTag(tag), tag);
            // Detail screens are refreshed when shown again, so changes made on the popped screen
            // appear.
            if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentDetail")) {
                ((FragmentDetail)globalViewModel.getCurrentFragment()).refreshContent();
            }

            // Wenn kein fragment mehr im Backstack dann breche App ab
        } else {
            finish();
        }
    }

    public void onToolbarBackButtonClick(View view) {
        onBackPressed();
    }

    /**
     * Works only on a tab root; deeper fragments are left alone. An option object without
     * nextviewtype (optString gives "") can only run actionSetUserPosition, which requires the
     * current fragment to be a FragmentMap; otherwise the tab's option menu fragment is shown
     * under "mo", "t2", "t3" or "t4".
     */
    public void onToolbarOptionMenuClick(View view) {

        // Nachsehn ob ein Menü definiert ist wenn nicht dann Standard Funktion einbauen
        if (Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
            if (globalViewModel.getFragment1jsonOptionObject().optString("nextviewtype").equals("")) {
                if (globalViewModel.getFragment1jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragmentOptionMenu(), "mo");
            }
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
            if (globalViewModel.getFragment2jsonOptionObject().optString("nextviewtype").equals("")) {
                if (globalViewModel.getFragment2jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment2OptionMenu(), "t2");
            }
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
            if (globalViewModel.getFragment3jsonOptionObject().optString("nextviewtype").equals("")) {
                if (globalViewModel.getFragment3jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment3OptionMenu(), "t3");
            }
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
            if (globalViewModel.getFragment4jsonOptionObject().optString("nextviewtype").equals("")) {
                if (globalViewModel.getFragment4jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment4OptionMenu(), "t4");
            }
        }
    }

    /**
     * Shows the current tab's filter fragment under the tab's short tag; on a non-root fragment
     * nothing happens.
     */
    public void onFilterButtonClick(View view) {

        // Filter-Fragment des aktuellen Tabs anzeigen
        if (Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
            globalMethods.showFragment(globalViewModel.getFragmentFilterButton(), "mo");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
            globalMethods.showFragment(globalViewModel.getFragment2FilterButton(), "t2");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
            globalMethods.showFragment(globalViewModel.getFragment3FilterButton(), "t3");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
            globalMethods.showFragment(globalViewModel.getFragment4FilterButton(), "t4");
        }
    }

    public void onToolbarReloadButtonClick(View view) throws JSONException {

        // Offline, the button does nothing, so the caches and saved configs stay as they are.
        if(globalMethods.isConnectedToInternet()) {

            // Both image caches are emptied, so images are fetched again after the reload.
            globalViewModel.getImageLoader().clearDiscCache();
            globalViewModel.getImageLoader().clearMemoryCache();
            // An empty authcode marks account-list mode, as set by readAccountlist.
            if (globalViewModel.getCurrentAppAuthcode().equals("") ) {
                Log.i("ACCOUNTLIST", "onToolbarReloadButtonClick: " );
                // Accountliste f5
                this.getSharedPreferences("accountlist", Context.MODE_PRIVATE).edit().clear().apply();

                readAccountlist();
            } else {
                Log.i("APP", "onToolbarReloadButtonClick: " + globalViewModel.getCurrentAppAuthcode());
                // App f5
                this.getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_appLayoutConfig", Context.MODE_PRIVATE).edit().clear().apply();
                this.getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_appContentConfig", Context.MODE_PRIVATE).edit().clear().apply();

                globalMethods.readLayoutConfig(globalViewModel.getCurrentAppAuthcode());
            }
        }
    }

    public void onToolbarLoadApplistButtonClick(View view) throws JSONException {

        // Actual state of downloads and favourite to shared prefs before switching to the account list
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedDownloads", globalViewModel.getArrayOfDownloadedObjects());
        // Must run before readAccountlist, which resets the authcode to ""; saving afterwards
        // would write to keys of the wrong account.
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedFavourites", globalViewModel.getArrayOfFavouriteObjects());
        readAccountlist();
    }

    /**
     * Opens search mode; hideSearchBarFunctions undoes each change made here.
     */
    public void onSearchbarClick(View view) {

        globalViewModel.getEditTextSearch().setVisibility(View.VISIBLE);
        if (globalViewModel.getEditTextSearch().getText().length() > 0) {
            // Text left over from earlier gets its reset icon back; an empty field shows none.
            resetIcon.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchIcon.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMarginStart(21);
        searchIcon.setLayoutParams(params);
        globalViewModel.getTextViewCancel().setVisibility(View.VISIBLE);

        // Focus comes first because showSoftInput only opens the keyboard for the focused view.
        globalViewModel.getEditTextSearch().requestFocus();
        globalViewModel.getImm().showSoftInput(globalViewModel.getEditTextSearch(), InputMethodManager.SHOW_IMPLICIT);

        // Tabbar unten ausblenden falls nötig
        globalViewModel.getTabbar().setVisibility(View.GONE);

        if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentCalendar")) {
            // Calendar screens get a flag telling them a search is active; onCancelClick clears
            // it.
            globalViewModel.setFragmentCalenderSearchActive(true);
        }
    }

    public void onEditTextClick(View view) {
        // Tabbar unten ausblenden falls nötig
        globalViewModel.getTabbar().setVisibility(View.GONE);
    }

    /**
     * The empty text triggers the text watcher, which hides the reset icon and starts no search.
     */
    public void onResetClick(View view) {

        globalViewModel.getEditTextSearch().setText("");
    }

    /**
     * Shows the tab root again in place of the search results, then closes search mode; outside a
     * tab root only the search bar is closed.
     */
    public void onCancelClick(View view) {

        globalViewModel.setFragmentCalenderSearchActive(false);
        // Nachsehen ob die View muss wieder zurück gesetzt werden soll
        if (Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
            globalMethods.showFragment(globalViewModel.getFragment1(), "main_root");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
            globalMethods.showFragment(globalViewModel.getFragment2(), "t2_root");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
            globalMethods.showFragment(globalViewModel.getFragment3(), "t3_root");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
            globalMethods.showFragment(globalViewModel.getFragment4(), "t4_root");
        }
        hideSearchBarFunctions();
    }

    /**
     * setText("") runs the text watcher with length 0, so it only hides the reset icon and starts
     * no new search.
     */
    private void hideSearchBarFunctions() {

        globalViewModel.getTextViewCancel().setVisibility(View.GONE);
        globalViewModel.getEditTextSearch().setText("");
        globalViewModel.getEditTextSearch().setVisibility(View.GONE);
        resetIcon.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchIcon.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMarginStart(0);
        searchIcon.setLayoutParams(params);
        globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);
        // Tabbar unten wieder einblenden falls nötig
        if(globalViewModel.getShowTabbar()) {
            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text watcher overwrites "interface" with the search URL, so the tab's normal interface
     * is put back before a fresh root fragment is built and stored.
     */
    public void onTabbarMenu1Click(View view) throws JSONException {

        globalViewModel.getFragment1jsonObject().put("interface",globalViewModel.getFragment1Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment1(globalMethods.getFragmentForElement(globalViewModel.getFragment1jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment1(), "main_root");
    }

    /**
     * Same steps as tab 1 for the second tab, shown under "t2_root".
     */
    public void onTabbarMenu2Click(View view) throws JSONException {
        globalViewModel.getFragment2jsonObject().put("interface",globalViewModel.getFragment2Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment2(globalMethods.getFragmentForElement(globalViewModel.getFragment2jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment2(), "t2_root");
    }

    /**
     * Same steps as tab 1 for the third tab, shown under "t3_root".
     */
    public void onTabbarMenu3Click(View view) throws JSONException {
        globalViewModel.getFragment3jsonObject().put("interface",globalViewModel.getFragment3Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment3(globalMethods.getFragmentForElement(globalViewModel.getFragment3jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment3(), "t3_root");
    }

    /**
     * Same steps as tab 1 for the fourth tab, shown under "t4_root".
     */
    public void onTabbarMenu4Click(View view) throws JSONException {
        globalViewModel.getFragment4jsonObject().put("interface",globalViewModel.getFragment4Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment4(globalMethods.getFragmentForElement(globalViewModel.getFragment4jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment4(), "t4_root");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i("REQUEST CODE", "onRequestPermissionsResult: " + requestCode);

        // Only request code 1 is handled; other codes fall through with nothing done.
        switch (requestCode) {

            // Kamera / Ortungsdienste Abfrage
            case 1:
                // Prüfen ob Permission erteilt wurde
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grantResults (request cancelled) counts as denied; only the first
                    // result is checked.
                    if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentAdd2photo")) {
                        ((FragmentAdd2photo) globalViewModel.getCurrentFragment()).openCamera();
                    } else {
                        // Outside modals and maps a grant retries the download remembered for the
                        // current list, grid or detail screen.
                        if(!globalViewModel.isModal && !globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentMap")) {
                            // Download des gemerkten Elements im aktuellen Fragment auslösen
                            if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
                                globalViewModel.getCurrentListAdapter().download(globalViewModel.getDownloadViewHolder());
                            } else if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentStaggeredGrid")) {
                                globalViewModel.getCurrentStaggeredGridAdapter().download(globalViewModel.getDownloadCollectionViewHolder());
                            } else if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentDetail")) {
                                globalMethods.download(globalViewModel.getDownloadJSONObject());
                            }

                        } else if(!globalViewModel.isModal){
                            // Non-modal maps either animate to the user's position or just show
                            // it, depending on their animate flag.
                            if(((FragmentMap) globalViewModel.getCurrentFragment()).animate) {
                                ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                            } else {
                                FragmentMap.showOwnLocation();
                            }
                        } else {
                            // In a modal the current fragment may not be the map, so the static
                            // showOwnLocation is used.
                            FragmentMap.showOwnLocation();
                        }
                    }
                } else
                // permission denied
                {
                    // A denial is only recorded for the photo screen; other screens are left as
                    // they were.
                    if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentAdd2photo")) {
                        ((FragmentAdd2photo) globalViewModel.getCurrentFragment()).permissionDenied = true;
                    }
                }
                return;
        }
    }

    // Enter Taste: Tastatur ausblenden
    private static class OnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);

            // Tabbar unten wieder einblenden falls nötig
            if(globalViewModel.getShowTabbar()) {
                globalViewModel.getTabbar().setVisibility(View.VISIBLE);
            }

            // Returning true consumes the action, so the editor's default Enter handling does not
            // run.
            return true;
        }
    }

    //TextChange Searchbar - nach 3 Eingaben neue View mit searchstring anzeigen. Je nach aktuellem Tab diesen neu anzeigen
    private class EditTextChangeListener implements TextWatcher {


        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Searches start at three characters and rerun on every later change, including
            // deletions that leave three or more.
            if (globalViewModel.getEditTextSearch().getText().length() > 2) {

                try {
                    // UTF-8 URL encoding, so "a b" becomes "a+b" and "ä" becomes "%C3%A4" before
                    // being appended as "&search=…".
                    String urlEncodedString = URLEncoder.encode(String.valueOf(globalViewModel.getEditTextSearch().getText()), "utf-8");
                    if (Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
                        // Writes into the tab's stored element, which the tab bar handlers reset
                        // to the normal interface later.
                        globalViewModel.getFragment1jsonObject().put("interface", globalViewModel.getFragment1SearchInterface() + "&search=" + urlEncodedString);
                        globalViewModel.getFragment1jsonObject().put("interface_parameter", globalViewModel.getFragment1SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment1jsonObject()), "main_root");
                    }
                    if (globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
                        globalViewModel.getFragment2jsonObject().put("interface", globalViewModel.getFragment2SearchInterface() + "&search=" + urlEncodedString);
                        globalViewModel.getFragment2jsonObject().put("interface_parameter", globalViewModel.getFragment2SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment2jsonObject()), "t2_root");
                    }
                    if (globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
                        globalViewModel.getFragment3jsonObject().put("interface", globalViewModel.getFragment3SearchInterface() + "&search=" + urlEncodedString);
                        globalViewModel.getFragment3jsonObject().put("interface_parameter", globalViewModel.getFragment3SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment3jsonObject()), "t3_root");
                    }
                    if (globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
                        globalViewModel.getFragment4jsonObject().put("interface", globalViewModel.getFragment4SearchInterface() + "&search=" + urlEncodedString);
                        globalViewModel.getFragment4jsonObject().put("interface_parameter", globalViewModel.getFragment4SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment4jsonObject()), "t4_root");
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Hidden after every search attempt, even one that failed with an exception.
                globalViewModel.getTabbar().setVisibility(View.GONE);
            }

            // Reset Icon anzeigen
            if (globalViewModel.getEditTextSearch().getText().length() != 0) {
                resetIcon.setVisibility(View.VISIBLE);
            } else {
                resetIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Not needed; only onTextChanged reacts.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Not needed; only onTextChanged reacts.
         */
        public void afterTextChanged(Editable s) {
        }
    }

}
