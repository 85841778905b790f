/*
 * Robolectric tests that drive three screens after StandIn.server() has been called. The timetable
 * test opens ActivityNorgesbussTimetable and reads the departure times of the row named Bergen
 * Busstasjon after a time pick, after each navigation position and after a TimetableParser update.
 * The web map test calls the WebView's geolocation prompt for two origins. The map test opens
 * ActivityMap with stop id arrays for both directions, counts its rows, clicks one and reads the
 * BusStop in the activity result.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import app.ticket.parse.TimetableParser;

import java.util.Arrays;
import java.util.Calendar;

import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.NbTimetableElement;
import no.dalletro.mobileticket.ui.phone.ActivityMap;
import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityNorgesbussTimetable;
import no.dalletro.mobileticket.ui.phone.ActivityWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The timetable screen and the map's list of stops, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimetableAndMapTest {

    @Before
    public void startServer() throws Exception {
        StandIn.server();
    }

    /**
     * Walks the adapter rows from the top and returns the first NbTimetableElement whose name
     * matches exactly, skipping rows of any other type. It gives null when no row matches, so the
     * caller's .alTimes then throws NullPointerException and the test fails without an assertion
     * message.
     */
    private static NbTimetableElement stop(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NbTimetableElement && name.equals(((NbTimetableElement) item).name)) {
                return (NbTimetableElement) item;
            }
        }
        return null;
    }

    @Test
    public void theTimetableListsTheDeparturesOfWeekdaysSaturdaysAndSundays() throws Exception {
        ActivityNorgesbussTimetable timetable = Robolectric.buildActivity(ActivityNorgesbussTimetable.class).setup().get();
        ListView list = timetable.findViewById(android.R.id.list);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        // a time picked on the day the screen opened keeps that day's departures
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        timetable.onTimeSelected(0, "06:00", false);
        // The expected list depends on the day the test runs: 08:55 alone on a Saturday, 09:25
        // alone on a Sunday, and 06:55 and 07:55 on any other day. These are the same three lists
        // that positions 0, 1 and 2 give below.
        assertEquals(today == Calendar.SATURDAY ? Arrays.asList("08:55") : today == Calendar.SUNDAY ? Arrays.asList("09:25")
                : Arrays.asList("06:55", "07:55"), stop(list, "Bergen Busstasjon").alTimes);

        // Position 0 is chosen twice in a row, and the weekday list must still be shown after the
        // repeat, whatever day the test runs.
        timetable.onNavigationItemSelected(0, 0);
        timetable.onNavigationItemSelected(0, 0);
        assertEquals(Arrays.asList("06:55", "07:55"), stop(list, "Bergen Busstasjon").alTimes);

        timetable.onNavigationItemSelected(1, 1);
        assertEquals(Arrays.asList("08:55"), stop(list, "Bergen Busstasjon").alTimes);

        timetable.onNavigationItemSelected(2, 2);
        assertEquals(Arrays.asList("09:25"), stop(list, "Bergen Busstasjon").alTimes);

        // This update carries one stop with the same name and an empty sequence array. After it,
        // the Sunday list must still read 09:25, so such an update may not clear departures
        // already loaded.
        new TimetableParser().updateTimetables(timetable, new JSONObject(
                "{\"timetable\":{\"stops\":{\"stop\":[{\"name\":\"Bergen Busstasjon\",\"id\":\"first\"}]},\"sequence\":[]}}"));
        timetable.onNavigationItemSelected(2, 2);
        assertEquals(Arrays.asList("09:25"), stop(list, "Bergen Busstasjon").alTimes);
    }

    @Test
    public void theWebMapGivesTheLocationOnlyToTheOperatorsPages() {
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, new Intent()
                .putExtra("targetUrl", "https://www.coachline.example/Bergen/map")).setup().get();
        WebChromeClient chrome = shadowOf((WebView) web.findViewById(R.id.activity_webview_webview)).getWebChromeClient();
        // A lambda can only write to an effectively final local, hence the two-slot array: slot 0
        // is for the operator's origin and slot 1 for the other. Both start false, so slot 0 turns
        // true only if the client calls back with allow set.
        boolean[] allowed = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt("https://www.coachline.example", (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
    }

    @Test
    public void theMapListsTheLinesStopsAndReturnsThePickedOne() throws Exception {
        StartTest.syncCatalogue();
        Intent intent = new Intent()
                .putExtra("selection_args_from_airport", new String[] { "1", "3", "7" })
                .putExtra("selection_args_to_airport", new String[] { "2", "3", "7" })
                .putExtra("selected_direction", 0)
                .putExtra("allowed_to_choose_stop", true);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
        ListView stops = map.findViewById(android.R.id.list);
        assertEquals(5, stops.getAdapter().getCount());

        // Clicking position 2, the third of the five rows, with no view and id 0, must finish the
        // activity with RESULT_OK and a BusStop named Danmarksplass.
        stops.performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        BusStop picked = shadowOf(map).getResultIntent().getParcelableExtra("intent_bus_stop_object");
        assertEquals("Danmarksplass", picked.name);
    }
}
