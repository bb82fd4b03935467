/*
 * Binds a growing JSON array of grid items to RecyclerView cells. Each cell gets its title and
 * subtitle styled by app-wide and per-item CSS and shows a thumbnail, a picture or a font icon.
 * Cells that offer a download get a listener that stores the cell and this adapter in the shared
 * view model, checks the storage permission and calls download. download starts the transfer,
 * tracks the holder, and registers the completion receiver when no holder was tracked yet. The
 * receiver matches finished downloads to tracked holders by downloadId, records successful ones
 * and rebinds their cells. Once no tracked item is downloading any more, it clears the tracked
 * list and unregisters itself.
 */
package com.drarorio.android.lbd;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter of the staggered grid, used by FragmentStaggeredGrid and by the "collection" rows of
 * ListAdapter. A cell is bound like a ListAdapter row; the tap is routed by StaggeredGridHolder,
 * except for cells without nextviewtype that carry a download.
 */
class StaggeredGridAdapter extends RecyclerView.Adapter<StaggeredGridHolder> {

    /**
     * Shared with MainActivity's screens; the main activity instance must exist when the adapter
     * is constructed.
     */
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    /**
     * Passed to setCSS whenever a view is styled.
     */
    private Context context;
    /**
     * Grid positions are indexes into this array; within this class it is only ever appended to.
     */
    private JSONArray jsonGridItemArray = new JSONArray();
    /**
     * Holders whose download was started through download(). The completion receiver matches them
     * by downloadId.
     */
    private List<StaggeredGridHolder> downloadViewHolders = new ArrayList<>();
    /**
     * Registered on the main activity while downloads started from this grid run.
     */
    private final BroadcastReceiver downloadReceiver;

    StaggeredGridAdapter(Context context) {
        this.context = context;

        // Created once here but registered only by download(), so a new adapter listens for
        // nothing until a download starts.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is used when the broadcast carries no download id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                for (StaggeredGridHolder downloadViewHolder : downloadViewHolders) {
                    // Holders of other downloads are skipped, and so are holders whose item the id
                    // check no longer reports as downloading.
                    if (downloadViewHolder.downloadId == downloadId && globalMethods.isFileDownloading(downloadViewHolder.jsonObject.optString("id"))) {
                        // The status has to be read from DownloadManager because the completion
                        // broadcast by itself does not say whether the transfer succeeded.
                        Cursor cursor = globalViewModel.getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
                        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            // On success, the item is added to the downloads list before its
                            // downloading mark is removed. A download that did not succeed keeps
                            // its mark, so the receiver stays registered.
                            globalMethods.addObjectToDownloadList(downloadViewHolder.jsonObject);
                            globalMethods.removeDownloadingIDsFromHashMap(downloadViewHolder.jsonObject.optString("id"));
                            // Binding the cell again shows it as downloaded.
                            notifyItemChanged(downloadViewHolder.position);
                        }
                        // Closed whether or not a row was found.
                        cursor.close();
                    }
                }
                // Once none of its downloads runs any more, the receiver is unregistered.
                for (StaggeredGridHolder downloadViewHolder : downloadViewHolders) {
                    // While any tracked item is still downloading, the tracked list and the
                    // registration are kept as they are.
                    if (globalMethods.isFileDownloading(downloadViewHolder.jsonObject.optString("id"))) {
                        return;
                    }
                }
                // Clearing the list here keeps it in step with registration, because download()
                // registers again when it finds the list empty.
                downloadViewHolders.clear();
                MainActivity.getMainActivityInstance().unregisterReceiver(this);
            }
        };
    }

    void addItem(JSONObject jsonObject) {
        // Every add rebinds all cells through notifyDataSetChanged.
        jsonGridItemArray.put(jsonObject);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StaggeredGridHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every cell uses the same layout; viewType is not read.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.staggered_grid_item, parent, false);
        return new StaggeredGridHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return jsonGridItemArray.length();
    }

    @Override
    public void onBindViewHolder(@NonNull StaggeredGridHolder holder, int position) {
        try {
            JSONObject jsonObject = jsonGridItemArray.getJSONObject(position);
            // A cell is reused for other items, so everything is set on every bind.
            holder.jsonObject = jsonObject;
            // Kept for the download receiver, which rebinds the cell by this position.
            holder.position = position;
            // The holder's own routing is the default tap target; the download branches below may
            // replace it.
            holder.itemView.setOnClickListener(holder);

            // css strings for subtitle, title and colorize, taken in the same order as ListAdapter
            String[] cssString = globalMethods.getCSSString("subtitle", jsonObject.optString("css"));
            String subtitleCssString = cssString[0];
            cssString = globalMethods.getCSSString("title", cssString[1]);
            String titleCssString = cssString[0];
            cssString = globalMethods.getCSSString("colorize", cssString[1]);
            String colorizeCssString = cssString[0];

            holder.title.setText(Html.fromHtml(jsonObject.optString("name"), Html.FROM_HTML_MODE_LEGACY));
            // The app-wide h1 style is applied first and the item's title css after it, so the
            // item's settings are set last. The subtitle follows the same order with the body
            // style.
            if (globalViewModel.getCssH1StyleString() != null) {
                globalMethods.setCSS(globalViewModel.getCssH1StyleString(), holder.title, context);
            }
            if (!titleCssString.equals("")) {
                globalMethods.setCSS(titleCssString, holder.title, context);
            }

            holder.subtitle.setText(Html.fromHtml(jsonObject.optString("subtitle"), Html.FROM_HTML_MODE_LEGACY));
            if (globalViewModel.getCssBodyStyleString() != null) {
                globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), holder.subtitle, context);
            }
            if (!subtitleCssString.equals("")) {
                globalMethods.setCSS(subtitleCssString, holder.subtitle, context);
            }

            // Colorize css styles the cell's background view, not its text.
            if (!colorizeCssString.equals("")) {
                globalMethods.setCSS(colorizeCssString, holder.backgroundColor, context);
            }

            // Same priority as ListAdapter: thumb, then picture when no icon is given, then icon.
            holder.icon.setText("");
            if (!jsonObject.optString("thumb").equals("")) {
                globalViewModel.getImageLoader().displayImage(jsonObject.optString("thumb"), holder.image, globalViewModel.getDisplayImageOptions());
            }
            else if (!jsonObject.optString("picture").equals("") && jsonObject.optString("icon").equals("")) {
                globalViewModel.getImageLoader().displayImage(jsonObject.optString("picture"), holder.image, globalViewModel.getDisplayImageOptions());
            }
            else {
                // Cleared so that a reused cell does not keep the image of its previous item.
                holder.image.setImageDrawable(null);
                if (!jsonObject.optString("icon").equals("")) {
                    String fontToLoad = "fonts/themify.ttf";
                    String prefix = "";
                    // The prefix chooses the font, and only themify names get "ti_" in front. For
                    // example, "fa-star" looks up the string resource "fa_star", while "home"
                    // looks up "ti_home".
                    if (jsonObject.optString("icon").startsWith("fa-")) {
                        fontToLoad = "fonts/fontawesome-webfont.ttf";
                    }
                    else if (jsonObject.optString("icon").startsWith("et-")) {
                        fontToLoad = "fonts/entypo.ttf";
                    }
                    else if (jsonObject.optString("icon").startsWith("gi-")) {
                        fontToLoad = "fonts/glyphicons-halflings-regular.ttf";
                    }
                    else {
                        prefix = "ti_";
                    }
                    holder.icon.setTypeface(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), fontToLoad));
                    // getIdentifier returns 0 when no string resource has that name.
                    int resourceId = MainActivity.getMainActivityInstance().getResources().getIdentifier(prefix + jsonObject.optString("icon").replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
                    if (resourceId == 0) // requested icon is not available, show ti_themify_logo
                        resourceId = R.string.ti_themify_logo;
                    holder.icon.setText(resourceId);

                    // The icon gets the same h1 and title css as the title text.
                    if (globalViewModel.getCssH1StyleString() != null) {
                        globalMethods.setCSS(globalViewModel.getCssH1StyleString(), holder.icon, context);
                    }
                    if (!titleCssString.equals("")) {
                        globalMethods.setCSS(titleCssString, holder.icon, context);
                    }
                }
            }

            // A cell without nextviewtype that carries a download works like ListAdapter's media
            // row: downloaded, it opens the file; downloading, it shows the progress; otherwise a
            // tap starts the download.
            holder.rightIcon.setVisibility(View.GONE);
            // Both indicators are hidden first so a reused cell does not show the state of its
            // previous item.
            holder.progressBarDownload.setVisibility(View.GONE);
            if (jsonObject.optString("nextviewtype").equals("") && !jsonObject.optString("download").equals("")) {
                if (globalMethods.isFileAlreadyThere(jsonObject.optString("id"))) {
                    holder.rightIcon.setText(R.string.ti_eye);
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    // A ListAdapter holder that carries only the item is built so that
                    // ListAdapter's open-file listener can be used for this cell.
                    ListAdapter.ViewHolder openViewHolder = new ListAdapter.ViewHolder();
                    openViewHolder.jsonObject = jsonObject;
                    holder.itemView.setOnClickListener(new ListAdapter.OpenFileOnClickListener(openViewHolder));
                }
                else if (globalMethods.isFileDownloading(jsonObject.optString("id"))) {
                    // While the download runs, the holder's own listener stays in place.
                    holder.progressBarDownload.setVisibility(View.VISIBLE);
                }
                else {
                    holder.rightIcon.setText(R.string.ti_download);
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    // This listener checks the connection and the permission before anything
                    // starts.
                    holder.itemView.setOnClickListener(new DownloadFileOnClickListener(holder));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on a tap when the permission is granted, and by MainActivity after it was granted.
     */
    void download(StaggeredGridHolder downloadViewHolder) {
        // The returned id is what the receiver compares with the broadcast's EXTRA_DOWNLOAD_ID.
        downloadViewHolder.downloadId = globalMethods.download(downloadViewHolder.jsonObject);
        // Registration happens only for the first tracked holder, so the receiver is registered
        // once however many downloads run.
        if (downloadViewHolders.isEmpty())
            MainActivity.getMainActivityInstance().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadViewHolders.add(downloadViewHolder);
        // Taps during the download go back to the holder's own routing instead of starting a
        // second transfer.
        downloadViewHolder.itemView.setOnClickListener(downloadViewHolder);
        downloadViewHolder.rightIcon.setVisibility(View.GONE);
        downloadViewHolder.progressBarDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Set on a cell at bind time while its file is neither downloaded nor downloading.
     */
    private class DownloadFileOnClickListener implements View.OnClickListener {
        StaggeredGridHolder downloadViewHolder;

        DownloadFileOnClickListener(StaggeredGridHolder downloadViewHolder) {
            this.downloadViewHolder = downloadViewHolder;
        }

        @Override
        public void onClick(View v) {
            // Without an internet connection the tap does nothing.
            if (globalMethods.isConnectedToInternet()) {
                // Stored before the permission check, so MainActivity can resume the download
                // when the permission request returns.
                globalViewModel.setDownloadCollectionViewHolder(downloadViewHolder);
                globalViewModel.setCurrentStaggeredGridAdapter(StaggeredGridAdapter.this);

                if (MainActivity.getMainActivityInstance().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    download(downloadViewHolder);
                }
                else {
                    Log.v("DOWNLOAD", "Permission is revoked");
                    // MainActivity picks up the holder and adapter stored above when this request
                    // is answered.
                    ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
    }
}
