/*
 * Holds the views of one grid cell and turns a tap on it into navigation driven by the cell's JSON
 * element. A click first hides the soft keyboard of the shared search field, then reads
 * "nextviewtype". An empty value does nothing, "external_url" opens the "target" address with an
 * ACTION_VIEW intent, and any other value builds a fragment for the element through GlobalMethods
 * and shows it under a parent id.
 */
package com.drarorio.android.lbd;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

class StaggeredGridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ImageView image;
    View backgroundColor;
    public TextView icon;
    public TextView title;
    public TextView subtitle;
    View textBackgroundColor;
    TextView rightIcon;
    ProgressBar progressBarDownload;
    long downloadId;
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    JSONObject jsonObject; //Entspricht dem JsonObject in den einzelnen Elementen eines Fragments
    int position;

    StaggeredGridHolder(View itemView) { //Initialize Views
        super(itemView);
        itemView.setOnClickListener(this);
        image = itemView.findViewById(R.id.gridImage);
        backgroundColor = itemView.findViewById(R.id.listBackgroundColor);
        title = itemView.findViewById(R.id.gridTitle);
        icon = itemView.findViewById(R.id.gridIcon);
        subtitle = itemView.findViewById(R.id.gridSubtitle);
        rightIcon = itemView.findViewById(R.id.rightArrow);
        textBackgroundColor = itemView.findViewById(R.id.textBackgroundColor);

        progressBarDownload = itemView.findViewById(R.id.progressBarDownload);

    }

    @Override
    public void onClick(View view) {
        globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);
        try {
            // jsonObject must be set before the first click. getString throws JSONException when a
            // key is missing, and the catch below only prints it, so a cell without "nextviewtype"
            // ignores taps.
            if (!(jsonObject.getString("nextviewtype").equals(""))){
                if (jsonObject.getString("nextviewtype").equals("external_url")) {
                    Uri webpage = Uri.parse(jsonObject.getString("target"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    MainActivity.getMainActivityInstance().startActivity(intent);
                } else {
                    // Uses the element's own parent_id when present and non-empty; otherwise it
                    // falls back to getParentParentID(). For example, an element with
                    // "parent_id":"" takes the fallback, just like one lacking the key.
                    if (jsonObject.has("parent_id") && !jsonObject.getString("parent_id").equals("")) {
                        globalMethods.showFragment(globalMethods.getFragmentForElement(jsonObject), jsonObject.getString("parent_id"));
                    } else {
                        globalMethods.showFragment(globalMethods.getFragmentForElement(jsonObject), globalMethods.getParentParentID());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
