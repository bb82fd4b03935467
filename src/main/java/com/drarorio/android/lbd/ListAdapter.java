/*
 * Renders each JSON list item as a row and handles its favourite and file-download actions.
 * getView picks a layout from "tableview_style", fills a ViewHolder, and applies global and
 * per-item CSS, sizes and icons. A "collection" row instead loads a horizontal grid from the
 * item's "interface" URL. Media rows show one of three states: downloaded (open), downloading
 * (cancel) or not yet downloaded. download() adds a holder to downloadViewHolders and registers
 * downloadReceiver. When a download completes, the receiver records the finished file and either
 * updates the row in place or reattaches the current fragment.
 */
package com.drarorio.android.lbd;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ListAdapter extends BaseAdapter
{

    /**
     * Obtained from the main activity's ViewModelProvider, so every adapter shares one
     * GlobalViewModel and its download map, favourite lists and CSS strings.
     */
    private GlobalViewModel         globalViewModel    = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods           globalMethods      = new GlobalMethods();
    private Context                 context;
    private LayoutInflater          layoutInflater;
    /**
     * Rows in the order they were added; a row's position in getView is its index here.
     */
    private JSONArray               jsonListItemArray  = new JSONArray();
    /**
     * Holds the most recently created open-file listener; each assignment replaces it, and the
     * listener is also set on the views it is meant for.
     */
    private OpenFileOnClickListener openFileOnClickListener;
    /**
     * Holders whose downloads were started through download(); the list is non-empty exactly while
     * downloadReceiver is registered by this adapter.
     */
    private List<ViewHolder> downloadViewHolders = new ArrayList<>();
    /**
     * Registered on the main activity while downloads started from this list run.
     */
    private final BroadcastReceiver downloadReceiver;

    ListAdapter(Context context)
    {
        this.context = context;

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The query has no filter, so the cursor covers every download the DownloadManager
                // knows of, not only this list's.
                DownloadManager.Query query = new DownloadManager.Query();
                Cursor cursor = globalViewModel.getDownloadManager().query(query);
                if (cursor.moveToFirst()) {
                    do {
                        for (ViewHolder downloadViewHolder : downloadViewHolders) {
                            // A holder counts as finished only if the row's id matches its
                            // downloadId, the status is successful, and the item is still marked
                            // as downloading; the last check stops a second broadcast from
                            // recording the same file twice.
                            if (downloadViewHolder.downloadId == cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)) && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL && globalMethods.isFileDownloading(downloadViewHolder.jsonObject.optString("id"))) {
                                // Moves the item from the downloading map to the downloaded list
                                // before the row is redrawn, so the redraw sees the file as
                                // present.
                                globalMethods.addObjectToDownloadList(downloadViewHolder.jsonObject);
                                globalMethods.removeDownloadingIDsFromHashMap(downloadViewHolder.jsonObject.optString("id"));

                                // Reload relevant fragment to show updated download viewHolder appearance
                                if (globalViewModel.getDownloadViewReloaded()) {
                                    MainActivity.getMainActivityInstance().getSupportFragmentManager()
                                            .beginTransaction()
                                            .detach(globalViewModel.getCurrentFragment())
                                            .attach(globalViewModel.getCurrentFragment())
                                            .commit();
                                }
                                else {
                                    // In-place update: the row switches to the open-file state,
                                    // like the already-downloaded branch in getView.
                                    downloadViewHolder.rightIcon.setText(R.string.ti_eye);
                                    openFileOnClickListener = new OpenFileOnClickListener(downloadViewHolder);
                                    downloadViewHolder.rightIcon.setOnClickListener(openFileOnClickListener);
                                    downloadViewHolder.convertView.setOnClickListener(openFileOnClickListener);
                                    downloadViewHolder.progressBarDownload.setVisibility(View.GONE);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                // Closed after the scan; the early return below comes after this, so the cursor is
                // released on every path.
                cursor.close();
                // Once none of its downloads runs any more, the receiver is unregistered.
                for (ViewHolder downloadViewHolder : downloadViewHolders) {
                    if (globalMethods.isFileDownloading(downloadViewHolder.jsonObject.optString("id"))) {
                        return;
                    }
                }
                downloadViewHolders.clear();
                MainActivity.getMainActivityInstance().unregisterReceiver(this);
            }
        };

        // Marks that a fresh adapter exists, which makes the receiver reload the fragment instead
        // of editing old holders.
        globalViewModel.setDownloadViewReloaded(true);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends a row and asks the attached list to redraw.
     */
    void addItem(JSONObject jsonObject)
    {
        jsonListItemArray.put(jsonObject);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return jsonListItemArray.length();
    }

    /**
     * Returns null when the index is out of range, because org.json reports that with a
     * JSONException.
     */
    @Override
    public Object getItem(int i)
    {
        try {
            return jsonListItemArray.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The position itself serves as the id, so ids change whenever rows are removed.
     */
    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // reuse views
        final JSONObject jsonObject;

        try {
            jsonObject = jsonListItemArray.getJSONObject(position);
            final ViewHolder viewHolder;
            // Only a "media" row with a recycled view keeps it; every other row, and any row
            // without a view, is inflated anew.
            if (convertView == null || !jsonObject.optString("tableview_style").equals("media")) {
                // A row with no style uses the standard layout when "subline" is empty and the
                // news layout when it is set; for example {"subline":"Monday"} with no style gets
                // list_item_news.
                if (jsonObject.optString("tableview_style").equals("standard")
                        || jsonObject.optString("tableview_style").equals("teaser")
                        || jsonObject.optString("tableview_style").equals("option")
                        || jsonObject.optString("tableview_style").equals("") && jsonObject.optString("subline").equals("")
                        || jsonObject.optString("tableview_style").equals("media")) {
                    convertView = layoutInflater.inflate(R.layout.list_item_standard, parent, false);
                }
                else if (jsonObject.optString("tableview_style").equals("news") || jsonObject.optString("tableview_style").equals("") && !jsonObject.optString("subline").equals("")) {
                    convertView = layoutInflater.inflate(R.layout.list_item_news, parent, false);
                }
                else if (jsonObject.optString("tableview_style").equals("circle")) {
                    convertView = layoutInflater.inflate(R.layout.list_item_circle, parent, false);
                }
                else if (jsonObject.optString("tableview_style").equals("picture")) {
                    convertView = layoutInflater.inflate(R.layout.list_item_picture, parent, false);
                }
                else if (jsonObject.optString("tableview_style").equals("center_small")) {
                    convertView = layoutInflater.inflate(R.layout.list_item_note, parent, false);
                }
                else if (jsonObject.optString("tableview_style").equals("segment")) {
                    convertView = layoutInflater.inflate(R.layout.list_item_segment, parent, false);
                }
                else if (jsonObject.optString("tableview_style").equals("collection")) {
                    convertView = layoutInflater.inflate(R.layout.fragment_staggered_grid, parent, false);
                }
                else { // an unknown style gets the standard layout
                    convertView = layoutInflater.inflate(R.layout.list_item_standard, parent, false);
                }
                // Every branch above assigns convertView, so the assert only restates that the
                // inflate succeeded.
                assert convertView != null;
                viewHolder = new ViewHolder();
                // Layouts lack some of these ids, so the matching fields stay null; later code
                // only touches a field for styles whose layout has that view.
                viewHolder.color           = convertView.findViewById(R.id.listColor);
                viewHolder.image           = convertView.findViewById(R.id.listImage);
                viewHolder.backgroundColor = convertView.findViewById(R.id.listBackgroundColor);
                viewHolder.icon            = convertView.findViewById(R.id.listIcon);
                viewHolder.date            = convertView.findViewById(R.id.listDate);
                viewHolder.title           = convertView.findViewById(R.id.listTitle);
                viewHolder.subtitle        = convertView.findViewById(R.id.listSubtitle);
                viewHolder.checkbox        = convertView.findViewById(R.id.checkbox);
                viewHolder.rightIcon = convertView.findViewById(R.id.rightArrow);
                viewHolder.progressBarDownload = convertView.findViewById(R.id.progressBarDownload);
                viewHolder.recyclerView    = convertView.findViewById(R.id.recycler_view);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Updated on each bind, so listeners made from this holder act on the current item
            // even when the view is reused.
            viewHolder.convertView = convertView;
            viewHolder.jsonObject  = jsonObject;

            // css string for subtitle
            String htmlCss = viewHolder.jsonObject.optString("css");
            // Each lookup returns the style for one key in slot 0 and the remaining css in slot 1,
            // which feeds the next lookup; colorize is read last and its remainder is unused.
            String[] cssString = globalMethods.getCSSString("subtitle", htmlCss);
            String subtitleCssString = cssString[0];
            String finalHtmlCss = cssString[1];

            // css string for title
            cssString = globalMethods.getCSSString("title", finalHtmlCss);
            String titleCssString = cssString[0];
            finalHtmlCss = cssString[1];

            // css string for colorize
            cssString = globalMethods.getCSSString("colorize", finalHtmlCss);
            String colorizeCssString = cssString[0];

            // Row height is "tableview_height" times 2.5, cut to an int, so "40" gives a height of
            // 100; favourite items keep their layout height.
            if (!viewHolder.jsonObject.optString("tableview_height").equals("") && !viewHolder.jsonObject.optString("type").equals("favourite")) {
                viewHolder.convertView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) (Float.parseFloat(viewHolder.jsonObject.optString("tableview_height")) * 5f / 2f)
                ));
            }

            RelativeLayout rl;

            // A colour code widens the colour container to the width of its second child and
            // paints the colour view with the parsed colour.
            if (!viewHolder.jsonObject.optString("colorcode").equals("")) {
                rl = viewHolder.convertView.findViewById(R.id.listColorImage);
                rl.getLayoutParams().width = rl.getChildAt(1).getLayoutParams().width;
                viewHolder.color.setBackgroundColor(Color.parseColor(viewHolder.jsonObject.optString("colorcode")));
            }

            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(Html.fromHtml(viewHolder.jsonObject.optString("name"), Html.FROM_HTML_MODE_LEGACY));
            // The global h1 style applies to every style except "option", which gets the body
            // style instead; "center_small" and "segment" then also get the body style on top of
            // h1, and a per-item title style is applied last.
            if (globalViewModel.getCssH1StyleString() != null && !jsonObject.optString("tableview_style").equals("option")) {
                globalMethods.setCSS(globalViewModel.getCssH1StyleString(), viewHolder.title, context);
            } else if (globalViewModel.getCssBodyStyleString() != null && jsonObject.optString("tableview_style").equals("option")) {
                globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), viewHolder.title, context);
            }
            if (globalViewModel.getCssBodyStyleString() != null && jsonObject.optString("tableview_style").equals("center_small")) {
                globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), viewHolder.title, context);
            }
            if (globalViewModel.getCssBodyStyleString() != null && jsonObject.optString("tableview_style").equals("segment")) {
                globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), viewHolder.title, context);
            }
            if (!titleCssString.equals("")) {
                globalMethods.setCSS(titleCssString, viewHolder.title, context);
            }

            // Every style except "collection" is filled from the item's fields; a collection row
            // only hosts a grid loaded over the network.
            if (!viewHolder.jsonObject.optString("tableview_style").equals("collection")) {

                if (!viewHolder.jsonObject.optString("thumb").equals("") || !viewHolder.jsonObject.optString("icon").equals("") || !viewHolder.jsonObject.optString("picture").equals("")) {

                    rl = viewHolder.convertView.findViewById(R.id.listColorImage);

                    // For these styles the image container is square: its height comes from
                    // "tableview_height" when set, and its width is then copied from that height.
                    if (viewHolder.jsonObject.optString("tableview_style").equals("standard")
                            || viewHolder.jsonObject.optString("tableview_style").equals("teaser")
                            || viewHolder.jsonObject.optString("tableview_style").equals("option")
                            || viewHolder.jsonObject.optString("tableview_style").equals("news")
                            || viewHolder.jsonObject.optString("tableview_style").equals("media")
                            || viewHolder.jsonObject.optString("tableview_style").equals("")) {
                        if (!viewHolder.jsonObject.optString("tableview_height").equals("") && !viewHolder.jsonObject.optString("type").equals("favourite")) {
                            // Cut to whole pixels, so "41" gives 102 and "40.5" gives 101.
                            rl.getLayoutParams().height = (int) (Float.parseFloat(viewHolder.jsonObject.optString("tableview_height")) * 5f / 2f);
                        }
                        rl.getLayoutParams().width = rl.getLayoutParams().height;
                    }

                    // The image view gets the same 2.5 times scaled height as the row, again
                    // skipped for favourites.
                    if (!viewHolder.jsonObject.optString("tableview_height").equals("") && !viewHolder.jsonObject.optString("type").equals("favourite")) {
                        viewHolder.image.getLayoutParams().height = ((int) (Float.parseFloat(viewHolder.jsonObject.optString("tableview_height")) * 5f / 2f));
                    }

                    // Image priority: "thumb" first, then "picture" only when no "icon" is set,
                    // otherwise the icon font; an item with both picture and icon shows the icon.
                    if (!viewHolder.jsonObject.optString("thumb").equals("")) {
                        globalViewModel.getImageLoader().displayImage(viewHolder.jsonObject.optString("thumb"), viewHolder.image, globalViewModel.getDisplayImageOptions());
                    }
                    else if (!viewHolder.jsonObject.optString("picture").equals("") && viewHolder.jsonObject.optString("icon").equals("")) {
                        globalViewModel.getImageLoader().displayImage(viewHolder.jsonObject.optString("picture"), viewHolder.image, globalViewModel.getDisplayImageOptions());
                    }
                    else if (!viewHolder.jsonObject.optString("icon").equals("")) {
                        String fontToLoad;
                        Typeface typeface;
                        String prefix;

                        // The icon prefix chooses the font; any name not starting with "fa-",
                        // "et-" or "gi-" goes to themify and gets the "ti_" prefix.
                        if (viewHolder.jsonObject.optString("icon").startsWith("fa-")) {
                            fontToLoad = "fonts/fontawesome-webfont.ttf";
                            prefix = "";
                            typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), fontToLoad);
                        }
                        else if (viewHolder.jsonObject.optString("icon").startsWith("et-")) {
                            fontToLoad = "fonts/entypo.ttf";
                            prefix = "";
                            typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), fontToLoad);
                        }
                        else if (!viewHolder.jsonObject.optString("icon").startsWith("gi-")) {
                            fontToLoad = "fonts/themify.ttf";
                            prefix = "ti_";
                            typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), fontToLoad);
                        }
                        else {
                            fontToLoad = "fonts/glyphicons-halflings-regular.ttf";
                            prefix = "";
                            typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), fontToLoad);
                        }

                        viewHolder.icon.setTypeface(typeface);
                        // The string resource name is the prefix plus the icon name with dashes
                        // turned to underscores, so "fa-home" looks up "fa_home" and "home" looks
                        // up "ti_home"; getIdentifier returns 0 when no such resource exists.
                        int resourceId = MainActivity.getMainActivityInstance().getResources().getIdentifier(prefix + viewHolder.jsonObject.optString("icon").replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
                        if (resourceId == 0) // requested icon is not available, show ti_themify_logo
                            resourceId = R.string.ti_themify_logo;
                        viewHolder.icon.setText(resourceId);

                        // no start margin for the text next to an icon
                        rl = viewHolder.convertView.findViewById(R.id.listText);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                        layoutParams.setMarginStart(0);
                        rl.setLayoutParams(layoutParams);

                        // The icon glyph takes the same h1 and per-item title styles as the title,
                        // so both match in size and colour.
                        if (globalViewModel.getCssH1StyleString() != null && !jsonObject.optString("tableview_style").equals("option")) {
                            globalMethods.setCSS(globalViewModel.getCssH1StyleString(), viewHolder.icon, context);
                        }
                        if (!titleCssString.equals("")) {
                            globalMethods.setCSS(titleCssString, viewHolder.icon, context);
                        }
                    }
                }

                // Favourite detail rows delete on long press and, on a normal click, pass their
                // position to the shared list-click handler.
                if (viewHolder.jsonObject.optString("type").equals("favouriteDetail")) {
                    viewHolder.position = position;
                    viewHolder.convertView.setOnLongClickListener(new DeleteFavouriteOnClickListener(viewHolder));
                    viewHolder.convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            globalMethods.onListItemClickGlobal(position);
                        }
                    });
                }

                // Rows that lead nowhere ("nextviewtype" empty) are either media rows with
                // download controls or plain rows with the right arrow hidden.
                if (viewHolder.jsonObject.optString("nextviewtype").equals("")) {
                    if (viewHolder.jsonObject.optString("tableview_style").equals("media")) {
                        // Checks the file on disk first, then the downloading map, so a finished
                        // file always shows the open state even while still listed as downloading.
                        if (globalMethods.isFileAlreadyThere(viewHolder.jsonObject.optString("id"))) {
                            viewHolder.rightIcon.setText(R.string.ti_eye);
                            viewHolder.progressBarDownload.setVisibility(View.GONE);
                            openFileOnClickListener = new OpenFileOnClickListener(viewHolder);
                            viewHolder.rightIcon.setOnClickListener(openFileOnClickListener);
                            viewHolder.convertView.setOnClickListener(openFileOnClickListener);
                            // Only downloaded media shown in the favourite list can be deleted by
                            // a long press; the position is stored so the delete listener can
                            // remove that entry.
                            if (viewHolder.jsonObject.optString("type").equals("favourite")) {
                                viewHolder.position = position;
                                viewHolder.convertView.setOnLongClickListener(new DeleteFileOnClickListener(viewHolder));
                            }
                        }
                        else if (globalMethods.isFileDownloading(viewHolder.jsonObject.optString("id"))) {
                            // A running download shows the cancel icon; the row body gets no
                            // listener here, so tapping it keeps whatever listener the view had
                            // before.
                            viewHolder.rightIcon.setText(R.string.ti_na);
                            viewHolder.rightIcon.setOnClickListener(new DownloadCancelOnClickListener(viewHolder));
                            viewHolder.progressBarDownload.setVisibility(View.VISIBLE);
                        }
                        else {
                            viewHolder.rightIcon.setText(R.string.ti_download);
                            viewHolder.rightIcon.setOnClickListener(new DownloadFileOnClickListener(viewHolder));
                            // Tapping the body of an undownloaded media row only shows the
                            // download-first notice; the right icon starts the download.
                            viewHolder.convertView.setOnClickListener(new AlertDialogOnClickListener(viewHolder));
                            viewHolder.progressBarDownload.setVisibility(View.GONE);
                        }
                    }
                    else {
                        viewHolder.convertView.findViewById(R.id.rightArrow).setVisibility(View.GONE);
                    }
                }

                // The date appears only for news rows or rows with no style, which are the ones
                // inflated with the news layout when "subline" is set.
                if (!viewHolder.jsonObject.optString("subline").equals("") && (jsonObject.optString("tableview_style").equals("news") || jsonObject.optString("tableview_style").equals(""))) {
                    viewHolder.date.setText(viewHolder.jsonObject.optString("subline"));
                }

                if (!viewHolder.jsonObject.optString("subtitle").equals("")) {
                    if (viewHolder.jsonObject.optString("tableview_style").equals("circle")
                            || viewHolder.jsonObject.optString("tableview_style").equals("picture")
                            || viewHolder.jsonObject.optString("tableview_style").equals("standard")
                            || viewHolder.jsonObject.optString("tableview_style").equals("teaser")
                            || viewHolder.jsonObject.optString("tableview_style").equals("") && viewHolder.jsonObject.optString("subline").equals("")) {
                        // Heights are raw pixels: 55 for the compact styles, 100 with two lines
                        // for media, 40 for options; other styles keep their layout height.
                        viewHolder.subtitle.getLayoutParams().height = 55;
                    } else if (viewHolder.jsonObject.optString("tableview_style").equals("media")) {
                        viewHolder.subtitle.getLayoutParams().height = 100;
                        viewHolder.subtitle.setLines(2);
                    } else if (viewHolder.jsonObject.optString("tableview_style").equals("option")) {
                        viewHolder.subtitle.getLayoutParams().height = 40;
                    }

                    viewHolder.subtitle.setText(Html.fromHtml(viewHolder.jsonObject.optString("subtitle"), Html.FROM_HTML_MODE_LEGACY));
                    // Global body style first, then the per-item subtitle style, matching the
                    // title's order.
                    if (globalViewModel.getCssBodyStyleString() != null) {
                        globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), viewHolder.subtitle, context);
                    }
                    if (!subtitleCssString.equals("")) {
                        globalMethods.setCSS(subtitleCssString, viewHolder.subtitle, context);
                    }
                }

                // set checkmark in checkbox list if value = value_selected
                if (jsonObject.optString("form_type").equals("checkbox")) {
                    // Hidden first so a reused view does not keep an earlier check mark; it shows
                    // only when "value" equals "value_selected", which also holds when both are
                    // missing, as optString then returns "" for each.
                    viewHolder.checkbox.setVisibility(View.GONE);
                    Log.i("_checkbox jsonObject", "getView: " + jsonObject);
                    if (jsonObject.optString("value").equals(jsonObject.optString("value_selected"))) {
                        viewHolder.checkbox.setVisibility(View.VISIBLE);
                    }
                }

                if (!colorizeCssString.equals("")) {
                    // if "tableview_height" is set, update elements height
                    if (!viewHolder.jsonObject.optString("tableview_height").equals("")) {
                        // Integer maths here, so "41" gives 205 / 2 = 102, the same as the float
                        // path for whole numbers.
                        viewHolder.backgroundColor.getLayoutParams().height = Integer.parseInt(viewHolder.jsonObject.optString("tableview_height")) * 5 / 2;
                    }
                    globalMethods.setCSS(colorizeCssString, viewHolder.backgroundColor, context);
                }
            }
            else {
                // One horizontal row of cells; gap handling is turned off so cells are not moved
                // to fill gaps.
                StaggeredGridLayoutManager staggeredGridLayout = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                staggeredGridLayout.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                viewHolder.recyclerView.setLayoutManager(staggeredGridLayout);

                // Copies the recycler's own width and height into new params that add an 85 pixel
                // top margin.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        viewHolder.recyclerView.getLayoutParams().width,
                        viewHolder.recyclerView.getLayoutParams().height);
                rlp.topMargin = 85;
                viewHolder.recyclerView.setLayoutParams(rlp);

                AsyncHttpClient client = new AsyncHttpClient();
                // A new request is sent each time this row is bound, and the grid adapter is only
                // attached once the response arrives.
                client.get(viewHolder.jsonObject.optString("interface"), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        StaggeredGridAdapter staggeredGridAdapter = new StaggeredGridAdapter(context);
                        // add items to the staggered grid adapter, skipping those hidden in the app
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // Items whose "showInApp" is exactly "No" are skipped; a missing
                                // key reads as "" and is kept.
                                if (!response.getJSONObject(i).optString("showInApp").equals("No")) {
                                    staggeredGridAdapter.addItem(response.getJSONObject(i));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // set staggered grid adapter
                        viewHolder.recyclerView.setAdapter(staggeredGridAdapter);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        // On failure the grid stays without an adapter and only a log line records
                        // the status and message.
                        Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If parsing the row failed, the view is returned as it stood when the exception was
        // thrown.
        return convertView;
    }

    /**
     * Long-press handler for favourite rows, confirming before removing the entry at the holder's
     * stored position.
     */
    public class DeleteFavouriteOnClickListener implements View.OnLongClickListener
    {
        ViewHolder fHolder;

        DeleteFavouriteOnClickListener(ViewHolder fHolder)
        {
            this.fHolder = fHolder;
        }

        @Override
        public boolean onLongClick(View v)
        {
            // Index 1 is the confirming choice; the dialog compares the chosen item's text rather
            // than its index.
            final CharSequence[] items = {"Abbrechen", "OK"};

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\"" + fHolder.jsonObject.optString("name") + "\" aus den Favoriten löschen?");
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    if (items[item].equals("OK")) {
                        // Removes the entry from the shared favourite list and the row from the
                        // current fragment, which must be a FragmentList for the cast to succeed.
                        globalMethods.removeObjectFromFavouriteList(fHolder.position);
                        FragmentList fragment = (FragmentList) globalViewModel.getCurrentFragment();
                        fragment.removeItem(fHolder.position);

                        JSONObject defaultFavJsonObject;
                        // When the last favourite is gone a placeholder row is added so the list
                        // is not empty.
                        if (globalViewModel.getArrayOfFavouriteObjects().length() == 0) {
                            defaultFavJsonObject = new JSONObject();
                            try {
                                defaultFavJsonObject.put("name", "Keine Favoriten vorhanden");
                                defaultFavJsonObject.put("subtitle", "Sie haben noch keinen Inhalt als Favorit markiert.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            fragment.addItem(defaultFavJsonObject);
                        }

                        // Detaching and reattaching the current fragment rebuilds its view, which
                        // also constructs a new ListAdapter.
                        MainActivity.getMainActivityInstance().getSupportFragmentManager()
                                .beginTransaction()
                                .detach(globalViewModel.getCurrentFragment())
                                .attach(globalViewModel.getCurrentFragment())
                                .commit();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    }

    /**
     * Long-press handler for downloaded media in the favourite list, removing both the list entry
     * and the file.
     */
    public class DeleteFileOnClickListener implements View.OnLongClickListener
    {
        ViewHolder fHolder;

        DeleteFileOnClickListener(ViewHolder fHolder)
        {
            this.fHolder = fHolder;
        }

        @Override
        public boolean onLongClick(View v)
        {
            final CharSequence[] items = {"Abbrechen", "OK"};

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\"" + fHolder.jsonObject.optString("name") + "\" löschen?");
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    if (items[item].equals("OK")) {
                        globalMethods.removeObjectFromDownloadList(fHolder.position);

                        // The file lives in the app's external Downloads directory under the
                        // item's "download_name"; if deleting fails, only a message is printed and
                        // the entry is still removed.
                        File file = new File (String.valueOf(MainActivity.getMainActivityInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), fHolder.jsonObject.optString("download_name"));
                        if (!file.delete()) {
                            System.out.println("File not deleted.");
                        }

                        FragmentList fragment = (FragmentList) globalViewModel.getCurrentFragment();
                        fragment.removeItem(fHolder.position);

                        JSONObject defaultDownloadJsonObject;
                        // As for favourites, a placeholder row is shown once no downloaded media
                        // remain.
                        if (globalViewModel.getArrayOfDownloadedObjects().length() == 0) {
                            defaultDownloadJsonObject = new JSONObject();
                            try {
                                defaultDownloadJsonObject.put("name", "Keine Downloads vorhanden");
                                defaultDownloadJsonObject.put("subtitle", "Sie haben noch kein Medium heruntergeladen.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            fragment.addItem(defaultDownloadJsonObject);
                        }

                        MainActivity.getMainActivityInstance().getSupportFragmentManager()
                                .beginTransaction()
                                .detach(globalViewModel.getCurrentFragment())
                                .attach(globalViewModel.getCurrentFragment())
                                .commit();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    }

    /**
     * Shown for media rows not yet on disk; the dialog cannot be dismissed by back or outside
     * taps, only by its OK button.
     */
    public class AlertDialogOnClickListener implements View.OnClickListener
    {
        ViewHolder fHolder;

        AlertDialogOnClickListener(ViewHolder fHolder)
        {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Hinweis");
            builder.setMessage("Bitte erst herunterladen");
            builder.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Cancels a running download for the holder's item using the id stored in the shared
     * downloading map.
     */
    public class DownloadCancelOnClickListener implements View.OnClickListener
    {
        ViewHolder fHolder;

        DownloadCancelOnClickListener(ViewHolder fHolder)
        {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view)
        {
            // requireNonNull throws if the item has no entry in the map, so this listener must
            // only be attached while the item is downloading.
            fHolder.downloadId = Objects.requireNonNull(globalViewModel.getHashMapOfDownloadingIDs().get(fHolder.jsonObject.optString("id"))).longValue();
            // An id of -1 leaves the row unchanged; any other id is removed from the map and from
            // the DownloadManager, and the row returns to the download state.
            if (fHolder.downloadId != -1) {
                globalMethods.removeDownloadingIDsFromHashMap(fHolder.jsonObject.optString("id"));
                globalViewModel.getDownloadManager().remove(fHolder.downloadId);
                fHolder.progressBarDownload.setVisibility(View.GONE);
                fHolder.rightIcon.setText(R.string.ti_download);
                fHolder.rightIcon.setOnClickListener(new DownloadFileOnClickListener(fHolder));
            }
        }
    }

    /**
     * Opens a downloaded file in another app through a content URI from the app's FileProvider.
     */
    public static class OpenFileOnClickListener implements View.OnClickListener
    {
        ViewHolder fHolder;

        OpenFileOnClickListener(ViewHolder fHolder)
        {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view)
        {
            File fileToOpen = new File(String.valueOf(MainActivity.getMainActivityInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), fHolder.jsonObject.optString("download_name"));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(MainActivity.getMainActivityInstance(), "com.drarorio.android.lbd.fileProvider", fileToOpen);
            // The MIME type comes from "download_type"; any value other than pdf, mp4 or epub sets
            // only the data and no type.
            switch (fHolder.jsonObject.optString("download_type")) {
                case "pdf":
                    intent.setDataAndType(uri, "application/pdf");
                    break;
                case "mp4":
                    intent.setDataAndType(uri, "video/*");
                    break;
                case "epub":
                    intent.setDataAndType(uri, "application/epub+zip");
                    break;
            }
            // Grants the receiving app read access to the URI, and NO_HISTORY keeps the viewer out
            // of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MainActivity.getMainActivityInstance().startActivity(intent);
        }
    }

    /**
     * Starts the download, stores the id returned by the shared download helper on the holder, and
     * switches the row to the cancel state.
     */
    public void download(ViewHolder downloadViewHolder) {
        downloadViewHolder.downloadId = globalMethods.download(downloadViewHolder.jsonObject);
        // The receiver is registered on the main activity, not on the passed context, with the
        // first running download, and acts only on the holders in this list.
        if (downloadViewHolders.isEmpty())
            MainActivity.getMainActivityInstance().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadViewHolders.add(downloadViewHolder);
        downloadViewHolder.rightIcon.setText(R.string.ti_na);
        downloadViewHolder.rightIcon.setOnClickListener(new DownloadCancelOnClickListener(downloadViewHolder));
        downloadViewHolder.progressBarDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Tap handler for the download icon; nothing happens without an internet connection.
     */
    private class DownloadFileOnClickListener implements View.OnClickListener
    {
        ViewHolder downloadViewHolder;

        DownloadFileOnClickListener(ViewHolder downloadViewHolder)
        {
            this.downloadViewHolder = downloadViewHolder;
        }

        @Override
        public void onClick(View v)
        {
            if (globalMethods.isConnectedToInternet()) {
                // Clearing the flag lets the receiver update this holder in place, unless a new
                // adapter is built before the download ends.
                globalViewModel.setDownloadViewReloaded(false);
                // The holder and this adapter are stored in the shared view model before either
                // branch below runs.
                globalViewModel.setDownloadViewHolder(downloadViewHolder);
                globalViewModel.setCurrentListAdapter(ListAdapter.this);

                // check permission
                if (MainActivity.getMainActivityInstance().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    download(downloadViewHolder);
                }
                else {
                    Log.v("DOWNLOAD", "Permission is revoked");
                    // Without write permission the download is not started here; the permission is
                    // requested with request code 1.
                    ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
   }

    /**
     * Views of one row plus its item data; a field stays null when the inflated layout has no view
     * with that id.
     */
    static class ViewHolder {
        /**
         * Set by download() and by the cancel listener; the receiver compares it with each
         * finished download's id.
         */
        long              downloadId;
        View              convertView;
        View              color;
        View backgroundColor;
        ImageView         image;
        TextView icon;
        TextView date;
        TextView title;
        TextView subtitle;
        TextView checkbox;
        TextView rightIcon;
        ProgressBar       progressBarDownload;
        RecyclerView      recyclerView;
        JSONObject        jsonObject;
        /**
         * Row index stored for the delete listeners, set only on rows that can be deleted.
         */
        int               position;
    }
}
