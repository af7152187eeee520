/*
 * Supplies widget list rows by copying the static item list held by RemoteFetchService into a
 * private list, then turning each item into a list_row RemoteViews. The constructor loads and
 * sorts the copy; later data-change notifications reload it without sorting. Change columns are
 * colored by whether the percent-change text contains a minus sign.
 */
package com.ralberio.Phoenix;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter that supplies list rows to the widget's list view
 *
 */
public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

    private ArrayList<ListItem> listItemList = new ArrayList<ListItem>();
    private Context context = null;
    /**
     * count tracks onDataSetChanged calls so the first one, which follows construction, skips
     * reloading.
     */
    private int appWidgetId, count = 0;

    public ListProvider(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        //populate List Items
        populateListItem();
    }

    private void populateListItem() {
        if(null!=RemoteFetchService.listItemList) {
            Log.i("if listItemList", "" + RemoteFetchService.listItemList.size());
            // The clone is shallow, so later changes to the service's list do not resize these
            // rows, but the ListItem objects are shared.
            listItemList = (ArrayList<ListItem>) RemoteFetchService.listItemList.clone();
            //Sort List Items by scrip name
            Collections.sort(listItemList,new ScripComparator());
        } else {
            // With no fetched data the widget shows zero rows.
            listItemList = new ArrayList<ListItem>();
            Log.i("else listItemList", "" + listItemList.size());
        }
    }

    @Override
    public int getCount() {
        return listItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    /*
    *Similar to getView of Adapter where instead of View
    *RemoteViews is returned
    *
    */
    @Override
    public RemoteViews getViewAt(int position) {
        Log.i("getViewAt", "in..");
        RemoteViews remoteView = new RemoteViews(
                context.getPackageName(), R.layout.list_row);
        ListItem listItem = listItemList.get(position);
        remoteView.setTextViewText(R.id.scrip, listItem.scrip);
        remoteView.setTextViewText(R.id.ltp, listItem.ltp);
        remoteView.setTextViewText(R.id.vol, listItem.vol);
        remoteView.setTextViewText(R.id.chg, listItem.chg);
        remoteView.setTextViewText(R.id.perChg, listItem.perChg);
        // A value such as "-1.25%" contains a minus and turns red, while "0.80%" turns green;
        // perChg must not be null here.
        if(listItem.perChg.indexOf("-")==-1){
            remoteView.setInt(R.id.chg, "setTextColor", Color.parseColor("#2AC95E"));
            remoteView.setInt(R.id.perChg, "setTextColor", Color.parseColor("#2AC95E"));
        } else {
            remoteView.setInt(R.id.chg, "setTextColor", Color.parseColor("#ee5f5b"));
            remoteView.setInt(R.id.perChg, "setTextColor", Color.parseColor("#ee5f5b"));
        }

        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {

    }

    /*
    * Called when the widget's list data is notified as changed;
    * reloads the list items from RemoteFetchService
    *
    */
    @Override
    public void onDataSetChanged() {
        Log.i("onDataSetChanged", "Called");
        // The constructor already loaded and sorted the list, so only the second and later calls
        // reload: count 1 skips, count 2 copies.
        count++;
        //Check for first time creation of widget, else update the listItems
        if(count>1) {
            if (null != listItemList) {
                // Clearing first means a null service list leaves an empty widget rather than
                // stale rows.
                listItemList.clear();
            }
            if (null != RemoteFetchService.listItemList) {

                // Unlike populateListItem, this copy is not sorted.
                listItemList = (ArrayList<ListItem>) RemoteFetchService.listItemList.clone();
            }
        }

    }

    @Override
    public void onDestroy() {
        if (null != listItemList) {
            // Releases row data when the host tears down the factory.
            listItemList.clear();
        }
    }
}
