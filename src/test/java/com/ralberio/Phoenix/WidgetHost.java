/*
 * Replaces Robolectric's AppWidgetManager shadow in the tests that register it, and gives them
 * static helpers that play the device's part. A test calls startServer first, then createWidget,
 * which queues RemoteFetchService. runStartedServices runs that fetch to its end, and getViewFor
 * and listRows then show the redrawn widget and its rows. Factories built by listRows stay in
 * lists, so a later data-changed notice reloads the same factory the test reads from.
 */
package com.ralberio.Phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Does the launcher's and Android's part around the widget, which Robolectric leaves out: it runs
 * the stand-in server of stubs/, redraws the widgets of a ComponentName, runs started services,
 * binds WidgetService for the list rows and reloads them when told that the data changed.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    private final Map<Integer, RemoteViewsService.RemoteViewsFactory> lists = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Hands the views to every widget id of the provider through the int[] overload, so a
        // redraw sent by ComponentName shows up in getViewFor.
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        // Ids with no factory yet are skipped, and viewId is not consulted; a later listRows
        // builds a new factory with fresh data anyway.
        for (int appWidgetId : appWidgetIds) {
            if (lists.containsKey(appWidgetId)) {
                lists.get(appWidgetId).onDataSetChanged();
            }
        }
    }

    /** Starts stubs/TradingServer.java on the port of R.string.url, answering from dataFile. */
    static Process startServer(Path dataFile) throws Exception {
        // Launches the single-file source with the running JVM's own java on the fixed port 8099,
        // with stderr merged into stdout.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/TradingServer.java", dataFile.toString(), "8099").redirectErrorStream(true).start();
        // Its first line says it is listening.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        // Returns only after readLine got a line, so no request goes out before the port is bound;
        // if the start fails, its first error line is what gets printed.
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static WidgetHost widgets() {
        // Works only where the test registers this class through @Config(shadows =
        // WidgetHost.class); otherwise the extracted shadow is not a WidgetHost and the cast
        // fails.
        return Shadow.extract(AppWidgetManager.getInstance(app()));
    }

    /** Runs each service started since the last call, as Android would, and delivers its broadcasts. */
    static void runStartedServices() throws InterruptedException {
        Intent intent;
        // Loops until the queue is empty, so services that a run service starts are run too; every
        // intent is run as RemoteFetchService whatever its component.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            Robolectric.buildService(RemoteFetchService.class, intent).create().startCommand(0, 1);
            // The fetch works on threads of its own, so each thread that appeared during
            // startCommand is joined, for up to 20 seconds each, before results are read.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread)) {
                    thread.join(20000);
                }
            }
            // Runs what those threads posted to the main looper before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The list's rows, as the widget's list view gets them from WidgetService's factory. */
    List<View> listRows(int appWidgetId) {
        RemoteViewsService.RemoteViewsFactory factory = lists.get(appWidgetId);
        if (factory == null) {
            Intent intent = new Intent(app(), WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Binds WidgetService with the widget id, then calls onCreate and onDataSetChanged,
            // the order a list view uses before its first getCount.
            factory = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
            factory.onCreate();
            factory.onDataSetChanged();
            lists.put(appWidgetId, factory);
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i).apply(app(), null));
        }
        return rows;
    }
}
