/*
 * Shows one detail record in an expanded bottom sheet whose WebView displays either a web-app link
 * or an HTML page built from a JSON record. Arguments are read in onCreateView, and onViewCreated
 * then sets up the optional modal toolbar, pull-to-refresh and the WebView clients. It ends in
 * refreshContent or setContent, depending on whether jsonContentObject already holds "content".
 * refreshContent fetches a JSON array from the interface URL, keeps its first element in
 * jsonContentObject and calls setContent, which wraps fonts, CSS and the record's HTML into a
 * page. Progress bar, tab bar, toolbar title and layout colours come from the activity-scoped
 * GlobalViewModel, and file uploads pass through uploadMessage and onActivityResult.
 */
package com.drarorio.android.lbd;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetail extends BottomSheetDialogFragment {

    /**
     * Runs when the fragment is constructed, so MainActivity's static instance must already exist;
     * the view model is scoped to that activity and is shared with the rest of the app.
     */
    private GlobalViewModel globalViewModel =  new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods =  new GlobalMethods();

    /**
     * Package-visible and empty at first; onViewCreated renders it directly only if it already has
     * a "content" key, otherwise it is replaced by the first element of the interface response.
     */
    JSONObject jsonContentObject = new JSONObject();

    private String interfaceLink;
    private String interfaceParameter;
    private String nextviewtypeConfiguration;

    private String nextviewtype;

    private WebView webView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private LinearLayout modalProgressBar;

    /**
     * Set to true each time a navigation is kept inside this WebView rather than handed to another
     * app.
     */
    private Boolean shouldOverrideUrlLoading = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On show, the Material sheet container is forced to fully expanded instead of its peek
        // height; requireNonNull throws if the container id is absent. modalProgressBar is
        // assigned in onViewCreated, which runs before the dialog is shown.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(Objects.requireNonNull(bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);

                modalProgressBar.setVisibility(View.VISIBLE);
            }
        });
        return dialog;
    }


    /**
     * Request code that lets onActivityResult tell the file chooser's result apart from others.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    /**
     * Pending WebView file-chooser callback; at most one is held, and it must be answered exactly
     * once.
     */
    private ValueCallback<Uri[]> uploadMessage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if(requestCode != REQUEST_SELECT_FILE){
            return;
        }
        if (uploadMessage == null){
            return;
        }
        // parseResult gives the chosen URIs, or null when the user cancelled; the callback is then
        // cleared so it cannot be answered twice.
        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        uploadMessage = null;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defaults keep interfaceLink non-null for the later equals("") and Uri.parse calls;
        // interfaceParameter can still become null because its getString has no default.
        interfaceLink = "";
        interfaceParameter = "";
        if(getArguments() != null){
            Bundle arguments = getArguments();
            interfaceLink = arguments.getString("interface", "");
            interfaceParameter = arguments.getString("interface_parameter");
            nextviewtypeConfiguration = arguments.getString("nextviewtype_configuration");
            nextviewtype = arguments.getString("nextviewtype");
        }
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i("INTERFACE LINK","onViewCreated: "+interfaceLink);
        if(getView() != null){

            // A substring match, so any configuration containing "modal" (for example
            // "modal_norefresh") shows the modal toolbar.
            if(nextviewtypeConfiguration != null && nextviewtypeConfiguration.contains("modal")) {
                Toolbar toolbar = getView().findViewById(R.id.toolbar_modal);
                // parseColor throws IllegalArgumentException if the configured colour is empty or
                // malformed.
                toolbar.setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_background_color")));
                toolbar.setVisibility(View.VISIBLE);

                Button toolbarButton = getView().findViewById(R.id.toolbarBackButton_modal);
                Log.i("_getJsonLayoutConfig","onViewCreated: "+globalViewModel.getJsonLayoutConfig());
                // A value of "1" moves the close button to the end side of the toolbar.
                if(globalViewModel.getJsonLayoutConfig().optString("usability_modalcloseright").equals("1")){
                    toolbarButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                }
                toolbarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The shake view is dismissed first if present; only the detail-view path
                        // also resets isModal.
                        if(MainActivity.getMainActivityInstance().getSupportFragmentManager().findFragmentByTag("shakeView") != null){
                            ((DialogFragment) Objects.requireNonNull(MainActivity.getMainActivityInstance().getSupportFragmentManager().findFragmentByTag("shakeView"))).dismiss();
                        }else if(MainActivity.getMainActivityInstance().getSupportFragmentManager().findFragmentByTag("detailView") != null){
                            ((DialogFragment) Objects.requireNonNull(MainActivity.getMainActivityInstance().getSupportFragmentManager().findFragmentByTag("detailView"))).dismiss();
                            globalViewModel.isModal = false;
                        }
                    }
                });

                ImageView logoView = getView().findViewById(R.id.toolbarLogo_modal);
                globalMethods.setHeaderLogo(logoView);

                // For this view type the close button and logo are hidden and the toolbar is
                // squeezed to 70 pixels high with zero weight.
                if(nextviewtype.equals("CBFullDetailView")){
                    toolbarButton.setVisibility(View.GONE);
                    logoView.setVisibility(View.GONE);
                    toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 70, 0));
                }

            }

            mSwipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_content);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshContent();
                }
            });
            // Pull-to-refresh is allowed only while the page is scrolled to the top and the
            // configuration forbids neither refresh nor reload, so swiping down inside a scrolled
            // page scrolls instead of reloading. webView is assigned further down, before any
            // scroll event can arrive.
            mSwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if(nextviewtypeConfiguration != null){
                        if (webView.getScrollY() == 0 && !nextviewtypeConfiguration.contains("norefresh") && !nextviewtypeConfiguration.contains("noreload"))
                            mSwipeRefreshLayout.setEnabled(true);
                        else
                            mSwipeRefreshLayout.setEnabled(false);
                    }

                }
            });

            if(nextviewtypeConfiguration != null) {
                // Applies the same rule once at start, before any scroll event has fired.
                if(nextviewtypeConfiguration.contains("norefresh") || nextviewtypeConfiguration.contains("noreload")) {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }

            webView = getView().findViewById(R.id.detailContent);
            WebView.setWebContentsDebuggingEnabled(true);

            webView.getSettings().setJavaScriptEnabled(true);
            // Pages loaded here can call the JavaScriptInterface methods through the global name
            // "Android".
            webView.addJavascriptInterface(new JavaScriptInterface(getContext()), "Android");
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);

            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The tab bar hides when the WebView is shorter than the root height minus the
                    // tab bar minus 100 px. Example: root 2000 and tab bar 150 give a threshold of
                    // 1750, so a height of 1200 hides it; it reappears only if the tab bar has a
                    // URL.
                    if(webView.getHeight() < (webView.getRootView().getHeight() - globalViewModel.getCBTabbar().getHeight() - 100)){
                        globalViewModel.getCBTabbar().setVisibility(View.GONE);
                    }else if(globalViewModel.getCBTabbar().getUrl() != null){
                        globalViewModel.getCBTabbar().setVisibility(View.VISIBLE);
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient(){

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                    // An earlier request still pending is answered with null so the WebView is not
                    // left waiting, then the new callback is stored.
                    if(uploadMessage != null){
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }

                    uploadMessage = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    try{
                        // Returning true tells the WebView this fragment owns the callback;
                        // returning false after a failed launch means no chooser was shown and the
                        // callback must not be used.
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch(ActivityNotFoundException e){
                        uploadMessage = null;
                        Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                }
            });

            modalProgressBar = getView().findViewById(R.id.modalProgressBar);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // pages of the backend, of this page's source and of its web app stay here, with the Android bridge
                    String host = request.getUrl().getHost();
                    // Example: a link to the backend host, to interfaceLink's host or to the
                    // record's "link" host stays in this WebView. URLs without a host, such as
                    // mailto:, give a null host and count as foreign.
                    boolean ownHost = host != null && (host.equals(Uri.parse(globalMethods.getBackendUrl()).getHost())
                            || host.equals(Uri.parse(interfaceLink).getHost()) || host.equals(Uri.parse(jsonContentObject.optString("link")).getHost()));
                    // mailto links and foreign non-file URLs open in another app through
                    // ACTION_VIEW; everything else is loaded here. Both branches return true, so
                    // the WebView never navigates on its own.
                    if(request.getUrl().toString().contains("mailto:") || (!"file".equals(request.getUrl().getScheme()) && !ownHost)){
                        try {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString())) );
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }else{
                        shouldOverrideUrlLoading = true;
                        webView.loadUrl(request.getUrl().toString());
                    }

                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.i("_getTitle", "onPageFinished: "+view.getTitle());
                    // A page with an empty title is reloaded, and the modal spinner is hidden only
                    // once a page with a title has finished loading.
                    if(view.getTitle().equals("")){
                        view.reload();
                    }else {
                        modalProgressBar.setVisibility(View.GONE);
                    }

                }
            });

            if(!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                // substring(0,7) keeps only "#RRGGBB", so "#112233FF" becomes "#112233"; a value
                // shorter than seven characters throws StringIndexOutOfBoundsException.
                webView.setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0,7)));
            }
            // Content already present is rendered without a network request; otherwise it is
            // fetched or loaded first.
            if(!jsonContentObject.has("content")){
                refreshContent();
            }else{
               setContent();
            }

        }

    }

    void refreshContent(){
        Log.i("_refreshContent","refreshContent: ");
        // Blanks the WebView first so stale content is not shown while new content loads.
        webView.loadData("","text/html; charset=UTF-8",null);

        if(globalMethods.isConnectedToInternet()) {
            globalViewModel.getProgressBar().setVisibility(View.VISIBLE);
            // In web-app mode the record's link is loaded directly and no JSON is fetched. PDF
            // links go through an embedded online viewer with pull-to-refresh turned off, and the
            // progress indicators are cleared at once rather than after loading.
            if (jsonContentObject.optString("webviewmode").equals("webapp")) {
                if (jsonContentObject.optString("link").contains(".pdf")) {
                    webView.loadUrl("https://drive.google.com/viewer?embedded=true&url=" + jsonContentObject.optString("link"));
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    webView.loadUrl(jsonContentObject.optString("link"));
                }
                globalViewModel.getProgressBar().setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                if (!interfaceLink.equals("")) {
                    // The request URL is interfaceLink followed by the string GlobalMethods builds
                    // from interfaceParameter.
                    String link = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);
                    AsyncHttpClient httpClient = new AsyncHttpClient();
                    // Sends the device id as the PHP session cookie, so the backend ties its
                    // session to this device.
                    httpClient.addHeader("Cookie", "PHPSESSID=" + globalViewModel.getDeviceId());
                    httpClient.setTimeout(AsyncHttpClient.DEFAULT_SOCKET_TIMEOUT);

                    httpClient.get(link, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            if (getContext() == null) return; // the page was closed before its answer came
                            try {
                                // Only the first array element is used. If it cannot be read,
                                // jsonContentObject keeps its previous value and setContent still
                                // runs with it.
                                jsonContentObject = response.getJSONObject(0);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            setContent();

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                            Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                            // Both JSON-typed failure overloads delegate to the String overload,
                            // which stops every progress indicator.
                            onFailure(statusCode, headers, (String) null, throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            onFailure(statusCode, headers, (String) null, throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                            Log.i("JSON", "onFailure: " + statusCode + " " + response);
                            globalViewModel.getProgressBar().setVisibility(View.GONE);
                            modalProgressBar.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                   // Without an interface URL, whatever jsonContentObject already holds is
                   // rendered.
                   setContent();
                }
            }
        }
        else{
            // Offline case: a non-cancelable dialog offers Wi-Fi settings, and its OK button calls
            // refreshContent again, repeating the check.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
            alertDialog.setTitle("Hinweis");
            alertDialog.setMessage("Es besteht anscheindend keine Verbindung zum Internet.");
            alertDialog.setNeutralButton("Einstellungen",
                    (dialog, which) -> {
                        MainActivity.getMainActivityInstance().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    });
            alertDialog.setCancelable(false).setPositiveButton("OK",
                    (dialog, which) -> refreshContent());
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    private void setContent(){
        try {
            // Stays null unless a non-empty "picture" is present; parseTemplate receives it either
            // way.
            ImageView imageView = null;
            if(jsonContentObject.has("picture")) {
                if(!jsonContentObject.get("picture").equals("")){
                    imageView = Objects.requireNonNull(getView()).findViewById(R.id.detailImage);
                    globalViewModel.getImageLoader().displayImage(jsonContentObject.getString("picture"), imageView,
                            globalViewModel.getDisplayImageOptions());
                }
            }

            // Throws JSONException when "content" is missing, which skips rendering, though the
            // progress indicators below are still cleared.
            String contentText = jsonContentObject.getString("content");

            // CSS font faces load the configured H1 and body fonts by name from the app's assets
            // as .ttf files, followed by the configured h1 and body styles.
            String headerStrings = "@font-face{font-family:'"+globalViewModel.getFontH1()+"';src:url('file:///android_asset/fonts/"+globalViewModel.getFontH1()+".ttf');}"+
                    "@font-face{font-family:'"+globalViewModel.getFontBody()+"';src:url('file:///android_asset/fonts/"+globalViewModel.getFontBody()+".ttf');}"+
                    "h1{"+globalViewModel.getCssH1StyleString()+
                    "}body{"+globalViewModel.getCssBodyStyleString()+"}";

            // Guarantees "name" exists, so getString below and in the replace cannot throw.
            if(!jsonContentObject.has("name")){
                jsonContentObject.put("name","");
            }
            // The stylesheet hrefs are relative and resolve against the base URL chosen at the end
            // of this method.
            String contentString = "<link href='bootstrap.min.css' rel='stylesheet'>" +
                    "<link href='bootstrap-theme.min.css' rel='stylesheet'>" +
                    "<link href='themify-icons.css' rel='stylesheet'>" +
                    "<link href='style.css' rel='stylesheet'>" +
                    "<style type='text/css'>" + headerStrings + "</style>" +
                    "<h1>" + jsonContentObject.getString("name") + "</h1>" +
                    "<body style='margin-left:15px;margin-right:15px;margin-top:15px;'>" + contentText + "</body>";

            String title = jsonContentObject.has("header_title") ? jsonContentObject.getString("header_title") : "";
            String header_title_icon = jsonContentObject.has("header_textbutton_right") ? jsonContentObject.getString("header_textbutton_right") : "";
            globalMethods.setHeaderTitleAndButton(title, header_title_icon);
            // When the toolbar already shows a title, the page heading is removed by exact match
            // of the same h1 string to avoid a duplicate.
            if(!globalViewModel.getToolbarTitle().getText().equals("")){
                contentString = contentString.replace("<h1>" + jsonContentObject.getString("name") + "</h1>", "");
            }

            // Three string passes in fixed order, each taking the page built so far and returning
            // the new one: interface parameters first, then the template step, then the JS
            // function definitions.
            contentString = globalMethods.parseInterfaceParameter(interfaceParameter,contentString);

            contentString = globalMethods.parseTemplate(jsonContentObject,contentString,headerStrings,imageView,interfaceParameter);

            contentString = globalMethods.addJSFunctionDefinitions(contentString);

            // Directory where a downloaded zip is unpacked; with a saved "zipFile" preference,
            // relative resources load from there, otherwise from the app's assets.
            File unzipPath = new ContextWrapper(MainActivity.getMainActivityInstance()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // clearCache(true) also clears the disk cache, so restyled files are read again rather
            // than reused.
            webView.clearCache(true);

            if(!globalMethods.getStringFromPreferences("zipFile").equals("")) {
                webView.loadDataWithBaseURL( "file://" + unzipPath + "/", contentString, "text/html", "UTF-8", null);
            } else {
                webView.loadDataWithBaseURL( "file:///android_asset/", contentString, "text/html", "UTF-8", null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs whether or not a JSONException occurred, so the spinners never stay on after a
        // render attempt.
        globalViewModel.getProgressBar().setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }
}
