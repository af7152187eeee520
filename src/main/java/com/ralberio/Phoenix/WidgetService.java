package com.ralberio.Phoenix;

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
        //returning custom implementation of RemoteViewsFactory
        return new ListProvider(getApplicationContext(), intent);
    }
}
