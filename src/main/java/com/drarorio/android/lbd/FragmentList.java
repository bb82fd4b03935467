/*
 * Shows a bottom-sheet list whose items come either from a JSON array handed in through
 * setJSONContentArray or addItem, or, when the "interface" argument contains "http", from a GET
 * request to that link plus its parameter string. Each onResume and each swipe-to-refresh calls
 * refreshContent. That method either fetches the array or reuses it, then calls filterListItems,
 * which builds a ListAdapter of the visible items and restores the scroll position. The shared
 * progress bar and the refresh spinner are stopped after each filtered load and after a failed
 * request. A tap is mapped back to the item's index in jsonContentArray and handed to the shared
 * click handler.
 */
package com.drarorio.android.lbd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentList extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener {

    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    private String interfaceLink;
    private String interfaceParameter;
    ListView listView;
    private String headerTitle;
    private String headerTextButtonRight;
    /**
     * Full, unfiltered item list: filterListItems rewrites fields of its objects in place, and
     * onItemClick reports indexes into it, not adapter positions.
     */
    private JSONArray jsonContentArray = new JSONArray();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(Objects.requireNonNull(bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    /**
     * addItem, removeItem and setJSONContentArray only reach the screen when refreshContent runs
     * without an http link, because an http link clears and replaces this array.
     */
    void addItem(JSONObject jsonObject){
        this.jsonContentArray.put(jsonObject);
    }

    void removeItem(int position){
        this.jsonContentArray.remove(position);
    }


    /**
     * Stores the caller's array by reference, so later changes by either side are seen by both.
     */
    void setJSONContentArray(JSONArray jsonArray) {
        this.jsonContentArray = jsonArray;
    }

    JSONArray getJSONContentArray() {
        return jsonContentArray;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults apply only when there are no arguments; with a Bundle, an absent key makes
        // getString return null, which is why refreshContent null-checks interfaceLink.
        interfaceLink = "";
        interfaceParameter = "";
        headerTitle = "";
        headerTextButtonRight = "";
        if (getArguments() != null) {
            interfaceLink = getArguments().getString("interface");
            interfaceParameter = getArguments().getString("interface_parameter");
            headerTitle = getArguments().getString("header_title");
            headerTextButtonRight = getArguments().getString("header_textbutton_right");
        }
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        if (getView() != null) {
            // A pull-to-refresh reloads with position 0, 0, so the list returns to its top.
            mSwipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_content);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshContent(0, 0);
                }
            });
            listView = getView().findViewById(R.id.list);

            // Unlike the other sheets, this one tolerates a null layout config and then keeps the
            // layout's background.
            if (globalViewModel.getJsonLayoutConfig()!=null) {
                if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals(""))
                    getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));
            }

            globalMethods.setHeaderTitleAndButton (headerTitle,headerTextButtonRight);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to this sheet repeats the request for http links;
        // if the shared search field had focus, the soft keyboard is asked to reappear.
        refreshContent(0, 0);
        if (globalViewModel.getEditTextSearch().isFocused())
            globalViewModel.getImm().showSoftInput(globalViewModel.getEditTextSearch(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * savedFirstVisibleItem and savedVisibleTop are carried through the request, the offline retry
     * and filtering, down to setSelectionFromTop, so the list can reopen at the same item and
     * pixel offset.
     */
    void refreshContent(final int savedFirstVisibleItem, final int savedVisibleTop) {
        // For http links the array is emptied each time, so the check below always requests fresh
        // data; any other link reuses the array it already holds.
        if (interfaceLink!=null && interfaceLink.contains("http"))
            jsonContentArray = new JSONArray();
        // Cases: http link and online sends the request; http link and offline shows the dialog;
        // any other link, or a null one, filters the current array directly, which may be empty.
        if (jsonContentArray.length() == 0 && interfaceLink != null && interfaceLink.contains("http")){
            if (globalMethods.isConnectedToInternet()) {
                // The request URL is the link with the string from getInterfaceParameterString
                // appended.
                String link = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);
                Log.i("_interfaceLink","refreshContent: "+link);
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(link, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // The answer is stored before the context check, so it is kept even if the
                        // sheet has closed; for links containing "accountlist" it is also saved to
                        // preferences under that key.
                        jsonContentArray = response;
                        if (interfaceLink.contains("accountlist"))
                            globalMethods.storeJSONArrayToPreferences("accountlist", jsonContentArray);
                        if (getContext() == null) return; // the list was closed before its answer came
                        // An empty answer passes this fragment and its tag to
                        // setCurrentFragmentToolbarTabbar before the empty list is filtered and
                        // shown.
                        if (jsonContentArray.length() == 0)
                            globalMethods.setCurrentFragmentToolbarTabbar(FragmentList.this, FragmentList.this.getTag());
                        filterListItems(savedFirstVisibleItem, savedVisibleTop);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        // The list keeps its previous adapter; its spinners stop.
                        Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                        globalViewModel.getProgressBar().setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // This failure overload and the String one below pass a null array to the
                        // JSONArray overload, so every failure kind shares the same logging and
                        // cleanup.
                        onFailure(statusCode, headers, throwable, (JSONArray) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONArray) null);
                    }
                });
            } else {
                // Offline, a modal dialog that cannot be cancelled is shown: OK runs
                // refreshContent again with the same scroll position, which shows the dialog again
                // while still offline, and the other button opens the Wi-Fi settings without
                // retrying.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                alertDialogBuilder.setTitle("Hinweis");
                alertDialogBuilder.setMessage("Es besteht anscheindend keine Verbindung zum Internet.");
                alertDialogBuilder.setNeutralButton("Einstellungen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.getMainActivityInstance().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
                alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        refreshContent(savedFirstVisibleItem, savedVisibleTop);
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        else
        {
            filterListItems(savedFirstVisibleItem, savedVisibleTop);
        }
    }

    /**
     * Builds a fresh adapter each call and leaves out items whose showInApp is exactly "No"; for
     * every other item, name, subtitle, subline and value are passed through
     * parseInterfaceParameter and written back into the same objects. For a reused non-http array
     * this means text is parsed again on each refresh.
     */
    private void filterListItems(final int savedFirstVisibleItem, final int savedVisibleTop) {
        // A response for a closed list does not reach here, so the fragment has its context.
        ListAdapter adapter = new ListAdapter(Objects.requireNonNull(getContext()));
        for (int i = 0; i < jsonContentArray.length(); i++) {
            try {
                if (!jsonContentArray.getJSONObject(i).optString("showInApp").equals("No")) {
                    jsonContentArray.getJSONObject(i).put("name", globalMethods.parseInterfaceParameter(interfaceParameter, jsonContentArray.getJSONObject(i).optString("name")));
                    jsonContentArray.getJSONObject(i).put("subtitle", globalMethods.parseInterfaceParameter(interfaceParameter, jsonContentArray.getJSONObject(i).optString("subtitle")));
                    jsonContentArray.getJSONObject(i).put("subline", globalMethods.parseInterfaceParameter(interfaceParameter, jsonContentArray.getJSONObject(i).optString("subline")));
                    jsonContentArray.getJSONObject(i).put("value", globalMethods.parseInterfaceParameter(interfaceParameter, jsonContentArray.getJSONObject(i).optString("value")));
                    adapter.addItem(jsonContentArray.getJSONObject(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter is set only while the view exists, but the progress bar and spinner are
        // stopped either way; mSwipeRefreshLayout must already be set by onViewCreated.
        if (getView() != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setSelectionFromTop(savedFirstVisibleItem, savedVisibleTop);
        }

        globalViewModel.getProgressBar().setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // The adapter leaves out hidden items, so the tapped item's index in jsonContentArray is
        // looked up.
        int index = position;
        // Objects are compared by reference, so a match needs getItemAtPosition to return the very
        // object added in filterListItems; if none matches, the adapter position is passed on
        // unchanged. For example, with item 0 hidden, tapping row 0 reports index 1.
        for (int i = 0; i < jsonContentArray.length(); i++)
            if (jsonContentArray.opt(i) == a.getItemAtPosition(position)) index = i;
        globalMethods.onListItemClickGlobal(index);
    }
}
