/*
 * Runs the app once under Robolectric and prints what it shows, asserting nothing. It builds
 * MainActivity, idles its looper and prints the web view's last URL. It then starts the server on
 * the quotes file, places a widget and runs the fetch that the widget queued. Last it prints the
 * header, both index rows and each list row, or the empty view's text when the list has none. The
 * server is a separate java process, so the finally block ends it even when a step throws.
 */
package com.ralberio.Phoenix;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: Robolectric stands for the phone and its launcher. It opens
 * MainActivity, places a widget that fetches from the stand-in server on stubs/quotes.properties,
 * and prints what the activity loaded and what the widget shows.
 * Run: mvn -B -q test -Dtest=PhoenixStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class PhoenixStart {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("MainActivity loaded " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());

        Process server = WidgetHost.startServer(Path.of("stubs/quotes.properties"));
        try {
            int id = WidgetHost.widgets().createWidget(WidgetProvider.class, R.layout.widget_layout);
            WidgetHost.runStartedServices();
            // Read after the fetch, so the view holds the service's redraw rather than the first
            // drawing.
            View widget = WidgetHost.widgets().getViewFor(id);
            System.out.println("Widget " + id + ": " + cell(widget, R.id.textView_DateTime));
            System.out.println(cell(widget, R.id.textViewNiftySymbol) + cell(widget, R.id.textViewNiftyLTP) + cell(widget, R.id.textViewNiftyNetPerChg));
            System.out.println(cell(widget, R.id.textViewSensexSymbol) + cell(widget, R.id.textViewSensexLTP) + cell(widget, R.id.textViewSensexNetPerChg));
            List<View> rows = WidgetHost.widgets().listRows(id);
            for (View row : rows) {
                System.out.println(cell(row, R.id.scrip) + cell(row, R.id.ltp) + cell(row, R.id.vol) + cell(row, R.id.chg) + cell(row, R.id.perChg));
            }
            if (rows.isEmpty()) {
                System.out.println(cell(widget, R.id.empty_view));
            }
        } finally {
            server.destroy();
        }
    }

    static String cell(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Pads each cell to 18 characters without cutting longer text, and appends the colour
        // unless it is opaque white: red 0xFFEE5F5B masked with 0xFFFFFF gives " #EE5F5B".
        return String.format("%-18s", view.getText() + (view.getCurrentTextColor() == 0xFFFFFFFF ? "" : String.format(" #%06X", view.getCurrentTextColor() & 0xFFFFFF)));
    }
}
