/*
 * Covers a downloaded ticket on ActivityTicket. Each test buys one ticket directly on a freshly
 * started, paying server and downloads it into the local database. It may then alter the Ticket
 * object in memory before opening it with a fragment_type. Activation goes through the agreement
 * box, the activate button and a confirm dialog. It is checked by the title, QR image, warning
 * dialog, error text or stored flag.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.data.mapping.DateUtils;
import app.data.mapping.DbMappers;
import app.ticket.request2.ProductLoader;

import java.util.Calendar;

import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityTicket;
import no.dalletro.mobileticket.ui.phone.TicketFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Viewing and activating a downloaded ticket. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    /**
     * Each test gets a new server set to paid, and an app that is signed in against it.
     */
    @Before
    public void signIn() throws Exception {
        StandIn.server().setPaid(true);
        StandIn.signIn(RuntimeEnvironment.getApplication());
    }

    /** Downloads my tickets as the main screen does, and returns the one there is. */
    static Ticket download() throws Exception {
        // Waits until exactly one ticket is stored, so a test must have bought exactly one before
        // calling this; the list is queried again to return that ticket.
        ProductLoader.downloadTickets();
        StandIn.await(() -> DbMappers.TicketMapper.queryAll(RuntimeEnvironment.getApplication().getContentResolver()).size() == 1);
        return DbMappers.TicketMapper.queryAll(RuntimeEnvironment.getApplication().getContentResolver()).get(0);
    }

    /**
     * Tests pass 0 for a ticket about to be activated and 1 for one already activated.
     */
    private static ActivityTicket open(Ticket ticket, int type) {
        return Robolectric.buildActivity(ActivityTicket.class, new Intent()
                .putExtra("intent_ticket_object", ticket).putExtra("fragment_type", type)).setup().get();
    }

    private static Fragment shown(ActivityTicket activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void activate(ActivityTicket activity) throws Exception {
        ((CheckBox) shown(activity).getView().findViewById(R.id.checkBox_agreement_check)).setChecked(true);
        shown(activity).getView().findViewById(R.id.button_activate).performClick();
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("activate ticket?") != null);
        Dialog confirm = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("activate ticket?")).getDialog();
        confirm.findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void activatingShowsTheLiveTicketWithItsQrCode() throws Exception {
        StandIn.buyOnServer(RuntimeEnvironment.getApplication(), true, 7, 3, 11, 14, 31);
        ActivityTicket activity = open(download(), 0);
        activate(activity);
        // Done when the live TicketFragment shows a bitmap in its QR button.
        StandIn.await(() -> shown(activity) instanceof TicketFragment && shown(activity).getView() != null
                && ((ImageButton) shown(activity).getView().findViewById(R.id.image_qr_code)).getDrawable() instanceof BitmapDrawable);
        assertEquals(activity.getString(R.string.active_ticket), activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, shown(activity).getView().findViewById(R.id.textview_expired).getVisibility());
        // The stored copy, not the in-memory one, must be marked activated (1).
        assertEquals(1, DbMappers.TicketMapper.queryAll(activity.getContentResolver()).get(0).isTicketActivated());
    }

    @Test
    public void aTicketThatWouldExpireWithinTheHourSaysWhen() throws Exception {
        StandIn.buyOnServer(RuntimeEnvironment.getApplication(), true, 7, 3, 11, 14, 31);
        Ticket ticket = download();
        // Changed only in memory before being passed in: 30 * 60 = 1800 seconds, half an hour of
        // active time.
        ticket.active = 30 * 60;
        ActivityTicket activity = open(ticket, 0);
        activate(activity);
        // Activating a ticket with this little active time opens a warning dialog tagged
        // activate_ticket.
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("activate_ticket") != null);
        Dialog warning = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("activate_ticket")).getDialog();
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MINUTE, 30);
        String shown = ((TextView) warning.findViewById(R.id.textView_custom_dialog_content)).getText().toString();
        // Only the date is compared, taken from now plus 30 minutes; the dialog text doubles as
        // the failure message.
        assertTrue(shown, shown.contains(DateUtils.format(expiry, "dd.MM.yyyy")));
    }

    @Test
    public void aTicketActivatedOnAnotherDeviceIsRefused() throws Exception {
        // Bought with no device hash, as a web purchase.
        StandIn.buyOnServer(RuntimeEnvironment.getApplication(), false, 7, 3, 11, 14, 31);
        Ticket ticket = download();
        // another device of the same user activates the web ticket first
        StandIn.activateOnServer(ticket, "another-device");

        ActivityTicket activity = open(ticket, 0);
        activate(activity);
        // Activating here must fail with the message that the ticket was activated on another
        // device.
        assertEquals(activity.getString(R.string.server_activated_no_other_device), AccountTest.errorMessage(activity));
    }

    @Test
    public void aTicketWhoseActiveTimeIsOverShowsAsExpired() throws Exception {
        StandIn.buyOnServer(RuntimeEnvironment.getApplication(), true, 7, 3, 11, 14, 31);
        Ticket ticket = download();
        // In seconds since the epoch, activation is set active + 60 seconds in the past, so the
        // active time ended a minute ago; with active 1800 the activation lies 1860 seconds back.
        ticket.activation_timestamp_utc = (int) (System.currentTimeMillis() / 1000) - ticket.active - 60;
        ticket.setTicketActivated(1);
        // Opened with fragment_type 1, as an already activated ticket; the title, the expired
        // label and isExpired must all agree.
        ActivityTicket activity = open(ticket, 1);
        StandIn.await(() -> shown(activity) != null && shown(activity).getView() != null);
        assertEquals(activity.getString(R.string.header_title_ticket_expired), activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.textview_expired).getVisibility());
        assertTrue(ticket.isExpired());
    }
}
