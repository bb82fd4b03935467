/*
 * Bridges JavaScript running in the app's WebViews to native Android actions: each annotated
 * method takes a string from the page and turns it into an Intent, a fragment change, a stored
 * setting, a favourite or a file operation. Most payloads arrive as loose "key:value,key:value"
 * text, which getNextViewtypeJSON turns into a JSONObject before use. Work that touches views or
 * fragments is posted to the main looper, while simple Intents are started directly from the
 * calling thread. State is shared through the GlobalViewModel scoped to MainActivity, for instance
 * the isModal flag that CBnextviewtype sets and the goBack action of CBaction reads and clears.
 */
package com.drarorio.android.lbd;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
    private Context mContext;
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    // Constructor to require a Context.
    JavaScriptInterface(Context c) {
        // The view model comes from a ViewModelProvider owned by MainActivity, so it is the same
        // instance that other code gets with that owner; MainActivity must already exist when this
        // constructor runs.
        globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();
        // mContext starts the Intents of the dial, mail, browser, map, calendar and video methods;
        // the other methods go through the MainActivity instance instead.
        mContext = c;
    }

    // For each exposed method add a `@JavascriptInterface` annotation.
    @JavascriptInterface
    public void CBcall(String number){
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+number));
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void CBmail (String recipients){
        // The recipient array holds the given address plus an empty second entry.
        String [] to = {recipients,""};
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, to);
        // Subject and body come from the content of the current fragment, so a FragmentDetail must
        // be current; the subtitle HTML is converted to styled text for the body.
        i.putExtra(Intent.EXTRA_SUBJECT, ((FragmentDetail) globalViewModel.getCurrentFragment()).jsonContentObject.optString("name"));
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(((FragmentDetail) globalViewModel.getCurrentFragment()).jsonContentObject.optString("subtitle"), Html.FROM_HTML_MODE_LEGACY));
        i.setType("text/plain");
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public void CBwebsite(String url){
        System.out.println("url:"+url);
        // Any value without "http" somewhere in it gets the scheme prepended, so a bare host name
        // opens in a browser; a value that already contains "https" is left unchanged.
        if (!url.contains("http")){
           url = "http://"+url;
        }
        Uri uri = Uri.parse(url);
        System.out.println("uri:"+uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);

    }

    @JavascriptInterface
    public void CBroute (String address){
        Log.i("_address", "CBroute: "+address);
        // The address is appended after a fixed navigation prefix and handed to whichever app
        // handles that URI scheme.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=an+"+address);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mContext.startActivity(mapIntent);
    }

    @JavascriptInterface
    public void CBcalendar(String linkDataString){
        JSONObject linkDataJSON = getNextViewtypeJSON(linkDataString);
        Intent calIntent = new Intent(Intent.ACTION_EDIT);
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra("title", linkDataJSON.optString("name"));
        calIntent.putExtra("eventLocation", linkDataJSON.optString("data_event_place"));
        // Start times are whole seconds as text, and appending "000" turns them into milliseconds;
        // the end is the start plus 7200 seconds, two hours. For "100" the begin is 100000 and the
        // end 7300000, and a non-numeric start throws NumberFormatException out of this method.
        if (!linkDataJSON.optString("event_date_start").equals("")) { // without a start the calendar app sets the time
            calIntent.putExtra("beginTime", Long.valueOf(linkDataJSON.optString("event_date_start") + "000"));
            calIntent.putExtra("endTime", Long.valueOf(Long.parseLong(linkDataJSON.optString("event_date_start")) + 7200 + "000"));
        }
        mContext.startActivity( calIntent );
    }

    @JavascriptInterface
    public void CBnextviewtype(String nextviewtypeSelectedString){
        // Callers encode "|" as "PIPE" here, because CBaction already uses "|" to separate actions
        // before it hands segments on.
        String nextviewtypeSelectedString2 = nextviewtypeSelectedString.replace("PIPE", "|");
        JSONObject nextviewtypeSelectedJSON;
        // A global_configuration reference names an entry by the text after its first colon, so
        // "global_configuration:7" looks up "7"; everything else is parsed as key:value text.
        if (nextviewtypeSelectedString2.contains("global_configuration")){
            nextviewtypeSelectedJSON = globalMethods.getEntryWithIDOfGlobalArrData(nextviewtypeSelectedString2.split(":")[1]);
        } else {
            nextviewtypeSelectedJSON = getNextViewtypeJSON(nextviewtypeSelectedString2);
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        int tab_position = -1;
        // Only the values "tab1" to "tab4" map to tab indices 0 to 3; any other value, including a
        // missing one, leaves -1 and takes the default branch.
        switch (nextviewtypeSelectedJSON.optString("nextviewtype")){
            case "tab1":
               tab_position = 0;
               break;
            case "tab2":
                tab_position = 1;
                break;
            case "tab3":
                tab_position = 2;
                break;
            case "tab4":
                tab_position = 3;
                break;
        }

        switch(tab_position){
            case 0:

                    // Each tab case rebuilds that tab's fragment from its stored JSON and shows it
                    // in the tab's own root container, on the main looper because fragment
                    // transactions must happen there. If building throws JSONException, the
                    // exception is printed and the show call still runs with whatever getFragment1
                    // then returns.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                globalViewModel.setFragment1(globalMethods.getFragmentForElement(globalViewModel.getFragment1jsonObject()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            globalMethods.showFragment(globalViewModel.getFragment1(), "main_root");
                        }
                    });

                break;
            case 1:

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                globalViewModel.setFragment2(globalMethods.getFragmentForElement(globalViewModel.getFragment2jsonObject()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            globalMethods.showFragment(globalViewModel.getFragment2(), "t2_root");
                        }
                    });

                break;
            case 2:

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                globalViewModel.setFragment3(globalMethods.getFragmentForElement(globalViewModel.getFragment3jsonObject()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            globalMethods.showFragment(globalViewModel.getFragment3(), "t3_root");
                        }
                    });

                break;
            case 3:

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                globalViewModel.setFragment4(globalMethods.getFragmentForElement(globalViewModel.getFragment4jsonObject()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            globalMethods.showFragment(globalViewModel.getFragment4(), "t4_root");
                        }
                    });

                break;
            default:
                // Configuration checks run in order: "modal" wins over "root", and "hideHeader"
                // counts only together with "root". Without a configuration, the fragment is shown
                // under the container named by parent_id.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (nextviewtypeSelectedJSON.has("nextviewtype_configuration") && nextviewtypeSelectedJSON.getString("nextviewtype_configuration").contains("modal")) {
                                BottomSheetDialogFragment bottomSheetDialogFragment = (BottomSheetDialogFragment) globalMethods.getFragmentForElement(nextviewtypeSelectedJSON);
                                // The tag "detailView" and the isModal flag are what the goBack
                                // action of CBaction uses to find and dismiss this sheet; the cast
                                // requires getFragmentForElement to return a
                                // BottomSheetDialogFragment for modal entries.
                                bottomSheetDialogFragment.show(MainActivity.getMainActivityInstance().getSupportFragmentManager(), "detailView");
                                globalViewModel.isModal = true;
                            } else if (nextviewtypeSelectedJSON.has("nextviewtype_configuration") && nextviewtypeSelectedJSON.getString("nextviewtype_configuration").contains("root")) {
                                if (nextviewtypeSelectedJSON.has("nextviewtype_configuration") && nextviewtypeSelectedJSON.getString("nextviewtype_configuration").contains("hideHeader")) {
                                    globalMethods.showFragment(globalMethods.getFragmentForElement(nextviewtypeSelectedJSON), "_root_hideHeader_");
                                } else {
                                    globalMethods.showFragment(globalMethods.getFragmentForElement(nextviewtypeSelectedJSON), "_root_");


                                }
                            } else {
                                globalMethods.showFragment(globalMethods.getFragmentForElement(nextviewtypeSelectedJSON), nextviewtypeSelectedJSON.optString("parent_id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        }


    }

    @JavascriptInterface
    public void CBaction(String actionSelectedString){
        // Actions are separated by "|". split takes a regular expression, in which a bare "|"
        // would match the empty string, so the pipe is first replaced by a plain marker. For
        // "nextviewtype:x|action:goBack", two segments are handled in that order.
        String actionSelectedString2 = actionSelectedString.replace("|", "XXX");
        String[] actionSelectedArr = actionSelectedString2.split("XXX");

        for (String tempAction : actionSelectedArr) {
            // Segments that mention nextviewtype go to CBnextviewtype at once. The rest are parsed
            // and matched on their action value in the order shown, and an action that matches
            // none of them is ignored.
            if (tempAction.contains("nextviewtype")) {
                CBnextviewtype(tempAction);
            } else {
                JSONObject actionJSON = getNextViewtypeJSON(tempAction);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                if (actionJSON.optString("action").contains("actionSetPrivateSetting")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An input stores field mapped to the URL-encoded value. A checkbox
                            // also stores the value itself as a key mapped to the URL-encoded
                            // value_selected. Other form types store nothing.
                            if (actionJSON.optString("form_type").equals("input")) {
                                try {
                                    globalMethods.storeStringToPreferences(actionJSON.optString("field"), URLEncoder.encode(actionJSON.optString("value"), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else if (actionJSON.optString("form_type").equals("checkbox")) {
                                try {
                                    globalMethods.storeStringToPreferences(actionJSON.optString("field"), URLEncoder.encode(actionJSON.optString("value"), "UTF-8"));
                                    globalMethods.storeStringToPreferences(actionJSON.optString("value"), URLEncoder.encode(actionJSON.optString("value_selected"), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if (actionJSON.optString("action").contains("doScanner")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Open ScanActivity
                            Intent intent = new Intent(MainActivity.getMainActivityInstance(), ScanActivity.class);
                            MainActivity.getMainActivityInstance().startActivity(intent);
                        }
                    });
                } else if (actionJSON.optString("action").contains("goBack")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // isModal is true only after CBnextviewtype opened a bottom sheet, and
                            // requireNonNull throws if no fragment tagged "detailView" is present;
                            // otherwise back navigation goes through the activity.
                            if (globalViewModel.isModal) {
                                DialogFragment dialogFragment = (DialogFragment) Objects.requireNonNull(MainActivity.getMainActivityInstance().getSupportFragmentManager().findFragmentByTag("detailView"));
                                dialogFragment.dismiss();
                                globalViewModel.isModal = false;
                            } else {
                                MainActivity.getMainActivityInstance().onBackPressed();
                            }
                        }
                    });
                } else if (actionJSON.optString("action").contains("refreshView")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The refresh depends on the simple class name of the current
                            // fragment. List fragments refresh through the shared methods, detail
                            // fragments reload their own content, and any other type is left
                            // alone.
                            if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
                                globalMethods.onRefreshView();
                            } else if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentDetail")) {
                                ((FragmentDetail) globalViewModel.getCurrentFragment()).refreshContent();
                            }
                        }
                    });
                }
            }
        }
    }

    @JavascriptInterface
    public  void CBfavourite(String contentDataString){
        JSONObject contentDataObject = null;
        // When page script passes undefined, it arrives as the text "undefined"; the current
        // detail fragment's content is then used as the favourite, which requires a FragmentDetail
        // to be current.
        if (!contentDataString.equals("undefined")) {
            contentDataObject = getNextViewtypeJSON(contentDataString);
        }
        // The copy exists because the Runnable can only capture effectively final locals.
        JSONObject finalContentDataObject = contentDataObject;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSaved = false;
                if (finalContentDataObject == null) {
                    if (!isFavouriteAlreadyStored(((FragmentDetail) globalViewModel.getCurrentFragment()).jsonContentObject)) {
                        globalMethods.addObjectToFavouriteList(((FragmentDetail) globalViewModel.getCurrentFragment()).jsonContentObject);
                        isSaved = true;
                    }

                } else {
                    if (!isFavouriteAlreadyStored(finalContentDataObject)) {
                        globalMethods.addObjectToFavouriteList(finalContentDataObject);
                        isSaved = true;
                    }
                }

                // The dialog reports either the new entry or that the id was already stored. It
                // cannot be cancelled by tapping outside it, and the OK button only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                if (isSaved) {
                    builder.setTitle("Als Favorit markiert");
                    builder.setMessage("Der Artikel wurde erfolgreich auf Ihre Favoritenliste gesetzt.");
                } else {
                    builder.setTitle("Hinweis");
                    builder.setMessage("Der Artikel wurde bereits auf Ihre Favoritenliste gesetzt.");
                }
                builder.setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }

    /**
     * Scans the stored favourites in order, comparing "id" strings. An entry without an id throws
     * JSONException, which is printed before the scan moves on. If favouriteObject itself has no
     * id, every comparison throws and the result is false.
     */
    private boolean isFavouriteAlreadyStored(JSONObject favouriteObject){
        boolean isAlreadyStored = false;
        for (int i = 0; i < globalViewModel.getArrayOfFavouriteObjects().length(); i++){
            try {
                if (globalViewModel.getArrayOfFavouriteObjects().getJSONObject(i).getString("id").equals(favouriteObject.getString("id"))){
                    isAlreadyStored = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isAlreadyStored;
    }


    @JavascriptInterface
    public  void CBvideo(String videoLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink));
        intent.putExtra("force_fullscreen",true);
        mContext.startActivity(intent);
    }


    @JavascriptInterface
    public void CBdownloadItem(String downloadString){
        JSONObject downloadJSONObject = getNextViewtypeJSON(downloadString);

        // The parsed object is saved in the view model before the permission check, so it stays
        // available beyond this call when permission has to be requested first.
        globalViewModel.setDownloadJSONObject(downloadJSONObject);
        // With the write permission granted, the download starts at once; otherwise a permission
        // request with request code 1 is raised and no download starts here.
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            globalMethods.download(downloadJSONObject);
        } else {
            Log.v("DOWNLOAD", "Permission is revoked");
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @JavascriptInterface
    public void CBTabBarViewController (String method){
        // The page sends "evaluateJavaScript:<script>". The prefix is removed and the rest runs in
        // the tab bar WebView, on the main looper because evaluateJavascript must be called on the
        // UI thread.
        String finalMethod = method.replace("evaluateJavaScript:", "");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                globalViewModel.getCBTabbar().evaluateJavascript(finalMethod, null);
                Log.i("_method", "CBTabBarViewController: " + finalMethod);
            }
        });
    }

    @JavascriptInterface
    public void CBfunction (String json){
        Log.i("_CBfunction_json", "CBfunction: "+ json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            switch (jsonObject.optString("function")) {
                case "storeAsImage":

                    // data is expected as a data URL, and the part after the first comma is the
                    // Base64 payload. Input without a comma throws ArrayIndexOutOfBoundsException,
                    // which the JSONException handler below does not catch.
                    byte[] decodedString = Base64.decode(jsonObject.optString("data").split(",")[1], Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    String absolutePath = saveToInternalStorage(decodedByte, jsonObject.optString("file_name"), jsonObject.optString("file_format"));
                    Log.i("_absolutePath", "CBfunction: " + absolutePath);
                    break;
                case "deleteFile":
                    // Deletion is confined to the app's external Downloads directory. A name that
                    // resolves outside it raises IOException and nothing is deleted, and a failed
                    // delete is only printed.
                    ContextWrapper cw = new ContextWrapper(MainActivity.getMainActivityInstance());
                    File directory = cw.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    try {
                        File fileToBeDeleted = resolveInDirectory(directory, jsonObject.optString("file_name"));
                        boolean deleted = fileToBeDeleted.delete();
                        if (!deleted) {
                            System.out.println("File not deleted.");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap into the app's external Downloads directory under fileName and returns the
     * directory path, not the file path.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, String fileName, String fileFormat){
        ContextWrapper cw = new ContextWrapper(MainActivity.getMainActivityInstance());
        File directory = cw.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        FileOutputStream fos = null;
        try {
            File mypath = resolveInDirectory(directory, fileName);
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            Bitmap.CompressFormat compressFormat = null;
            // Only "png" and "jpg" select a format, and PNG ignores the quality of 100. Any
            // exception while writing is printed rather than passed to the caller, and the stream
            // is closed in finally in every case.
            if (fileFormat.equals("png")){
                compressFormat = Bitmap.CompressFormat.PNG;
            } else if (fileFormat.equals("jpg")){
                compressFormat = Bitmap.CompressFormat.JPEG;
            }
            bitmapImage.compress(compressFormat, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // getExternalFilesDir can return null when external storage is unavailable, in which case
        // this throws NullPointerException.
        return Objects.requireNonNull(directory).getAbsolutePath();
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and the file must lie
     * strictly below the directory. With directory d, "a.png" gives d/a.png and passes, "../a.png"
     * leaves d and is rejected, and an empty name resolves to d itself and is also rejected. A
     * null directory is measured against the working directory.
     */
    private File resolveInDirectory(File directory, String fileName) throws IOException {
        File file = new File(directory, fileName);
        String basePath = (directory != null ? directory : new File("")).getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("File name outside of directory: " + fileName);
        }
        return file;
    }

    /**
     * Parses loose "key:value,key:value" text into a JSONObject of strings. Commas always separate
     * pairs, and only the text between the first and second colon is kept, so values cannot hold
     * commas or further colons. A later duplicate key replaces an earlier one.
     */
    private JSONObject getNextViewtypeJSON(String nextviewtypeString) {
        String nextviewtypeString2 = nextviewtypeString.replace("https:", "httpsDOUBLEPOINT");
        nextviewtypeString2 = nextviewtypeString2.replace("http:", "httpDOUBLEPOINT");

        String[] nextviewtypeArr = nextviewtypeString2.split(",");
        JSONObject tempJSONOBject = new JSONObject();
        for (String tempString : nextviewtypeArr) {
            try {
                // A pair with no colon, or whose value is the two-character text "", is stored
                // with an empty value.
                if ((tempString.split(":").length > 1) && !tempString.split(":")[1].equals("\"\"")) {
                    tempJSONOBject.put(tempString.split(":")[0], tempString.split(":")[1].replace("DOUBLEPOINT", ":"));
                } else {
                    tempJSONOBject.put(tempString.split(":")[0], "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("NEXTJSON", "getNextViewtypeJSON: " +tempJSONOBject);
        return tempJSONOBject;
    }
}
