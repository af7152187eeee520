package com.ralberio.Phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetTest {

    /**
     * Index values are name, symbol, segment, ltp, close and a space-separated list of scrip
     * tokens; scrip values are symbol, ltp, close and volume; prices are in hundredths. For Nifty,
     * 1850050 and 1840000 give 18500.50, a change of 100.5, and 100.5 / 18400 * 100 = 0.546, shown
     * as 0.55%.
     */
    static final String DATA = "config.PHNX_GUEST_DEF_TEMPLATE=GUEST\n"
            + "indices.GUEST=26000,1\n"
            + "index.26000=Nifty 50,nifty,1,1850050,1840000,20 10\n"
            + "index.1=Sensex,sensex,4,6120075,6135010,\n"
            + "scrip.10=TCS,412575,409020,86000\n"
            + "scrip.20=INFY,176000,176500,512000\n";

    /**
     * Compared with getCurrentTextColor: green marks a rise and red a fall.
     */
    static final int GREEN = Color.parseColor("#2AC95E");
    static final int RED = Color.parseColor("#ee5f5b");

    Path dataFile;
    Process server;

    @Before
    public void setUp() throws Exception {
        // The service's static fields outlive a test under Robolectric.
        RemoteFetchService.indexDataArrStr = null;
        RemoteFetchService.listItemList = null;
        dataFile = Files.createTempFile("quotes", ".properties");
        Files.writeString(dataFile, DATA);
        server = WidgetHost.startServer(dataFile);
    }

    @After
    public void tearDown() throws Exception {
        server.destroy();
        // Every server binds port 8099, so waiting for this one to exit lets the next test's
        // server bind it.
        server.waitFor();
        Files.delete(dataFile);
    }

    static TextView view(View parent, int id) {
        return parent.findViewById(id);
    }

    static String text(View parent, int id) {
        return view(parent, id).getText().toString();
    }

    /**
     * Returns with the fetch done, its threads joined and the main looper idled, so the results
     * and the redraw are in place.
     */
    int placeWidgetAndFetch() throws Exception {
        int id = WidgetHost.widgets().createWidget(WidgetProvider.class, R.layout.widget_layout);
        WidgetHost.runStartedServices();
        return id;
    }

    @Test
    public void placingTheWidgetDrawsItAndStartsTheFetch() {
        // No service is run here, so the fetch intent stays queued for getNextStartedService.
        int id = WidgetHost.widgets().createWidget(WidgetProvider.class, R.layout.widget_layout);

        assertTrue(WidgetHost.widgets().getViewFor(id).findViewById(R.id.button).hasOnClickListeners());
        Intent fetch = shadowOf(WidgetHost.app()).getNextStartedService();
        assertEquals(RemoteFetchService.class.getName(), fetch.getComponent().getClassName());
        assertEquals(id, fetch.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void fetchFillsTheIndexRowsAndTheSortedListAndBroadcasts() throws Exception {
        placeWidgetAndFetch();

        // Row order follows the service's HashMap of index tokens.
        assertArrayEquals(new String[][] {{"sensex", "61200.75", "-149.35", "-0.24%"}, {"nifty", "18500.50", "100.5", "0.55%"}},
                RemoteFetchService.indexDataArrStr);
        // INFY's ltp 176000 and close 176500 give 1760.00 and -5.00; the server's tag 54, -500 *
        // 100 / 176500 = -0.283, gives -0.28; volume 512000 shows as 5.12L.
        ListItem infy = RemoteFetchService.listItemList.get(0);
        assertEquals("INFY 1760.00 Vol: 5.12L -5.00 -0.28 %", infy.scrip + " " + infy.ltp + " " + infy.vol + " " + infy.chg + " " + infy.perChg);
        assertEquals("TCS", RemoteFetchService.listItemList.get(1).scrip);
        assertEquals(WidgetProvider.DATA_FETCHED, shadowOf(WidgetHost.app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void configPairsInResponseStringGiveTheTemplateToo() throws Exception {
        // Makes the server send the config pairs as key=value text in ResponseString instead of
        // ResponseDictionary; the template must still be found, so the results match the
        // dictionary case.
        Files.writeString(dataFile, "configForm=string\n" + DATA);
        placeWidgetAndFetch();

        assertEquals("nifty", RemoteFetchService.indexDataArrStr[1][0]);
        assertEquals(2, RemoteFetchService.listItemList.size());
    }

    @Test
    public void redrawShowsTimeIndicesInTheirColoursAndTheEmptyViewText() throws Exception {
        View widget = WidgetHost.widgets().getViewFor(placeWidgetAndFetch());

        assertTrue(text(widget, R.id.textView_DateTime).matches("\\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));
        // The first row of indexDataArrStr, sensex, is drawn into the Nifty views and the second
        // into the Sensex views, upper-cased with the percent in parentheses; Sensex fell by
        // 149.35, so its change is red.
        assertEquals("SENSEX 61200.75 -149.35 (-0.24%)", text(widget, R.id.textViewNiftySymbol) + " "
                + text(widget, R.id.textViewNiftyLTP) + " " + text(widget, R.id.textViewNiftyNetPerChg));
        assertEquals(RED, view(widget, R.id.textViewNiftyNetPerChg).getCurrentTextColor());
        assertEquals("NIFTY 18500.50 100.5 (0.55%)", text(widget, R.id.textViewSensexSymbol) + " "
                + text(widget, R.id.textViewSensexLTP) + " " + text(widget, R.id.textViewSensexNetPerChg));
        assertEquals(GREEN, view(widget, R.id.textViewSensexNetPerChg).getCurrentTextColor());
        assertEquals("Check Internet Connectivity!", text(widget, R.id.empty_view));
    }

    @Test
    public void listRowsComeInScripOrderRedWhenPercentHasMinus() throws Exception {
        List<View> rows = WidgetHost.widgets().listRows(placeWidgetAndFetch());

        assertEquals(2, rows.size());
        assertEquals("INFY 1760.00 Vol: 5.12L -5.00 -0.28 %", text(rows.get(0), R.id.scrip) + " " + text(rows.get(0), R.id.ltp)
                + " " + text(rows.get(0), R.id.vol) + " " + text(rows.get(0), R.id.chg) + " " + text(rows.get(0), R.id.perChg));
        // INFY fell by 5.00, so both of its change cells are red; TCS rose from 4090.20 to
        // 4125.75, so its cells are green.
        assertEquals(RED, view(rows.get(0), R.id.chg).getCurrentTextColor());
        assertEquals(RED, view(rows.get(0), R.id.perChg).getCurrentTextColor());
        assertEquals("TCS", text(rows.get(1), R.id.scrip));
        assertEquals(GREEN, view(rows.get(1), R.id.chg).getCurrentTextColor());
        assertEquals(GREEN, view(rows.get(1), R.id.perChg).getCurrentTextColor());
    }

    @Test
    public void tapOnTheButtonFetchesAgainAndShowsTheNewQuotes() throws Exception {
        int id = placeWidgetAndFetch();
        // Builds the factory now, so the reload after the click has to reach it through
        // notifyAppWidgetViewDataChanged; the later listRows reuses it and shows the new price
        // only if that happened.
        WidgetHost.widgets().listRows(id);
        // Nifty drops to 17000.00, below its close of 18400.00, and TCS drops to 3990.00.
        Files.writeString(dataFile, DATA.replace("1850050", "1700000").replace("412575", "399000"));

        WidgetHost.widgets().getViewFor(id).findViewById(R.id.button).performClick();
        // Idling delivers what the click sent, so a new fetch is queued before the services are
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        WidgetHost.runStartedServices();

        View widget = WidgetHost.widgets().getViewFor(id);
        // Nifty is the second index row, so it shows in the Sensex views.
        assertEquals("17000.00", text(widget, R.id.textViewSensexLTP));
        assertEquals(RED, view(widget, R.id.textViewSensexNetPerChg).getCurrentTextColor());
        assertEquals("3990.00", text(WidgetHost.widgets().listRows(id).get(1), R.id.ltp));
    }

    @Test
    public void errorRepliesInventNoData() throws Exception {
        // A ticker reply that is an error: the widget is redrawn, with nothing filled in.
        Files.writeString(dataFile, DATA.replace("Nifty 50", "Nifty Next 50"));
        View widget = WidgetHost.widgets().getViewFor(placeWidgetAndFetch());
        // The fetch still sends its one broadcast, but nothing from the error reply is stored, and
        // the index cells stay empty.
        assertEquals(1, shadowOf(WidgetHost.app()).getBroadcastIntents().size());
        assertNull(RemoteFetchService.indexDataArrStr);
        assertNull(RemoteFetchService.listItemList);
        assertEquals("", text(widget, R.id.textViewNiftyLTP));

        // No server: ServiceHandler answers "Error", and the fetch ends with no broadcast.
        server.destroy();
        server.waitFor();
        placeWidgetAndFetch();
        assertEquals(1, shadowOf(WidgetHost.app()).getBroadcastIntents().size());
        assertNull(RemoteFetchService.indexDataArrStr);
    }

    @Test
    public void recordFieldsThatAreMissingCountAsZero() throws Exception {
        // Leaves "TCS,412575,409020,", so the server sends an empty 79= for TCS and the service
        // stores its volume as 0.
        Files.writeString(dataFile, DATA.replace("86000", ""));
        placeWidgetAndFetch();

        assertEquals("TCS 4125.75 0", RemoteFetchService.listItemList.get(1).scrip + " "
                + RemoteFetchService.listItemList.get(1).ltp + " " + RemoteFetchService.listItemList.get(1).vol);
    }
}
