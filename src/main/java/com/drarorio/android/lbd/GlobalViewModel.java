package com.drarorio.android.lbd;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.CameraUpdate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds app-wide state and views shared across fragments. The constructor and several field
 * initializers look views up through MainActivity.getMainActivityInstance(), so an instance must
 * be created only after that activity exists and its content view is set. Otherwise findViewById
 * returns null and every view field stays null.
 */
public class GlobalViewModel extends ViewModel {

    /**
     * Acceleration limit in meters per second squared. For scale, 15.0 is about 1.5 times standard
     * gravity (15 / 9.81 ≈ 1.53).
     */
    static final float SHAKE_THRESHOLD = 15.0f; // m/S**2
    /**
     * Minimum gap between two shakes, in milliseconds, so 1000 is one second. mLastShakeTime holds
     * the time of the previous shake.
     */
    static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 1000;

    private int displayWidth; // global variable contains display width from actual Android device
    /**
     * Private and with a getter only, so it keeps this value for the lifetime of the instance.
     */
    private String pushServerURL = "https://push-server.example/interface/push/";
    /**
     * Static final, so getAuthcode returns the same value for every instance. This value is
     * separate from currentAppAuthcode, which is set at runtime.
     */
    private static final String AUTHCODE = "YOUR_AUTHCODE";
    private static final String TRACKING_ID = "YOUR_TRACKING_ID";
    /**
     * Static, so it is computed once when the class is first initialized and is shared by all
     * instances. That first use must happen after MainActivity has an instance, because the lookup
     * takes it as its argument.
     */
    private static String deviceId = GlobalMethods.id(MainActivity.getMainActivityInstance());
    /**
     * Built from the platform Build constants with a single space between them. For example,
     * manufacturer "Acme" and model "X1" give "Acme X1".
     */
    private String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    /**
     * Stays null if the package lookup in the constructor throws.
     */
    private String versionName;
    private String currentAppAuthcode; // global variable contains currentAppAuthcode
    private JSONObject jsonLayoutConfig; // global variable contains layout configuration JSON from Appserver
    private String cssH1StyleString; // global string contains server css h1 style
    private String fontH1; // global string contains server h1 font
    private String cssBodyStyleString; // global string contains server css body style
    private String fontBody; // global string contains server css body font
    private String cssButtonStyleString; // global string contains server css button style
    private JSONArray jsonContentConfigArray; // global variable contains content configuration JSON Array from Appserver
    /**
     * Starts as a new, unattached Fragment rather than null, so getCurrentFragment has an object
     * to return before the first setCurrentFragment.
     */
    private Fragment currentFragment = new Fragment(); // global Fragment
    /**
     * Package-private, with no accessors; other classes in the package read and write it directly.
     */
    Boolean isModal = false;
    private ListAdapter currentListAdapter;
    private StaggeredGridAdapter currentStaggeredGridAdapter;
    private DownloadManager downloadManager;
    private ListAdapter.ViewHolder downloadViewHolder;
    private StaggeredGridHolder downloadCollectionViewHolder;
    private JSONObject downloadJSONObject;

    // UIViews and their variables
    // Views are set up in the constructor of GlobalViewModel

    // Toolbar and Toolbar Buttons
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView toolbarLogo;
    private TextView toolbarButton;
    private TextView toolbarButtonThemify;
    private Button toolbarOptionMenuButton;
    private Button toolbarReloadButton;
    private Button toolbarBackButton;
    private Button toolbarLoadApplistButton;
    private Button fullscreenOptionMenuButton;
    private Button fullscreenReloadButton;
    private int toolbarIconID = 0;
    private int toolbar2IconID = 0;
    private int toolbar3IconID = 0;
    private int toolbar4IconID = 0;
    private Typeface font; // global font contains server title font
    private Typeface fontToolbarIconID; // global font contains server Toolbar Icon font
    private Typeface fontToolbar2IconID; // global font contains server Toolbar Icon font
    private Typeface fontToolbar3IconID; // global font contains server Toolbar Icon font
    private Typeface fontToolbar4IconID; // global font contains server Toolbar Icon font
    private Fragment fragmentOptionMenu;
    private Fragment fragment2OptionMenu;
    private Fragment fragment3OptionMenu;
    private Fragment fragment4OptionMenu;
    private Fragment fragmentFilterButton;
    private Fragment fragment2FilterButton;
    private Fragment fragment3FilterButton;
    private Fragment fragment4FilterButton;
    /**
     * These three flags have setters that take no argument and only set true. Once set, they stay
     * true for the life of the instance.
     */
    private Boolean fragment2Option = false;
    private Boolean fragment3Option = false;
    private Boolean fragment4Option = false;

    private LinearLayout tabbar;
    private RelativeLayout tabbarMenu1;
    private RelativeLayout tabbarMenu2;
    private RelativeLayout tabbarMenu3;
    private RelativeLayout tabbarMenu4;
    private View spaceTabbarMenu1;
    private View spaceTabbarMenu2;
    private View spaceTabbarMenu3;
    private Boolean showTabbar = false;

    private WebView cbTabbar;

    // Searchbar
    // contains: RelativeLayout, EditText, TextView
    private RelativeLayout searchbar;
    private RelativeLayout relativeLayoutSearchbar;
    private EditText editTextSearch;
    private TextView textViewCancel;
    private InputMethodManager imm;

    private String fragment1Interface;
    private String fragment2Interface;
    private String fragment3Interface;
    private String fragment4Interface;
    private String fragment1SearchInterface;
    private String fragment2SearchInterface;
    private String fragment3SearchInterface;
    private String fragment4SearchInterface;
    private String fragment1SearchInterfaceParameter;
    private String fragment2SearchInterfaceParameter;
    private String fragment3SearchInterfaceParameter;
    private String fragment4SearchInterfaceParameter;
    private String fragment1SearchFilterButtonTitle;
    private String fragment2SearchFilterButtonTitle;
    private String fragment3SearchFilterButtonTitle;
    private String fragment4SearchFilterButtonTitle;
    private Fragment fragment1;
    private Fragment fragment2;
    private Fragment fragment3;
    private Fragment fragment4;
    private JSONObject fragment1jsonObject;
    private JSONObject fragment2jsonObject;
    private JSONObject fragment3jsonObject;
    private JSONObject fragment4jsonObject;
    private JSONObject fragment1jsonOptionObject;
    private JSONObject fragment2jsonOptionObject;
    private JSONObject fragment3jsonOptionObject;
    private JSONObject fragment4jsonOptionObject;
    private JSONObject fragment1EmptyJsonObject;
    private JSONObject fragment2EmptyJsonObject;
    private JSONObject fragment3EmptyJsonObject;
    private JSONObject fragment4EmptyJsonObject;
    private Boolean fragment1SearchActive = false;
    private Boolean fragment2SearchActive = false;
    private Boolean fragment3SearchActive = false;
    private Boolean fragment4SearchActive = false;

    // Filterbar
    private RelativeLayout filterButton;
    private TextView filterButtonText;
    private Boolean fragment1FilterButtonActive = false;
    private Boolean fragment2FilterButtonActive = false;
    private Boolean fragment3FilterButtonActive = false;
    private Boolean fragment4FilterButtonActive = false;

    private Boolean fragment1DataEmpty = false;
    private Boolean fragment2DataEmpty = false;
    private Boolean fragment3DataEmpty = false;
    private Boolean fragment4DataEmpty = false;
    private Boolean fragmentCalenderSearchActive = false; // is true, when user is in calendar search mode

    // contains the ImageLoader and DisplayImageOptions, which are used to download images asynchronously into cache
    private ImageLoader imageLoader;
    /**
     * Built once and shared by every image load that uses getDisplayImageOptions.
     * resetViewBeforeLoading clears the target view before a load starts, so a reused view does
     * not keep showing its previous image. Loaded images are cached both in memory and on disc.
     * ARGB_8888 uses 4 bytes per pixel, so a 1000 x 1000 image takes 4,000,000 bytes, about 3.8
     * MiB, in memory.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                                                        .resetViewBeforeLoading()
                                                        .cacheInMemory()
                                                        .cacheOnDisc()
                                                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                                                        .build();

    // global variables for Progress Bar
    private LinearLayout progressBar = MainActivity.getMainActivityInstance().findViewById(R.id.progressBar);

    // global variables for download view
    private HashMap<String, Long> hashMapOfDownloadingIDs = new HashMap<>();
    /**
     * Starts true before any download view has been shown.
     */
    private boolean downloadViewReloaded = true;
    /**
     * Starts as an empty array, not null. The getter returns the live array. The setter swaps the
     * reference, so callers still holding the old array do not see the new one.
     */
    private JSONArray arrayOfDownloadedObjects = new JSONArray(); // contains the downloaded Objects Array
    private JSONArray arrayOfFavouriteObjects = new JSONArray(); // contains the favourite Objects Array

    private JSONObject scannerjsonObject;
    private String scannerInterface;
    /**
     * Starts as an empty string, unlike scannerInterface, which starts null.
     */
    private String scannerParameter = "";

    private JSONObject shakejsonObject; // contains the JSONObject about how to react when shaking the device

    /**
     * Has a getter but no setter, so it is filled only through the reference the getter returns.
     */
    private JSONArray arrayOfPushTemplates = new JSONArray(); // contains the push templates Array

    String getPushServerURL(){ return pushServerURL; }

    String getDeviceId(){ return deviceId; }

    String getDeviceName(){ return deviceName; }

    String getVersionName(){ return versionName; }

    /**
     * Returns 0 until setDisplayWidth has run, so width-based calculations done earlier see 0.
     */
    int getDisplayWidth(){
        return displayWidth; // returns global variable
    }

    void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth; // sets global variable
    }

    String getCurrentAppAuthcode(){
        return currentAppAuthcode; // returns global variable
    }

    void setCurrentAppAuthcode(String currentAppAuthcode) {
        this.currentAppAuthcode = currentAppAuthcode; // sets global variable
    }

    JSONObject getJsonLayoutConfig(){
        return jsonLayoutConfig; // returns global variable
    }

    void setJsonLayoutConfig(JSONObject jsonLayoutConfig) {
        this.jsonLayoutConfig = jsonLayoutConfig; // sets global variable
    }

    String getCssH1StyleString(){
        return cssH1StyleString; // returns global variable
    }

    void setCssH1StyleString(String cssH1StyleString) {
        this.cssH1StyleString = cssH1StyleString; // sets global variable
    }

    String getFontH1(){
        return fontH1; // returns global variable
    }

    void setFontH1(String fontH1) {
        this.fontH1 = fontH1; // sets global variable
    }

    String getCssBodyStyleString(){
        return cssBodyStyleString; // returns global variable
    }

    void setCssBodyStyleString(String cssBodyStyleString) {
        this.cssBodyStyleString = cssBodyStyleString; // sets global variable
    }

    String getFontBody(){
        return fontBody; // returns global variable
    }

    void setFontBody(String fontBody) {
        this.fontBody = fontBody; // sets global variable
    }

    String getCssButtonStyleString(){
        return cssButtonStyleString; // returns global variable
    }

    void setCssButtonStyleString(String cssButtonStyleString) {
        this.cssButtonStyleString = cssButtonStyleString; // sets global variable
    }

    JSONArray getJsonContentConfigArray(){
        return jsonContentConfigArray; // returns global variable
    }

    void setJsonContentConfigArray(JSONArray jsonContentConfigArray) {
        this.jsonContentConfigArray = jsonContentConfigArray; // sets global variable
    }

    /**
     * Returns the initial unattached Fragment until a caller sets one.
     */
    Fragment getCurrentFragment(){
        return currentFragment; // returns global variable
    }

    void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment; // sets global variable
    }

    Fragment getFragment1(){
        return fragment1; // returns global variable
    }

    void setFragment1(Fragment fragment1) {
        this.fragment1 = fragment1; // sets global variable
    }

    Fragment getFragment2(){
        return fragment2; // returns global variable
    }

    void setFragment2(Fragment fragment2) {
        this.fragment2 = fragment2; // sets global variable
    }

    Fragment getFragment3(){
        return fragment3; // returns global variable
    }

    void setFragment3(Fragment fragment3) {
        this.fragment3 = fragment3; // sets global variable
    }

    Fragment getFragment4(){
        return fragment4; // returns global variable
    }

    void setFragment4(Fragment fragment4) {
        this.fragment4 = fragment4; // sets global variable
    }

    JSONObject getFragment1jsonObject() { return fragment1jsonObject; }

    void setFragment1jsonObject(JSONObject jsonObject) {
        this.fragment1jsonObject = jsonObject;
    }

    JSONObject getFragment2jsonObject() {
        return fragment2jsonObject;
    }

    void setFragment2jsonObject(JSONObject jsonObject) {
        this.fragment2jsonObject = jsonObject;
    }

    JSONObject getFragment3jsonObject() {
        return fragment3jsonObject;
    }

    void setFragment3jsonObject(JSONObject jsonObject) {
        this.fragment3jsonObject = jsonObject;
    }

    JSONObject getFragment4jsonObject() {
        return fragment4jsonObject;
    }

    void setFragment4jsonObject(JSONObject jsonObject) {
        this.fragment4jsonObject = jsonObject;
    }

    JSONObject getFragment1jsonOptionObject() { return fragment1jsonOptionObject; }

    void setFragment1jsonOptionObject(JSONObject jsonOptionObject) {
        this.fragment1jsonOptionObject = jsonOptionObject;
    }

    JSONObject getFragment2jsonOptionObject() { return fragment2jsonOptionObject; }

    void setFragment2jsonOptionObject(JSONObject jsonOptionObject) {
        this.fragment2jsonOptionObject = jsonOptionObject;
    }

    JSONObject getFragment3jsonOptionObject() { return fragment3jsonOptionObject; }

    void setFragment3jsonOptionObject(JSONObject jsonOptionObject) {
        this.fragment3jsonOptionObject = jsonOptionObject;
    }

    JSONObject getFragment4jsonOptionObject() { return fragment4jsonOptionObject; }

    void setFragment4jsonOptionObject(JSONObject jsonOptionObject) {
        this.fragment4jsonOptionObject = jsonOptionObject;
    }

    String getFragment1Interface(){
        return fragment1Interface; // returns global variable
    }

    void setFragment1Interface(String interfaceString) {
        this.fragment1Interface = interfaceString; // sets global variable
    }

    String getFragment2Interface(){
        return fragment2Interface; // returns global variable
    }

    void setFragment2Interface(String interfaceString) {
        this.fragment2Interface = interfaceString; // sets global variable
    }

    String getFragment3Interface(){
        return fragment3Interface; // returns global variable
    }

    void setFragment3Interface(String interfaceString) {
        this.fragment3Interface = interfaceString; // sets global variable
    }

    String getFragment4Interface(){
        return fragment4Interface; // returns global variable
    }

    void setFragment4Interface(String interfaceString) {
        this.fragment4Interface = interfaceString; // sets global variable
    }

    String getFragment1SearchInterface(){
        return fragment1SearchInterface; // returns global variable
    }

    void setFragment1SearchInterface(String interfaceString) {
        this.fragment1SearchInterface = interfaceString; // sets global variable
    }

    String getFragment2SearchInterface(){
        return fragment2SearchInterface; // returns global variable
    }

    void setFragment2SearchInterface(String interfaceString) {
        this.fragment2SearchInterface = interfaceString; // sets global variable
    }

    String getFragment3SearchInterface(){
        return fragment3SearchInterface; // returns global variable
    }

    void setFragment3SearchInterface(String interfaceString) {
        this.fragment3SearchInterface = interfaceString; // sets global variable
    }

    String getFragment4SearchInterface(){
        return fragment4SearchInterface; // returns global variable
    }

    void setFragment4SearchInterface(String interfaceString) {
        this.fragment4SearchInterface = interfaceString; // sets global variable
    }

    String getFragment1SearchInterfaceParameter(){
        return fragment1SearchInterfaceParameter; // returns global variable
    }

    void setFragment1SearchInterfaceParameter(String interfaceParameter) {
        this.fragment1SearchInterfaceParameter = interfaceParameter; // sets global variable
    }

    String getFragment2SearchInterfaceParameter(){
        return fragment2SearchInterfaceParameter; // returns global variable
    }

    void setFragment2SearchInterfaceParameter(String interfaceParameter) {
        this.fragment2SearchInterfaceParameter = interfaceParameter; // sets global variable
    }

    String getFragment3SearchInterfaceParameter(){
        return fragment3SearchInterfaceParameter; // returns global variable
    }

    void setFragment3SearchInterfaceParameter(String interfaceParameter) {
        this.fragment3SearchInterfaceParameter = interfaceParameter; // sets global variable
    }

    String getFragment4SearchInterfaceParameter(){
        return fragment4SearchInterfaceParameter; // returns global variable
    }

    void setFragment4SearchInterfaceParameter(String interfaceParameter) {
        this.fragment4SearchInterfaceParameter = interfaceParameter; // sets global variable
    }

    String getFragment1SearchFilterButtonTitle(){
        return fragment1SearchFilterButtonTitle; // returns global variable
    }

    void setFragment1SearchFilterButtonTitle(String title) {
        this.fragment1SearchFilterButtonTitle = title; // sets global variable
    }

    String getFragment2SearchFilterButtonTitle(){
        return fragment2SearchFilterButtonTitle; // returns global variable
    }

    void setFragment2SearchFilterButtonTitle(String title) {
        this.fragment2SearchFilterButtonTitle = title; // sets global variable
    }

    String getFragment3SearchFilterButtonTitle(){
        return fragment3SearchFilterButtonTitle; // returns global variable
    }

    void setFragment3SearchFilterButtonTitle(String title) {
        this.fragment3SearchFilterButtonTitle = title; // sets global variable
    }

    String getFragment4SearchFilterButtonTitle(){
        return fragment4SearchFilterButtonTitle; // returns global variable
    }

    void setFragment4SearchFilterButtonTitle(String title) {
        this.fragment4SearchFilterButtonTitle = title; // sets global variable
    }

    JSONObject getFragment1EmptyJsonObject() {
        return fragment1EmptyJsonObject;
    }

    void setFragment1EmptyJsonObject(JSONObject jsonObject) {
        this.fragment1EmptyJsonObject = jsonObject;
    }

    JSONObject getFragment2EmptyJsonObject() {
        return fragment2EmptyJsonObject;
    }

    void setFragment2EmptyJsonObject(JSONObject jsonObject) {
        this.fragment2EmptyJsonObject = jsonObject;
    }

    JSONObject getFragment3EmptyJsonObject() {
        return fragment3EmptyJsonObject;
    }

    void setFragment3EmptyJsonObject(JSONObject jsonObject) {
        this.fragment3EmptyJsonObject = jsonObject;
    }

    JSONObject getFragment4EmptyJsonObject() {
        return fragment4EmptyJsonObject;
    }

    void setFragment4EmptyJsonObject(JSONObject jsonObject) {
        this.fragment4EmptyJsonObject = jsonObject;
    }

    Fragment getFragmentOptionMenu(){
        return fragmentOptionMenu; // returns global variable
    }

    void setFragmentOptionMenu(Fragment option) {
        this.fragmentOptionMenu = option; // sets global variable
    }

    Fragment getFragment2OptionMenu(){
        return fragment2OptionMenu; // returns global variable
    }

    void setFragment2OptionMenu(Fragment option) {
        this.fragment2OptionMenu = option; // sets global variable
    }

    Fragment getFragment3OptionMenu(){
        return fragment3OptionMenu; // returns global variable
    }

    void setFragment3OptionMenu(Fragment option) {
        this.fragment3OptionMenu = option; // sets global variable
    }

    Fragment getFragment4OptionMenu(){
        return fragment4OptionMenu; // returns global variable
    }

    void setFragment4OptionMenu(Fragment option) {
        this.fragment4OptionMenu = option; // sets global variable
    }

    Fragment getFragmentFilterButton(){
        return fragmentFilterButton; // returns global variable
    }

    void setFragmentFilterButton(Fragment filter) {
        this.fragmentFilterButton = filter; // sets global variable
    }

    Fragment getFragment2FilterButton(){
        return fragment2FilterButton; // returns global variable
    }

    void setFragment2FilterButton(Fragment filter) {
        this.fragment2FilterButton = filter; // sets global variable
    }

    Fragment getFragment3FilterButton(){
        return fragment3FilterButton; // returns global variable
    }

    void setFragment3FilterButton(Fragment filter) {
        this.fragment3FilterButton = filter; // sets global variable
    }

    Fragment getFragment4FilterButton(){
        return fragment4FilterButton; // returns global variable
    }

    void setFragment4FilterButton(Fragment filter) {
        this.fragment4FilterButton = filter; // sets global variable
    }

    Toolbar getToolbar(){
        return toolbar; // returns global variable
    }

    TextView getToolbarTitle(){
        return toolbarTitle; // returns global variable
    }

    ImageView getToolbarLogo(){
        return toolbarLogo; // returns global variable
    }

    TextView getToolbarButton(){
        return toolbarButton; // returns global variable
    }

    TextView getToolbarButtonThemify() {
        return toolbarButtonThemify; // returns global variable
    }

    Button getToolbarOptionMenuButton(){
        return toolbarOptionMenuButton; // returns global variable
    }

    Button getToolbarReloadButton(){
        return toolbarReloadButton; // returns global variable
    }

    Button getToolbarBackButton(){
        return toolbarBackButton; // returns global variable
    }

    Button getToolbarLoadApplistButton(){
        return toolbarLoadApplistButton; // returns global variable
    }

    Button getFullscreenOptionMenuButton(){
        return fullscreenOptionMenuButton; // returns global variable
    }

    Button getFullscreenReloadButton(){
        return fullscreenReloadButton; // returns global variable
    }

    /**
     * Returns 0 until setToolbarIconID is called; the other three icon IDs behave the same way.
     */
    int getToolbarIconID(){
        return toolbarIconID; // returns global variable
    }

    void setToolbarIconID(int icon) {
        this.toolbarIconID = icon; // sets global variable
    }

    int getToolbar2IconID(){
        return toolbar2IconID; // returns global variable
    }

    void setToolbar2IconID(int icon) {
        this.toolbar2IconID = icon; // sets global variable
    }

    int getToolbar3IconID(){
        return toolbar3IconID; // returns global variable
    }

    void setToolbar3IconID(int icon) {
        this.toolbar3IconID = icon; // sets global variable
    }

    int getToolbar4IconID(){
        return toolbar4IconID; // returns global variable
    }

    void setToolbar4IconID(int icon) {
        this.toolbar4IconID = icon; // sets global variable
    }

    Typeface getFontToolbarIconID(){
        return fontToolbarIconID; // returns global variable
    }

    void setFontToolbarIconID(Typeface font) {
        this.fontToolbarIconID = font; // sets global variable
    }

    Typeface getFontToolbar2IconID(){
        return fontToolbar2IconID; // returns global variable
    }

    void setFontToolbar2IconID(Typeface font) {
        this.fontToolbar2IconID = font; // sets global variable
    }

    Typeface getFontToolbar3IconID(){
        return fontToolbar3IconID; // returns global variable
    }

    void setFontToolbar3IconID(Typeface font) {
        this.fontToolbar3IconID = font; // sets global variable
    }

    Typeface getFontToolbar4IconID(){
        return fontToolbar4IconID; // returns global variable
    }

    void setFontToolbar4IconID(Typeface font) {
        this.fontToolbar4IconID = font; // sets global variable
    }

    Boolean getFragment2Option() {
        return fragment2Option;
    }

    /**
     * Takes no argument and can only set true. Nothing in this class resets the flag to false.
     */
    void setFragment2Option() {
        this.fragment2Option = true; // sets global variable
    }

    Boolean getFragment3Option() {
        return fragment3Option;
    }

    void setFragment3Option() {
        this.fragment3Option = true;
    }

    Boolean getFragment4Option() {
        return fragment4Option;
    }

    void setFragment4Option() {
        this.fragment4Option = true;
    }

    LinearLayout getTabbar(){
        return tabbar; // returns global variable
    }

    RelativeLayout getTabbarMenu1(){
        return tabbarMenu1; // returns global variable
    }

    RelativeLayout getTabbarMenu2(){
        return tabbarMenu2; // returns global variable
    }

    RelativeLayout getTabbarMenu3(){
        return tabbarMenu3; // returns global variable
    }

    RelativeLayout getTabbarMenu4(){
        return tabbarMenu4; // returns global variable
    }

    View getSpaceTabbarMenu1(){
        return spaceTabbarMenu1; // returns global variable
    }

    View getSpaceTabbarMenu2(){
        return spaceTabbarMenu2; // returns global variable
    }

    View getSpaceTabbarMenu3(){
        return spaceTabbarMenu3; // returns global variable
    }

    Boolean getShowTabbar(){
        return showTabbar; // returns global variable
    }

    void setShowTabbar(Boolean status) {
        this.showTabbar = status; // sets global variable
    }

    /**
     * Returns the WebView found under R.id.cbTabbar in the constructor, or null if the layout
     * lacks that id.
     */
    WebView getCBTabbar(){
        return cbTabbar; // returns global variable
    }

    public Typeface getFont(){
        return font; // returns global variable
    }

    public void setFont(Typeface font) {
        this.font = font; // sets global variable
    }

    RelativeLayout getSearchbar(){
        return searchbar; // returns global variable
    }

    RelativeLayout getRelativeLayoutSearchbar(){
        return relativeLayoutSearchbar; // returns global variable
    }

    EditText getEditTextSearch(){
        return editTextSearch; // returns global variable
    }

    TextView getTextViewCancel(){
        return textViewCancel; // returns global variable
    }

    InputMethodManager getImm(){
        return imm; // returns global variable
    }

    /**
     * The search flags are boxed Booleans.
     */
    Boolean getFragment1SearchActive(){
        return fragment1SearchActive; // returns global variable
    }

    /**
     * A null passed here is stored as is, and later throws NullPointerException wherever a caller
     * unboxes the flag in a condition.
     */
    void setFragment1SearchActive(Boolean status) {
        this.fragment1SearchActive = status; // sets global variable
    }

    Boolean getFragment2SearchActive(){
        return fragment2SearchActive; // returns global variable
    }

    void setFragment2SearchActive(Boolean status) {
        this.fragment2SearchActive = status; // sets global variable
    }

    Boolean getFragment3SearchActive(){
        return fragment3SearchActive; // returns global variable
    }

    void setFragment3SearchActive(Boolean status) {
        this.fragment3SearchActive = status; // sets global variable
    }

    Boolean getFragment4SearchActive(){
        return fragment4SearchActive; // returns global variable
    }

    void setFragment4SearchActive(Boolean status) {
        this.fragment4SearchActive = status; // sets global variable
    }

    RelativeLayout getFilterButton(){
        return filterButton; // returns global variable
    }

    TextView getFilterButtonText(){
        return filterButtonText; // returns global variable
    }

    Boolean getFragment1FilterButtonActive(){
        return fragment1FilterButtonActive; // returns global variable
    }

    /**
     * Sets true only, like the other FilterButtonActive and DataEmpty setters. Once set, these
     * flags cannot be cleared through this class.
     */
    void setFragment1FilterButtonActive() {
        this.fragment1FilterButtonActive = true; // sets global variable
    }

    Boolean getFragment2FilterButtonActive(){
        return fragment2FilterButtonActive; // returns global variable
    }

    void setFragment2FilterButtonActive() {
        this.fragment2FilterButtonActive = true; // sets global variable
    }

    Boolean getFragment3FilterButtonActive(){
        return fragment3FilterButtonActive; // returns global variable
    }

    void setFragment3FilterButtonActive() {
        this.fragment3FilterButtonActive = true; // sets global variable
    }

    Boolean getFragment4FilterButtonActive(){
        return fragment4FilterButtonActive; // returns global variable
    }

    void setFragment4FilterButtonActive() {
        this.fragment4FilterButtonActive = true; // sets global variable
    }

    Boolean getFragment1DataEmpty(){
        return fragment1DataEmpty; // returns global variable
    }

    void setFragment1DataEmpty() {
        this.fragment1DataEmpty = true; // sets global variable
    }

    Boolean getFragment2DataEmpty(){
        return fragment2DataEmpty; // returns global variable
    }

    void setFragment2DataEmpty() {
        this.fragment2DataEmpty = true; // sets global variable
    }

    Boolean getFragment3DataEmpty(){
        return fragment3DataEmpty; // returns global variable
    }

    void setFragment3DataEmpty() {
        this.fragment3DataEmpty = true; // sets global variable
    }

    Boolean getFragment4DataEmpty(){
        return fragment4DataEmpty; // returns global variable
    }

    void setFragment4DataEmpty() {
        this.fragment4DataEmpty = true; // sets global variable
    }

    Boolean getFragmentCalenderSearchActive(){
        return fragmentCalenderSearchActive; // returns global variable
    }

    /**
     * Unlike the one-way flags, this setter takes the value, so it can switch calendar search off
     * again.
     */
    void setFragmentCalenderSearchActive(Boolean active) {
        this.fragmentCalenderSearchActive = active; // sets global variable
    }

    ImageLoader getImageLoader(){
        return imageLoader; // returns global variable
    }

    void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader; // sets global variable
    }

    /**
     * The returned options are the single shared instance built in the field initializer.
     */
    DisplayImageOptions getDisplayImageOptions(){
        return displayImageOptions; // returns global variable
    }

    LinearLayout getProgressBar(){
        return progressBar; // returns global variable
    }

    DownloadManager getDownloadManager(){
        return downloadManager; // returns global variable
    }

    /**
     * Returns the live map; changes made by callers are visible to every other user of this
     * instance.
     */
    HashMap<String, Long> getHashMapOfDownloadingIDs(){
        return hashMapOfDownloadingIDs; // returns global variable
    }

    boolean getDownloadViewReloaded(){
        return downloadViewReloaded; // returns global variable
    }

    void setDownloadViewReloaded(boolean reloaded) {
        this.downloadViewReloaded = reloaded; // sets global variable
    }

    ListAdapter getCurrentListAdapter(){
        return currentListAdapter; // returns global variable
    }

    void setCurrentListAdapter(ListAdapter currentListAdapter) {
        this.currentListAdapter = currentListAdapter; // sets global variable
    }

    ListAdapter.ViewHolder getDownloadViewHolder(){
        return downloadViewHolder; // returns global variable
    }

    void setDownloadViewHolder(ListAdapter.ViewHolder downloadViewHolder) {
        this.downloadViewHolder = downloadViewHolder; // sets global variable
    }

    StaggeredGridAdapter getCurrentStaggeredGridAdapter(){
        return currentStaggeredGridAdapter; // returns global variable
    }

    void setCurrentStaggeredGridAdapter(StaggeredGridAdapter currentStaggeredGridAdapter) {
        this.currentStaggeredGridAdapter = currentStaggeredGridAdapter; // sets global variable
    }

    StaggeredGridHolder getDownloadCollectionViewHolder(){
        return downloadCollectionViewHolder; // returns global variable
    }

    void setDownloadCollectionViewHolder(StaggeredGridHolder downloadCollectionViewHolder) {
        this.downloadCollectionViewHolder = downloadCollectionViewHolder; // sets global variable
    }

    JSONObject getDownloadJSONObject() {
        return downloadJSONObject;
    }

    void setDownloadJSONObject(JSONObject downloadJSONObject) {
        this.downloadJSONObject = downloadJSONObject;
    }

    /**
     * Returns the live array, so callers can append to it in place without calling the setter.
     */
    JSONArray getArrayOfDownloadedObjects() {
        return arrayOfDownloadedObjects;
    }

    void setArrayOfDownloadedObjects(JSONArray arrayOfDownloadedObjects) {
        this.arrayOfDownloadedObjects = arrayOfDownloadedObjects;
    }

    JSONArray getArrayOfFavouriteObjects() {
        return arrayOfFavouriteObjects;
    }

    void setArrayOfFavouriteObjects(JSONArray arrayOfFavouriteObjects) {
        this.arrayOfFavouriteObjects = arrayOfFavouriteObjects;
    }

    JSONObject getScannerjsonObject() { return scannerjsonObject; }

    void setScannerjsonObject(JSONObject scannerjsonObject) {
        this.scannerjsonObject = scannerjsonObject;
    }

    String getScannerInterface(){
        return scannerInterface; // returns global variable
    }

    void setScannerInterface(String interfaceString) {
        this.scannerInterface = interfaceString; // sets global variable
    }

    String getScannerParameter(){
        return scannerParameter; // returns global variable
    }

    void setScannerParameter(String scannerParameter) {
        this.scannerParameter = scannerParameter; // sets global variable
    }

    JSONObject getShakejsonObject() {
        return shakejsonObject;
    }

    void setShakejsonObject(JSONObject jsonObject) {
        this.shakejsonObject = jsonObject;
    }

    // global variables for
    // accelerometer (shake) usage
    SensorManager mSensorMgr;
    long mLastShakeTime;
    private CameraUpdate cameraUpdate;

    CameraUpdate getCameraUpdate(){
        return cameraUpdate; // returns global variable
    }

    void setCameraUpdate(CameraUpdate cameraUpdate) {
        this.cameraUpdate = cameraUpdate;
    }

    JSONArray getArrayOfPushTemplates(){
        return arrayOfPushTemplates; // returns global variable
    }

    /**
     * Returns the static AUTHCODE constant, not currentAppAuthcode.
     */
    String getAuthcode(){
        return AUTHCODE;
    }

    String getTrackingID(){
        return TRACKING_ID;
    }

    /**
     * Must run after MainActivity's content view is inflated, because every view field is resolved
     * here through findViewById on that activity. The lookups happen once, so views that the
     * activity creates later are not picked up. Field initializers, including progressBar and
     * displayImageOptions, have already run when this body starts.
     */
    public GlobalViewModel() {

        // constructor of GlobalViewModel
        try {
            // gets version of package for later usage
            versionName = MainActivity.getMainActivityInstance().getPackageManager().getPackageInfo(MainActivity.getMainActivityInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            // The exception is only printed. Construction continues, and versionName stays null.
            e1.printStackTrace();
        }

        // sets global variables (which cannot be changed, when set) and initiates UIView variables
        // sets Views to their IDs (global variables are now usable)
        toolbar = MainActivity.getMainActivityInstance().findViewById(R.id.toolbar);
        toolbarTitle = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarTitle);
        toolbarLogo = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarLogo);

        // Searchbar
        searchbar = MainActivity.getMainActivityInstance().findViewById(R.id.searchbar);
        relativeLayoutSearchbar = MainActivity.getMainActivityInstance().findViewById(R.id.relativeLayoutSearchBar);
        editTextSearch = MainActivity.getMainActivityInstance().findViewById(R.id.editTextSearch);
        textViewCancel = MainActivity.getMainActivityInstance().findViewById(R.id.textViewCancel);
        // getSystemService with INPUT_METHOD_SERVICE returns an InputMethodManager, which getImm
        // exposes for showing and hiding the keyboard.
        imm = (InputMethodManager) MainActivity.getMainActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Filterbar
        filterButton = MainActivity.getMainActivityInstance().findViewById(R.id.filterButton);
        filterButtonText = MainActivity.getMainActivityInstance().findViewById(R.id.filterButtonText);

        // Toolbar Buttons and Tabbar Items
        toolbarButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarButton);
        toolbarButtonThemify = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarButtonThemify);
        toolbarOptionMenuButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarOptionMenuButton);
        toolbarReloadButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarReloadButton);
        toolbarBackButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarBackButton);
        toolbarLoadApplistButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarLoadApplistButton);
        fullscreenOptionMenuButton = MainActivity.getMainActivityInstance().findViewById(R.id.fullscreenOptionMenuButton);
        fullscreenReloadButton = MainActivity.getMainActivityInstance().findViewById(R.id.fullscreenReloadButton);

        tabbar = MainActivity.getMainActivityInstance().findViewById(R.id.tabbar);
        tabbarMenu1 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu1);
        tabbarMenu2 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu2);
        tabbarMenu3 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu3);
        tabbarMenu4 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu4);
        spaceTabbarMenu1 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu1);
        spaceTabbarMenu2 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu2);
        spaceTabbarMenu3 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu3);

        // the CBTabbar
        cbTabbar = MainActivity.getMainActivityInstance().findViewById(R.id.cbTabbar);

        // the Searchbar
        fragment1SearchActive = false; // is true, when user is in local search mode
        fragment2SearchActive = false; // is true, when user is in local search mode
        fragment3SearchActive = false; // is true, when user is in local search mode
        fragment4SearchActive = false; // is true, when user is in local search mode

        // the DownloadManager
        downloadManager = (DownloadManager) MainActivity.getMainActivityInstance().getSystemService(Context.DOWNLOAD_SERVICE);

    }

}
