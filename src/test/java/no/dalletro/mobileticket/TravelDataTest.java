/*
 * Robolectric tests that send requests through the TicketDataManager singleton after
 * StandIn.server() and check what comes back. They cover the vehicles from a login request, the
 * stops of route 2 written to the content provider, a cart priced by the answer, and a location
 * fix that moves the purchase screen's from-stop spinner and is saved by LocationUpdateService.
 * Each request goes through run(), which waits on the shared answered flag and leaves a finished
 * request's bundle in answer[0] for the assertions.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Spinner;

import app.config.UserPrefs;
import app.data.mapping.DbMappers;
import app.ticket.request.RequestFactory;
import app.ticket.request.TicketDataManager;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;

import no.dalletro.location.services.LocationUpdateService;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.Vehicle;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.BusStopTable;
import no.dalletro.mobileticket.data.service.MobileTicketDataService;
import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityTicketPurchase;
import no.dalletro.mobileticket.ui.phone.PurchaseStopFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Vehicle positions, route stops, cart rules and location fixes. */
@RunWith(RobolectricTestRunner.class)
public class TravelDataTest {
    /**
     * These are one-element arrays so that the anonymous listener in run() can write to them.
     * JUnit builds a new test instance for each method, so every test starts with null and false.
     * A second run() within one test needs answered reset first.
     */
    private final Bundle[] answer = new Bundle[1];
    private final boolean[] answered = new boolean[1];

    @Before
    public void startServer() throws Exception {
        StandIn.server();
    }

    /**
     * Any of the four callbacks sets answered, but only onRequestFinished stores a bundle. After
     * an error, answer[0] keeps whatever it held before, which is null in a fresh test, so a
     * following read from it throws NullPointerException.
     */
    private void run(Request request) throws Exception {
        TicketDataManager.getInstance(RuntimeEnvironment.getApplication()).execute(request, new RequestManager.RequestListener() {
            public void onRequestFinished(Request r, Bundle resultData) {
                answer[0] = resultData;
                answered[0] = true;
            }

            public void onRequestConnectionError(Request r, int statusCode) {
                answered[0] = true;
            }

            public void onRequestDataError(Request r) {
                answered[0] = true;
            }

            public void onRequestCustomError(Request r, Bundle resultData) {
                answered[0] = true;
            }
        });
        StandIn.await(() -> answered[0]);
    }

    @Test
    public void vehiclePositionsAreThoseInsideTheArea() throws Exception {
        run(RequestFactory.findOrCreateSagaLoginRequest(null, "77", "tide", "saga-pass"));
        ArrayList<Vehicle> vehicles = answer[0].getParcelableArrayList("no.dalletro.mobileticket.extras.saga_result");
        assertEquals(2, vehicles.size());
        assertEquals("SV 12345", vehicles.get(0).plate);
    }

    @Test
    public void theStopsOfARouteAreStored() throws Exception {
        // The bundle this request returns is never checked, only the rows it leaves in the content
        // provider for route 2.
        Request request = new Request(MobileTicketDataService.REQUEST_TYPE_BUS_STOPS);
        request.put("bus_stop_list_route_id", 2);
        run(request);
        // Rows are filtered on ROUTE_ID 2 and sorted by _ID, so the row mapped after moveToFirst
        // is the one with the lowest _ID. That row is expected to carry ws_id 15.
        try (Cursor stops = RuntimeEnvironment.getApplication().getContentResolver().query(BusStopTable.BUS_STOP_URI, null,
                BusStopTable.BusStopColumns.ROUTE_ID.getName() + " = 2", null, BusStopTable.BusStopColumns._ID.getName())) {
            assertEquals(5, stops.getCount());
            stops.moveToFirst();
            assertEquals(15, DbMappers.BusStopMapper.fromCursor(stops).ws_id);
        }

        // A second server from StandIn.unreadable() is up while the same request runs again. The
        // count afterwards must still be five, so this second run may neither drop nor duplicate
        // the stored stops.
        HttpServer unreadable = StandIn.unreadable();
        // Without this reset, answered is still true from the first run, and the await in run()
        // would be satisfied at once. The second server could then be stopped before the request
        // reached it.
        answered[0] = false;
        run(request);
        unreadable.stop(0);
        try (Cursor stops = RuntimeEnvironment.getApplication().getContentResolver().query(BusStopTable.BUS_STOP_URI, null,
                BusStopTable.BusStopColumns.ROUTE_ID.getName() + " = 2", null, null)) {
            assertEquals(5, stops.getCount());
        }
    }

    @Test
    public void theCartIsPricedByTheServersRules() throws Exception {
        StandIn.signIn(RuntimeEnvironment.getApplication());
        Ticket ticket = new Ticket();
        ticket.product_id = 7;
        ArrayList<Fee> fees = new ArrayList<>();
        fees.add(new Fee(31, 2, 0, 0, "adult", "Adult"));
        ticket.setTicketsData(fees);
        Request request = new Request(MobileTicketDataService.REQUEST_TYPE_CART_RULES);
        request.put("lang", "no");
        request.put("ticketToSend", ticket);
        run(request);
        // None of the values given to Fee is 16000, so the price asserted here can only come from
        // the answer. The count of 2 is the one passed to Fee.
        Ticket priced = answer[0].getParcelable("ticketToSendBack");
        assertEquals(16000, priced.getTicketTypeData().get(0).price);
        assertEquals(2, priced.getTicketTypeData().get(0).count);
    }

    @Test
    public void aLocationFixSelectsTheNearestStopAndIsStored() throws Exception {
        StandIn.signIn(RuntimeEnvironment.getApplication());
        StartTest.syncCatalogue();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ActivityTicketPurchase purchase = Robolectric.buildActivity(ActivityTicketPurchase.class, new Intent().putExtra(
                "chosen_product_object", DbMappers.ProductMapper.queryByWsId(RuntimeEnvironment.getApplication(), 7))).setup().get();
        // The stop fragment is awaited first and its view next, because the spinner read below
        // lives in that view.
        StandIn.await(() -> purchase.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PurchaseStopFragment);
        PurchaseStopFragment stops = (PurchaseStopFragment) purchase.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StandIn.await(() -> stops.getView() != null);

        Location atDanmarksplass = new Location(LocationManager.GPS_PROVIDER);
        atDanmarksplass.setLatitude(60.3761);
        atDanmarksplass.setLongitude(5.3440);
        atDanmarksplass.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(atDanmarksplass);
        StandIn.await(() -> true);
        assertEquals(2, ((Spinner) stops.getView().findViewById(R.id.Spinner_from_stop)).getSelectedItemPosition());

        // The purchase screen is expected to have started a service after the fix. That intent is
        // handed to a LocationUpdateService built by Robolectric, whose handleIntent runs it on
        // this thread. Afterwards the latitude set above must be in UserPrefs as the string
        // 60.3761.
        Intent handedOn = shadowOf(purchase).getNextStartedService();
        Robolectric.buildIntentService(LocationUpdateService.class, handedOn).create().handleIntent();
        assertEquals("60.3761", RuntimeEnvironment.getApplication()
                .getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE).getString("latitude", null));
    }
}
