/*
 * Draws the home-screen widget and triggers its data fetches. onUpdate attaches the button's
 * broadcast and starts RemoteFetchService once per widget id. When the service broadcasts
 * DATA_FETCHED, onReceive rebuilds the layout from the static RemoteFetchService.indexDataArrStr,
 * binds the list to WidgetService and asks every instance of this provider to reload its list. A
 * button press comes back through onReceive and starts another fetch. Views are pushed by
 * ComponentName, so all instances show the same header.
 */
package com.ralberio.Phoenix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WidgetProvider extends AppWidgetProvider {

    public static final String DATA_FETCHED = "com.wordpress.laaptu.DATA_FETCHED";

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // The button sends a broadcast, which onReceive below handles.
            views.setOnClickPendingIntent(R.id.button, buildButtonPendingIntent(context));

            // Tell the AppWidgetManager to perform an update on the app widgets
            ComponentName myWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Updating by ComponentName applies these views to every instance of this provider, so
            // each pass repeats the same update; only the service start differs per id.
            manager.updateAppWidget(myWidget, views);

            Intent svc = new Intent(context, RemoteFetchService.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            // Repeated starts reach the same running service, whose synchronized readDataFromWS
            // runs the fetches one at a time.
            context.startService(svc);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, every call yields the same PendingIntent. The
     * intent carries no widget id.
     */
    public static PendingIntent buildButtonPendingIntent(Context context) {
        Intent intent = new Intent();

        intent.setAction("pl.looksok.intent.action.CHANGE_PICTURE");

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Used by the button path. The id travels to the service and comes back in the DATA_FETCHED
     * broadcast.
     */
    public static void pushWidgetUpdate(Context context, int appWidgetId) {
        Intent svc = new Intent(context, RemoteFetchService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId);
        context.startService(svc);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget actions, such as the update that reaches
        // onUpdate, before the custom actions are checked.
        super.onReceive(context, intent);

        Log.i("in onreceive", intent.getAction());

        // Sent by RemoteFetchService.populateWidget after every fetch that throws nothing, whether
        // or not the list calls succeeded.
        if (intent.getAction().equals(DATA_FETCHED)) {

            Log.i("if", "in..");

            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The id is INVALID_APPWIDGET_ID when the fetch came from the button, since that
            // intent carries none.
            RemoteViews views = updateWidgetListView(context, appWidgetId);

            Log.i("context value", "" + context);

            ComponentName cn = new ComponentName(context, WidgetProvider.class);
            // Makes every instance's list ask its WidgetService factory for data again. The header
            // views are then pushed separately.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(cn), R.id.listViewWidget);

            appWidgetManager.updateAppWidget(cn, views);
        } else if (intent.getAction().equals("pl.looksok.intent.action.CHANGE_PICTURE")) {
            // The widget's button: fetch again.
            pushWidgetUpdate(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID));
        }
    }

    private static RemoteViews updateWidgetListView(Context context,
                                                    int appWidgetId) {
        // Binds the list to WidgetService, then writes a timestamp and two index rows. The adapter
        // intent gets a data Uri encoding itself because Intent equality ignores extras; without
        // it, intents for different widget ids would compare equal.
        Log.i("updateWidgetListView", "in..");
        //which layout to show on widget

        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.widget_layout);
        //RemoteViews Service needed to provide adapter for ListView
        Intent svcIntent = new Intent(context, WidgetService.class);
        //passing app widget id to that RemoteViews Service
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        //setting a unique Uri to the intent
        svcIntent.setData(Uri.parse(
                svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        //setting adapter to listview of the widget

        remoteViews.setRemoteAdapter(appWidgetId, R.id.listViewWidget,
                svcIntent);

        // 12-hour time with AM/PM, in the device's time zone and default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a");
        Date date = new Date();

        String dateStr = sdf.format(date);
        Log.i("dateStr .....",dateStr);

        remoteViews.setTextViewText(R.id.textView_DateTime, dateStr);

        String niftySymbol = "";
        String niftyLTP = "";
        String niftyNetChg = "";
        String niftyNetChgPer = "";

        String sensexSymbol = "";
        String sensexLTP = "";
        String sensexNetChg = "";
        String sensexNetChgPer = "";

        String[][] indexDataArr = RemoteFetchService.indexDataArrStr;

        // Null until the first fetch in which both list calls succeed; the labels then stay blank.
        if(indexDataArr != null) {

            // Row 0 fills the Nifty labels and row 1 the Sensex labels, purely by position.
            niftySymbol = checkNull(indexDataArr[0][0], "");
            niftyLTP = checkNull(indexDataArr[0][1], "");
            niftyNetChg = checkNull(indexDataArr[0][2], "");
            // Combined below into text such as "45.67 (0.37%)".
            niftyNetChgPer = " ("+checkNull(indexDataArr[0][3], "")+")";

            sensexSymbol = checkNull(indexDataArr[1][0], "");
            sensexLTP = checkNull(indexDataArr[1][1], "");
            sensexNetChg = checkNull(indexDataArr[1][2], "");
            sensexNetChgPer = " ("+checkNull(indexDataArr[1][3], "")+")";
        }

        remoteViews.setTextViewText(R.id.textViewNiftySymbol, niftySymbol.toUpperCase());
        remoteViews.setTextViewText(R.id.textViewNiftyLTP, niftyLTP);
        remoteViews.setTextViewText(R.id.textViewNiftyNetPerChg, niftyNetChg + niftyNetChgPer);

        remoteViews.setTextViewText(R.id.textViewSensexSymbol, sensexSymbol.toUpperCase());
        remoteViews.setTextViewText(R.id.textViewSensexLTP, sensexLTP);
        remoteViews.setTextViewText(R.id.textViewSensexNetPerChg, sensexNetChg + sensexNetChgPer);


        // Green unless the change contains '-'. An empty change, as before the first fetch, also
        // shows green.
        if(niftyNetChg!=null && niftyNetChg.indexOf("-") == -1) {
            remoteViews.setInt(R.id.textViewNiftyNetPerChg, "setTextColor", Color.parseColor("#2AC95E"));
        } else {
            remoteViews.setInt(R.id.textViewNiftyNetPerChg, "setTextColor", Color.parseColor("#ee5f5b"));
        }

        if(sensexNetChg!=null && sensexNetChg.indexOf("-") == -1) {
            remoteViews.setInt(R.id.textViewSensexNetPerChg, "setTextColor", Color.parseColor("#2AC95E"));
        } else {
            remoteViews.setInt(R.id.textViewSensexNetPerChg, "setTextColor", Color.parseColor("#ee5f5b"));
        }


        Log.i("niftySymbol",niftySymbol+" "+niftyLTP+" "+niftyNetChg+" "+niftyNetChgPer);
        Log.i("sensexSymbol",sensexSymbol+" "+sensexLTP+" "+sensexNetChg+" "+sensexNetChgPer);

        // Shown in place of the list whenever the adapter has no items.
        remoteViews.setTextViewText(R.id.empty_view, "Check Internet Connectivity!");

        remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
        return remoteViews;
    }

    /**
     * Substitutes only for null; an empty string passes through unchanged.
     */
    static String checkNull(String input, String defaultValue) {

        if (input == null) {
            return defaultValue;
        } else {
            return input;
        }

    }

}
