/*
 * Drives the start activity under Robolectric through registration, sign-in and password reset,
 * with a server object from StandIn.server() set up before each test and later asked which
 * passwords it mailed. Private helpers switch the pager to a page, fill the registration or login
 * fragment's fields and click, and each test then polls with StandIn.await before asserting on the
 * pager, started activities, saved preferences, the error dialog text or the toast. errorMessage
 * is static and takes any FragmentActivity, so it does not depend on this class's fields.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.config.UserPrefs;

import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityMain;
import no.dalletro.mobileticket.ui.phone.ActivityStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Register, log in and reset the password on the Start screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Reassigned before every test; tests ask it whether a password was mailed to a given address.
     */
    private StandInServer server;
    private ActivityStart start;

    @Before
    public void openStartScreen() throws Exception {
        // Obtained before the activity is built, so it already exists when setup() runs the
        // activity's lifecycle.
        server = StandIn.server();
        // setup() takes the activity through create, start, resume and visible, so its pager and
        // fragments exist when the tests look up views.
        start = Robolectric.buildActivity(ActivityStart.class).setup().get();
    }

    /**
     * Going by which fragment each caller reads after switching, page 1 holds the registration
     * fragment and page 2 the login fragment.
     */
    private void showPage(int page) throws Exception {
        ((ViewPager) start.findViewById(R.id.pager)).setCurrentItem(page);
        // The condition is always true, so the test relies on the call itself, not on the
        // condition, before it reads the new page's views.
        StandIn.await(() -> true);
    }

    /** The message of the error dialog once it shows. */
    static String errorMessage(androidx.fragment.app.FragmentActivity activity) throws Exception {
        // Polls until a fragment tagged errorDialog is added; it is looked up again below because
        // the lambda only yields a boolean.
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("errorDialog") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("errorDialog")).getDialog();
        // Reads the content view of the custom dialog layout, so callers compare the message text
        // and not the title.
        return ((TextView) dialog.findViewById(R.id.textView_custom_dialog_content)).getText().toString();
    }

    private void register(String email) throws Exception {
        showPage(1);
        View registerButton = start.registerFragment.getView().findViewById(R.id.button_register);
        // With the username empty the register button must be disabled.
        assertFalse(registerButton.isEnabled());
        ((EditText) start.registerFragment.getView().findViewById(R.id.editText_username)).setText(email);
        // Typing an email alone enables the button; the terms box is ticked only afterwards, so it
        // plays no part in enabling it.
        assertTrue(registerButton.isEnabled());
        ((CheckBox) start.registerFragment.getView().findViewById(R.id.checkBox_terms)).setChecked(true);
        // The click goes out with the terms box ticked; each caller checks its own outcome.
        registerButton.performClick();
    }

    /**
     * Always signs in as the one known user and only the password varies; remember-login is ticked
     * so the credentials get kept.
     */
    private void logIn(String password) throws Exception {
        showPage(2);
        ((EditText) start.loginFragment.getView().findViewById(R.id.editText_username)).setText("Traveller@example.com");
        ((EditText) start.loginFragment.getView().findViewById(R.id.password)).setText(password);
        ((CheckBox) start.loginFragment.getView().findViewById(R.id.checkBox_remember_login)).setChecked(true);
        // The sign-in status layout must still be hidden before the click.
        assertEquals(View.GONE, start.loginFragment.getView().findViewById(R.id.layout_sign_in_status).getVisibility());
        start.loginFragment.getView().findViewById(R.id.button_sign_in).performClick();
    }

    @Test
    public void registeringMailsAPasswordAndOpensLogIn() throws Exception {
        register("new.traveller@example.com");
        // Registration counts as done when the pager moves to page 2, the login page.
        StandIn.await(() -> ((ViewPager) start.findViewById(R.id.pager)).getCurrentItem() == 2);
        // The server must hold a mailed password for the newly registered address.
        assertNotNull(server.mailedPassword("new.traveller@example.com"));
    }

    @Test
    public void registeringAKnownEmailSaysTheUserExists() throws Exception {
        // The same address logIn uses, in lower case, which the server already knows, so
        // registration ends in the error dialog.
        register("traveller@example.com");
        assertEquals(start.getString(R.string.dialog_error_user_exist_error_message), errorMessage(start));
    }

    @Test
    public void loggingInKeepsTheUserAndOpensTheMainScreen() throws Exception {
        // The password that the successful login test expects the server to accept.
        logIn("bussen123");
        StandIn.await(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(ActivityMain.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        UserPrefs prefs = new UserPrefs(start);
        // The field was typed with a capital letter but the stored username is expected in lower
        // case.
        assertEquals("traveller@example.com", prefs.getUsername());
        assertTrue(prefs.shouldRemember());
        // The stored user must carry the id the server returned for this account.
        assertEquals("101", prefs.getUser().ws_id);
    }

    @Test
    public void aWrongPasswordShowsTheServersAnswer() throws Exception {
        logIn("not-my-password");
        assertEquals(start.getString(R.string.dialog_error_user_wrong_username_and_or_password), errorMessage(start));
        // No activity was started, so the user stays on the start screen.
        assertNull(shadowOf(start).peekNextStartedActivity());
    }

    @Test
    public void resettingThePasswordMailsANewOne() throws Exception {
        showPage(2);
        // The forgotten-password button opens a dialog tagged reset_password.
        start.loginFragment.getView().findViewById(R.id.button_forgotten_password).performClick();
        StandIn.await(() -> start.getSupportFragmentManager().findFragmentByTag("reset_password") != null);
        Dialog dialog = ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("reset_password")).getDialog();
        EditText email = dialog.findViewById(R.id.editText_NewValue);
        // An invalid address first: the click below only sets an error on the field.
        email.setText("not an address");
        dialog.findViewById(R.id.button_positive).performClick();
        assertNotNull(email.getError());

        email.setText("traveller@example.com");
        dialog.findViewById(R.id.button_positive).performClick();
        // Waits until the server has the mailed password and a toast exists before reading its
        // text.
        StandIn.await(() -> server.mailedPassword("traveller@example.com") != null && ShadowToast.getLatestToast() != null);
        // The toast uses a custom view, so its text is read from text_value rather than the
        // standard toast message.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text_value);
        assertEquals(start.getString(R.string.dialog_password_has_been_reset), toast.getText().toString());
    }
}
