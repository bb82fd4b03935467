/*
 * Shows a bottom-sheet grid with a single vertical column, filled from one GET request that
 * onViewCreated sends to the "interface" link plus its parameter string. The JSON array answer is
 * stored, and filterGridItems puts every item whose showInApp is not "No" into a
 * StaggeredGridAdapter, sets it on the RecyclerView and hides the shared progress bar. The request
 * is sent only when the view is created: this fragment has no refresh or retry path and no
 * connectivity check. On failure, the request is logged and the progress bar is hidden.
 */
package com.drarorio.android.lbd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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

public class FragmentStaggeredGrid  extends BottomSheetDialogFragment {

    /**
     * Activity-scoped view model shared with the other sheets, so
     * MainActivity.getMainActivityInstance() must return the activity when this fragment is
     * constructed.
     */
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    private String interfaceLink;
    private String interfaceParameter;
    private String headerTitle;
    private String headerTextButtonRight;
    private JSONArray jsonContentArray = new JSONArray();
    private RecyclerView recyclerView;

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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resetting the fields here also undoes the parameter suffix that onViewCreated appends to
        // interfaceLink, so a recreated view does not append it twice.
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
        return inflater.inflate(R.layout.fragment_staggered_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        if (getView() != null) {
            // Unlike FragmentList, the layout config must not be null here; an absent
            // background_color keeps the layout's background, and only its first seven characters
            // are parsed.
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals(""))
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));

            globalMethods.setHeaderTitleAndButton (headerTitle,headerTextButtonRight);

            recyclerView = getView().findViewById(R.id.recycler_view);
            // A span count of 1 gives one column; GAP_HANDLING_NONE keeps the manager from moving
            // items around to close gaps between spans.
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.setLayoutManager(layoutManager);

            // The parameter string is appended to the interfaceLink field itself, so from here on
            // the field holds the full request URL.
            interfaceLink += globalMethods.getInterfaceParameterString(interfaceParameter);

            AsyncHttpClient client = new AsyncHttpClient();
            // The link is not checked for "http" or for connectivity before the request, unlike in
            // FragmentList.
            client.get(interfaceLink, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    jsonContentArray = response;
                    if (getContext() == null) return; // the grid was closed before its answer came
                    filterGridItems();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // No adapter is set; the progress bar stops.
                    Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                    globalViewModel.getProgressBar().setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // This overload and the String one pass a null array to the JSONArray
                    // overload, so all failures share its logging and progress-bar cleanup.
                    onFailure(statusCode, headers, throwable, (JSONArray) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONArray) null);
                }
            });
            // Runs right after the request is sent, without waiting for the answer, so the
            // keyboard can reappear before the grid is filled.
            if (globalViewModel.getEditTextSearch().isFocused())
                globalViewModel.getImm().showSoftInput(globalViewModel.getEditTextSearch(), InputMethodManager.SHOW_IMPLICIT);

        }
    }

    private void filterGridItems() {
        // getContext() is non-null here because the only caller returns early when the fragment
        // has lost its context.
        StaggeredGridAdapter adapter = new StaggeredGridAdapter(getContext());
        for (int i = 0; i < jsonContentArray.length(); i++) {
            try {
                if (!jsonContentArray.getJSONObject(i).optString("showInApp").equals("No")) {
                    adapter.addItem(jsonContentArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each call sets a new adapter, replacing any earlier one; items keep their order from the
        // answer.
        recyclerView.setAdapter(adapter);
        globalViewModel.getProgressBar().setVisibility(View.GONE);
    }
}
