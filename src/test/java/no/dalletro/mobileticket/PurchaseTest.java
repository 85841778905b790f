/*
 * Drives the ticket purchase screen end to end in Robolectric against a freshly started server.
 * Each test signs in, syncs the catalogue, then opens ActivityTicketPurchase for a product looked
 * up by its web-service id. Helpers find whichever fragment the container holds, open its fee-type
 * dialog and tick rows, press Buy and choose card payment. Results are checked in the stored
 * ticket rows, the next started activity, toasts, dialogs and view state. Every wait goes through
 * StandIn.await, which idles the main looper in 20 ms steps and fails after ten seconds.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.data.mapping.DbMappers;

import no.dalletro.mobileticket.data.provider.MobileTicketContract.TicketTable;
import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityMain;
import no.dalletro.mobileticket.ui.phone.ActivityTicketPurchase;
import no.dalletro.mobileticket.ui.phone.PeriodTicketFragment;
import no.dalletro.mobileticket.ui.phone.ProductsFragment;
import no.dalletro.mobileticket.ui.phone.PurchaseStopFragment;
import no.dalletro.mobileticket.ui.phone.ValueCardFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Buying tickets on the purchase screen, paid by the stored card at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Set anew before every test; StandIn.server() stops the previous test's server first, so no
     * two tests share one.
     */
    private StandInServer server;

    /**
     * Order matters: the server must be up and the app pointed at it before signing in, and the
     * catalogue must be synced before open() can look a product up by its id in the local data.
     */
    @Before
    public void signIn() throws Exception {
        server = StandIn.server();
        StandIn.signIn(RuntimeEnvironment.getApplication());
        StartTest.syncCatalogue();
    }

    /**
     * Product 7 leads to PurchaseStopFragment, 8 to PeriodTicketFragment and 9 to
     * ValueCardFragment, as the tests below wait for; the product goes in as the
     * chosen_product_object extra.
     */
    private ActivityTicketPurchase open(int productId) throws Exception {
        Intent intent = new Intent().putExtra("chosen_product_object",
                DbMappers.ProductMapper.queryByWsId(RuntimeEnvironment.getApplication(), productId));
        ActivityTicketPurchase purchase = Robolectric.buildActivity(ActivityTicketPurchase.class, intent).setup().get();
        // The fragment is attached after setup returns, so this waits for any fragment; callers
        // then wait for the type they need.
        StandIn.await(() -> purchase.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return purchase;
    }

    /**
     * Read again on every call rather than kept, so each lookup sees the fragment the container
     * holds at that moment.
     */
    private static Fragment shown(ActivityTicketPurchase purchase) {
        return purchase.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the fee dialog of the shown fragment and waits for its rows of the given number of fee types. */
    private static Dialog openFees(ActivityTicketPurchase purchase, String tag, int feeTypes) throws Exception {
        // The fee dialog is a DialogFragment found by tag: the stop screen uses ticket_types and
        // the value card screen uses ticket_types_from.
        shown(purchase).getView().findViewById(R.id.TextView_AddTicketType).performClick();
        StandIn.await(() -> purchase.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog fees = ((DialogFragment) purchase.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ListView list = fees.findViewById(R.id.listView_TicketTypeList);
        // getChildCount counts only rows laid out on screen, so waiting for feeTypes children also
        // waits for the adapter to be filled; a list too short to show them all would time out
        // here.
        StandIn.await(() -> list.getChildCount() == feeTypes);
        return fees;
    }

    /** Ticks or unticks the first fee type in the fee dialog, and OK. */
    private static void toggleFirstFeeType(ActivityTicketPurchase purchase, String tag, int feeTypes) throws Exception {
        Dialog fees = openFees(purchase, tag, feeTypes);
        ((ListView) fees.findViewById(R.id.listView_TicketTypeList)).getChildAt(0).performClick();
        fees.findViewById(R.id.button_positive).performClick();
    }

    /** Picks the stops' first fee type in the fee dialog, then Buy and the card. */
    private void buySingleTicket(ActivityTicketPurchase purchase) throws Exception {
        StandIn.await(() -> shown(purchase) instanceof PurchaseStopFragment);
        toggleFirstFeeType(purchase, "ticket_types", 2);
        // Buy stays disabled until a fee type is chosen, so without this wait the click would do
        // nothing.
        StandIn.await(() -> shown(purchase).getView().findViewById(R.id.Button_Buy).isEnabled());
        shown(purchase).getView().findViewById(R.id.Button_Buy).performClick();
        // The latest dialog is the payment method chooser opened by Buy; this returns without
        // waiting for the purchase, so callers await its outcome.
        ShadowDialog.getLatestDialog().findViewById(R.id.paymentMethod_card).performClick();
    }

    @Test
    public void aPaidSingleTicketIsStoredAndShownInMyTickets() throws Exception {
        // Without this the fresh server leaves the purchase unpaid, which is what
        // anUnpaidPurchaseShowsTheUnpaidMessage relies on.
        server.setPaid(true);
        ActivityTicketPurchase purchase = open(7);
        buySingleTicket(purchase);
        StandIn.await(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent that peek only looked at; fragment_type 1 is
        // the value this test expects for My Tickets.
        Intent main = shadowOf(purchase).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("fragment_type", 0));
        // One ticket with one fee type gives exactly one row; try-with-resources closes the cursor
        // even when the assertion fails.
        try (Cursor tickets = purchase.getContentResolver().query(TicketTable.TICKET_URI, null, null, null, null)) {
            assertEquals(1, tickets.getCount());
        }
    }

    @Test
    public void theStarSavesTheStopsAsTheFavouriteThatTheProductsTabReopens() throws Exception {
        ActivityTicketPurchase purchase = open(7);
        StandIn.await(() -> shown(purchase) instanceof PurchaseStopFragment);
        ((Spinner) shown(purchase).getView().findViewById(R.id.Spinner_from_stop)).setSelection(1);
        toggleFirstFeeType(purchase, "ticket_types", 2);
        // The star is a menu action on the activity rather than a view in the fragment, hence
        // purchase.findViewById.
        purchase.findViewById(R.id.action_menu_save_favorite).performClick();
        assertEquals(purchase.getString(R.string.favorite_ticket_saved), ShadowToast.getTextOfLatestToast());

        // A new ActivityMain reads the saved favourite; its first fragment is expected to be the
        // products tab.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ProductsFragment products = (ProductsFragment) main.getSupportFragmentManager().getFragments().get(0);
        TextView from = products.getView().findViewById(R.id.textview_favorite_ticket_from_input);
        assertEquals("Kokstad", from.getText().toString());
        products.getView().findViewById(R.id.button_favorite_ticket).performClick();
        // Robolectric only records started activities, so the intent the favourite button started
        // is replayed into a new purchase activity.
        ActivityTicketPurchase favourite = Robolectric.buildActivity(ActivityTicketPurchase.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StandIn.await(() -> shown(favourite) instanceof PurchaseStopFragment && shown(favourite).getView() != null);
        // Both the stop choice and the single ticked fee type must come back from the favourite.
        assertEquals(1, ((Spinner) shown(favourite).getView().findViewById(R.id.Spinner_from_stop)).getSelectedItemPosition());
        assertEquals(1, ((ViewGroup) shown(favourite).getView().findViewById(R.id.TableLayout_SelectedTicketTypesList)).getChildCount());

        // Pressing the star on an opened favourite clears it. onResume is called by hand because
        // nothing resumes the products fragment here, and only then does it show the empty text.
        favourite.findViewById(R.id.action_menu_save_favorite).performClick();
        products.onResume();
        assertEquals(View.VISIBLE, products.getView().findViewById(R.id.textview_favorite_ticket_empty).getVisibility());
    }

    @Test
    public void aFeeTypeTickedInAScrolledListIsTheOneTaken() throws Exception {
        ActivityTicketPurchase purchase = open(7);
        StandIn.await(() -> shown(purchase) instanceof PurchaseStopFragment);
        Dialog fees = openFees(purchase, "ticket_types", 2);
        ListView list = fees.findViewById(R.id.listView_TicketTypeList);
        // a screen with room for one row: the second one scrolled into sight and ticked
        list.getLayoutParams().height = list.getChildAt(0).getHeight();
        list.requestLayout();
        list.setSelection(1);
        StandIn.await(() -> list.getFirstVisiblePosition() == 1);
        // ListView children are indexed from the first visible row, so after scrolling, child 0 is
        // adapter position 1. The check is that the tick lands on that position, Child, and not on
        // position 0.
        list.getChildAt(0).performClick();
        fees.findViewById(R.id.button_positive).performClick();
        ViewGroup taken = shown(purchase).getView().findViewById(R.id.TableLayout_SelectedTicketTypesList);
        assertEquals(1, taken.getChildCount());
        assertEquals("Child", ((TextView) taken.getChildAt(0).findViewById(R.id.TextView_TicketDescription)).getText().toString());
    }

    @Test
    public void anUnpaidPurchaseShowsTheUnpaidMessage() throws Exception {
        // No setPaid here, so the fresh server leaves the payment unpaid.
        ActivityTicketPurchase purchase = open(7);
        buySingleTicket(purchase);
        // The expected text is the first entry of the payment error array, compared with what
        // AccountTest.errorMessage reads from the activity; no ticket row may be stored.
        assertEquals(purchase.getResources().getStringArray(R.array.web_service_ticket_payment_errors)[0],
                AccountTest.errorMessage(purchase));
        try (Cursor tickets = purchase.getContentResolver().query(TicketTable.TICKET_URI, null, null, null, null)) {
            assertEquals(0, tickets.getCount());
        }
    }

    @Test
    public void aPeriodTicketAboveTheLimitAsksForThePasswordFirst() throws Exception {
        server.setPaid(true);
        ActivityTicketPurchase purchase = open(8);
        // Buy needs the total and the fee type spinner's adapter in place, so all three are
        // awaited before clicking.
        StandIn.await(() -> shown(purchase) instanceof PeriodTicketFragment
                && shown(purchase).getView().findViewById(R.id.TextView_SelectedTicketTypesTotalValue) != null
                && ((Spinner) shown(purchase).getView().findViewById(R.id.Spinner_fee_type)).getAdapter() != null);
        shown(purchase).getView().findViewById(R.id.Button_Buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.paymentMethod_card).performClick();
        // Paying by card for this product opens a PIN confirmation dialog tagged confirm_pin_form
        // before anything is bought.
        StandIn.await(() -> purchase.getSupportFragmentManager().findFragmentByTag("confirm_pin_form") != null);
        Dialog pin = ((DialogFragment) purchase.getSupportFragmentManager().findFragmentByTag("confirm_pin_form")).getDialog();
        ((EditText) pin.findViewById(R.id.editText_NewValue)).setText("bussen123");
        pin.findViewById(R.id.button_positive).performClick();
        StandIn.await(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        try (Cursor tickets = purchase.getContentResolver().query(TicketTable.TICKET_URI, null, null, null, null)) {
            tickets.moveToFirst();
            assertEquals("period_ticket_30_day", tickets.getString(TicketTable.TicketColumns.TYPE_CODE.getIndex()));
        }
    }

    @Test
    public void aValueCardWithNoTravellersCannotBeBought() throws Exception {
        ActivityTicketPurchase purchase = open(9);
        // the priced fee types come preselected; taking them away leaves nothing to pay
        StandIn.await(() -> shown(purchase) instanceof ValueCardFragment && shown(purchase).getView() != null
                && shown(purchase).getView().findViewById(R.id.Button_Buy).isEnabled());
        // The value card's dialog has one row; clicking it unticks the preselected fee type.
        toggleFirstFeeType(purchase, "ticket_types_from", 1);
        // With nothing ticked the total reads 0,- and Buy must be disabled again.
        assertEquals("0,-", ((TextView) shown(purchase).getView().findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());
        assertFalse(shown(purchase).getView().findViewById(R.id.Button_Buy).isEnabled());
    }
}
