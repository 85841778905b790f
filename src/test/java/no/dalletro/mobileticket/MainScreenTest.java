package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityMain;
import no.dalletro.mobileticket.ui.phone.ProductsFragment;
import no.dalletro.mobileticket.ui.phone.TicketListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen: the stand-in's products, and my tickets downloaded into their tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static TicketListFragment ticketList(ActivityMain main, int type) {
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page.isAdded() && page.getChildFragmentManager() != null) {
                for (Fragment child : page.getChildFragmentManager().getFragments()) {
                    if (child instanceof TicketListFragment && child.getArguments().getInt("fragment_list_type") == type) {
                        return (TicketListFragment) child;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void aBoughtTicketIsDownloadedIntoValidTickets() throws Exception {
        StandIn.server().setPaid(true);
        StandIn.signIn(RuntimeEnvironment.getApplication());
        StandIn.buyOnServer(RuntimeEnvironment.getApplication(), true, 7, 3, 11, 14, 31);

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class,
                new android.content.Intent().putExtra("fragment_type", 1)).setup();
        ActivityMain main = controller.get();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        StandIn.await(() -> ticketList(main, 0) != null && ticketList(main, 0).getView() != null
                && ((ListView) ticketList(main, 0).getView().findViewById(R.id.fragmentMyTicketList_List)).getAdapter().getCount() == 1);
        ListView valid = ticketList(main, 0).getView().findViewById(R.id.fragmentMyTicketList_List);
        View row = valid.getAdapter().getView(0, null, valid);
        assertEquals("Bergen Lufthavn", ((TextView) row.findViewById(R.id.textView_TicketFromBusStop)).getText().toString());
    }

    @Test
    public void theProductsAreTheStandInsProducts() throws Exception {
        StandIn.server();
        StartTest.syncCatalogue();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        StandIn.await(() -> true);
        ProductsFragment products = (ProductsFragment) main.getSupportFragmentManager().getFragments().get(0);
        StandIn.await(() -> products.getListView().getAdapter().getCount() == 3);
        View first = products.getListView().getAdapter().getView(0, null, products.getListView());
        assertEquals(main.getString(R.string.ticket_product_single_ticket_trip),
                ((TextView) first.findViewById(R.id.textView_ProductTitle)).getText().toString());
    }
}
