/*
 * Runs the main activity under Robolectric after seeding the server and signing in through the
 * StandIn helpers, then checks what the product list and the ticket tabs show. Ticket lists are
 * found by walking each added top-level fragment's child fragments for a TicketListFragment whose
 * fragment_list_type argument matches; these tests use type 0 for the list shown first and type 1
 * for the list that appears after switching to the second tab. One test also calls the ticket
 * query URL itself to check that the downloaded payload decrypts, another checks that closing the
 * activity leaves nothing scheduled on the main looper, and a third compares the product list with
 * a synced catalogue.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import app.config.ApiUrls;
import app.data.mapping.CryptoUtil;
import app.data.mapping.DbMappers;
import app.data.mapping.DeviceInfo;
import app.net.HttpClient;
import app.ticket.parse.TicketListParser;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;

import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.TicketTable;
import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityMain;
import no.dalletro.mobileticket.ui.phone.ProductsFragment;
import no.dalletro.mobileticket.ui.phone.TicketListFragment;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen: the stand-in's products, and my tickets downloaded into their tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns null until a matching fragment exists, which lets the await conditions below keep
     * polling; when two match, page order decides which one is returned.
     */
    private static TicketListFragment ticketList(ActivityMain main, int type) {
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page.isAdded() && page.getChildFragmentManager() != null) {
                for (Fragment child : page.getChildFragmentManager().getFragments()) {
                    // Every TicketListFragment child must have arguments; one without them would
                    // throw here.
                    if (child instanceof TicketListFragment && child.getArguments().getInt("fragment_list_type") == type) {
                        return (TicketListFragment) child;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void aTicketBoughtOnTheWebIsDownloadedIntoValidTickets() throws Exception {
        // Paid mode first, then sign-in, then a ticket bought on the server, so the ticket exists
        // before the activity is built.
        StandIn.server().setPaid(true);
        StandIn.signIn(RuntimeEnvironment.getApplication());
        StandIn.buyOnServer(RuntimeEnvironment.getApplication(), false, 7, 3, 11, 14, 31);

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class,
                new android.content.Intent().putExtra("fragment_type", 1)).setup();
        ActivityMain main = controller.get();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // The condition finds the fragment again on each poll because it and its view may not
        // exist yet, and waits for exactly one ticket in the adapter.
        StandIn.await(() -> ticketList(main, 0) != null && ticketList(main, 0).getView() != null
                && ((ListView) ticketList(main, 0).getView().findViewById(R.id.fragmentMyTicketList_List)).getAdapter().getCount() == 1);
        ListView valid = ticketList(main, 0).getView().findViewById(R.id.fragmentMyTicketList_List);
        // The adapter count alone is not enough: the row view exists only once the list has laid
        // out its children.
        StandIn.await(() -> valid.getChildCount() == 1);
        View row = valid.getChildAt(0);
        assertEquals("Bergen Lufthavn", ((TextView) row.findViewById(R.id.textView_TicketFromBusStop)).getText().toString());
        // Each of the three fields must actually be shown, not merely present in the layout.
        for (int shown : new int[] { R.id.textView_TicketFromBusStop, R.id.textView_TicketToBusStop, R.id.textView_TicketActiveTime }) {
            assertTrue(row.findViewById(shown).isShown());
        }
        // the list as this phone asks for it carries the web ticket's payload encrypted for this phone
        HashMap<String, String> params = new HashMap<>();
        params.put("usr", "traveller@example.com");
        // The password goes out as the SHA-1 hex digest of the plain one.
        params.put("pwd", DigestUtils.shaHex("bussen123"));
        // Each slash becomes %2f and the result is URL-encoded twice, so one slash ends up as
        // %25252f (%2f, then %252f, then %25252f) inside the URL path built below.
        String key = URLEncoder.encode(URLEncoder.encode(CryptoUtil.getPublicKeyPem(main).replace("/", "%2f"), "UTF-8"), "UTF-8");
        String list = HttpClient.request(ApiUrls.ticketQueryUrl + "device_hash/" + DeviceInfo.getHashedDeviceId()
                + "/public_key/" + key + "/", 4, params).body;
        // Parses the response and decrypts the first ticket's payload with this activity's key;
        // only non-null is checked, not the content.
        assertNotNull(TicketListParser.parseTickets(main, list).get(0).decryptAndGetPayload(main, "test"));
    }

    @Test
    public void anActiveTicketsRowStopsCountingDownWhenTheScreenCloses() throws Exception {
        StandIn.server().setPaid(true);
        StandIn.signIn(RuntimeEnvironment.getApplication());
        // The same purchase as the first test except that the flag is true.
        StandIn.buyOnServer(RuntimeEnvironment.getApplication(), true, 7, 3, 11, 14, 31);
        // activated on this phone: under a day left, so its row counts down
        Ticket ticket = TicketTest.download();
        // Activation is recorded on the server first and then mirrored in the local row below.
        StandIn.activateOnServer(ticket, DeviceInfo.getHashedDeviceId());
        // Now, in whole seconds since the epoch, cast to int for the field.
        ticket.activation_timestamp_utc = (int) (System.currentTimeMillis() / 1000);
        ticket.setTicketActivated(1);
        // Selecting by ws_id rewrites only this ticket's row.
        RuntimeEnvironment.getApplication().getContentResolver().update(TicketTable.TICKET_URI, DbMappers.TicketMapper.toContentValues(ticket),
                DbMappers.TicketMapper.SELECTION_BY_WS_ID, new String[] { Integer.toString(ticket.ws_id) });

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class,
                new android.content.Intent().putExtra("fragment_type", 1)).setup();
        ActivityMain main = controller.get();
        StandIn.await(() -> ticketList(main, 0) != null);
        ((FragmentTabHost) ticketList(main, 0).getParentFragment().getView()).setCurrentTab(1);
        StandIn.await(() -> ticketList(main, 1) != null && ticketList(main, 1).getView() != null
                && ((ListView) ticketList(main, 1).getView().findViewById(R.id.fragmentMyTicketList_List)).getChildCount() == 1);
        // Full teardown, so any countdown in the row should stop before the looper is advanced.
        controller.pause().stop().destroy();
        // Advances the paused main looper by two seconds and runs anything due in that window, so
        // a countdown that rescheduled itself would still leave a task queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // nothing is left to tick on the main looper
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void theProductsAreTheStandInsProducts() throws Exception {
        // Only the server is set up; this test does not sign in.
        StandIn.server();
        // The catalogue is synced with StartTest's helper before the activity opens, so the
        // products are already stored.
        StartTest.syncCatalogue();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        StandIn.await(() -> true);
        // Relies on the first fragment in the manager being the products page.
        ProductsFragment products = (ProductsFragment) main.getSupportFragmentManager().getFragments().get(0);
        // Waits for exactly three products.
        StandIn.await(() -> products.getListView().getAdapter().getCount() == 3);
        // Builds the first row straight from the adapter, without waiting for the list to lay it
        // out.
        View first = products.getListView().getAdapter().getView(0, null, products.getListView());
        assertEquals(main.getString(R.string.ticket_product_single_ticket_trip),
                ((TextView) first.findViewById(R.id.textView_ProductTitle)).getText().toString());
    }
}
