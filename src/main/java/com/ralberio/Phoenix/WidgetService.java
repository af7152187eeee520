package com.ralberio.Phoenix;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the widget list's RemoteViewsFactory. ListProvider receives the full intent, including
 * the widget id extra.
 */
public class WidgetService extends RemoteViewsService {
    //RemoteViewsFactory class instance is replaces Adapter class instance
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        //getting the appWidgetId passed from RemoteViews class
        int appWidgetId = intent.getIntExtra(AppWidgetManager.
                EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        //returning custom implementation of RemoteViewsFactory
        return new ListProvider(getApplicationContext(), intent);
    }
}
