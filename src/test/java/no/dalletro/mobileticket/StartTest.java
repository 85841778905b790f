/*
 * Checks the splash's start-up against a fresh server. A first start syncs products and lines into
 * the content provider and goes to ActivityStart. A server demanding a newer app makes the splash
 * show an update fragment. syncCatalogue is shared with PurchaseTest, which needs the synced
 * catalogue.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import androidx.viewpager.widget.ViewPager;

import no.dalletro.mobileticket.data.provider.MobileTicketContract;
import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivitySplash;
import no.dalletro.mobileticket.ui.phone.ActivityStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The app's start: key pair, product and line sync, then the Start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.server();
    }

    /** Runs the splash until it opens the next screen, and returns that screen's intent. */
    static Intent syncCatalogue() throws Exception {
        // The splash is set up but not kept; the wait lasts until it starts its next activity, and
        // getNextStartedActivity takes that intent off the application's record.
        Robolectric.buildActivity(ActivitySplash.class).setup();
        StandIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstStartSyncsAndLandsOnTheStartScreen() throws Exception {
        Intent next = syncCatalogue();
        assertNotNull(next);
        assertEquals(ActivityStart.class.getName(), next.getComponent().getClassName());

        try (Cursor products = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MobileTicketContract.ProductTable.PRODUCT_URI, null, null, null, null);
             Cursor lines = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MobileTicketContract.LineTable.LINE_URI, null, null, null, null)) {
            // Three products and three lines come from the server's data file.
            assertEquals(3, products.getCount());
            assertEquals(3, lines.getCount());
        }

        // The intent is replayed to build the Start screen, whose pager must have three pages.
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class, next).setup().get();
        ViewPager pager = start.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void anOutdatedAppIsToldToUpdate() throws Exception {
        // With the minimum version raised to 94, success is only the await: it fails as timed out
        // after ten seconds if the fragment tagged updateApplication never appears.
        server.setMinimumAppVersion(94);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        StandIn.await(() -> splash.getSupportFragmentManager().findFragmentByTag("updateApplication") != null);
    }
}
