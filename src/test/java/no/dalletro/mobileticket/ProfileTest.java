/*
 * Opens the user profile activity for a signed-in user and drives its edit, card and logout
 * actions under Robolectric. Setup waits until the email field shows the signed-in address, so
 * each test starts from a loaded profile. Edits go through a password dialog tagged
 * confirm_pin_form and are checked against the user stored in UserPrefs. The card test plays the
 * browser's part itself: it fetches the card page and hands its pre block to the payment
 * activity's JavaScript interface, then passes that activity's result code back to the profile.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.config.UserPrefs;
import app.net.HttpClient;

import java.util.HashMap;

import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityPaymentDibs;
import no.dalletro.mobileticket.ui.phone.ActivityStart;
import no.dalletro.mobileticket.ui.phone.ActivityUserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** The profile: read, edit after the password, the card, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private StandInServer server;
    private ActivityUserProfile profile;

    @Before
    public void openProfile() throws Exception {
        server = StandIn.server();
        StandIn.signIn(RuntimeEnvironment.getApplication());
        profile = Robolectric.buildActivity(ActivityUserProfile.class).setup().get();
        // Compares in this order so a null from text() does not throw while the profile is still
        // loading.
        StandIn.await(() -> "traveller@example.com".equals(text(R.id.editText_email_value)));
    }

    /**
     * Returns null when the id is not in the current layout, so the setup wait keeps polling
     * instead of failing.
     */
    private String text(int id) {
        TextView view = profile.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static String toast() {
        // The toast uses a custom view whose text sits in text_value.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_value)).getText().toString();
    }

    /** Edits the receipt address and confirms with the given password. */
    private void saveReceiptEmail(String email, String password) throws Exception {
        // Edit mode must be on before the receipt field is typed into and done is pressed.
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        ((EditText) profile.findViewById(R.id.EditText_ReceiptEmail)).setText(email);
        profile.findViewById(R.id.actionbar_done).performClick();
        // Done does not save by itself; the test first waits for the password dialog.
        StandIn.await(() -> profile.getSupportFragmentManager().findFragmentByTag("confirm_pin_form") != null);
        Dialog pin = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("confirm_pin_form")).getDialog();
        ((EditText) pin.findViewById(R.id.editText_NewValue)).setText(password);
        // The positive button submits the typed password along with the edit.
        pin.findViewById(R.id.button_positive).performClick();
    }

    @Test
    public void theProfileIsSavedAfterThePassword() throws Exception {
        saveReceiptEmail("receipts@example.com", "bussen123");
        // Success shows up as the new receipt address in the stored user.
        StandIn.await(() -> "receipts@example.com".equals(new UserPrefs(profile).getUser().emailReceipt));
        assertEquals(profile.getString(R.string.update_user_success_message_msg), toast());
    }

    @Test
    public void aWrongPasswordSaysSo() throws Exception {
        saveReceiptEmail("receipts@example.com", "not-my-password");
        // A rejected password brings up a dialog tagged wrong_password.
        StandIn.await(() -> profile.getSupportFragmentManager().findFragmentByTag("wrong_password") != null);
        // The stored receipt address is unchanged, so nothing was saved.
        assertEquals("traveller@example.com", new UserPrefs(profile).getUser().emailReceipt);
    }

    @Test
    public void theCardIsDeleted() throws Exception {
        profile.findViewById(R.id.button_delete_card).performClick();
        // An always-true condition; the test relies on the call itself before it takes the latest
        // dialog.
        StandIn.await(() -> true);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is confirmed through the dialog's positive button and shows up as an empty
        // card number in the stored user.
        StandIn.await(() -> new UserPrefs(profile).getUser().cardNumber.isEmpty());
    }

    @Test
    public void aRefusedCardRegistrationSaysTheCardWasNotAccepted() throws Exception {
        profile.findViewById(R.id.button_add_card).performClick();
        // Add card starts the payment activity; its intent is used to build a real instance of
        // that activity.
        Intent started = shadowOf(profile).getNextStartedActivity();
        ActivityPaymentDibs dibs = Robolectric.buildActivity(ActivityPaymentDibs.class, started).setup().get();
        WebView web = dibs.findViewById(R.id.webView_payex);
        ShadowWebView page = shadowOf(web);
        // the browser's part: the card page the server sent the app to, then the app's script hands over its <pre>
        HashMap<String, String> user = new HashMap<>();
        user.put("usr", "traveller@example.com");
        user.put("pwd", new UserPrefs(profile).getPassword());
        // Asks the server for the card page URL using the password kept in UserPrefs.
        String cardPage = new org.json.JSONObject(HttpClient.request(app.config.ApiUrls.cardQueryUrl, 4, user).body).getString("redirectUrl");
        String html = HttpClient.request(cardPage, 0, new HashMap<>()).body;
        // Reports the page as finished to the activity's WebViewClient, as a browser would, before
        // the script's callback is delivered.
        page.getWebViewClient().onPageFinished(web, cardPage);
        // The object registered under the name HTMLOUT is called by reflection, and setAccessible
        // lets the call through even when its class is not public.
        Object bridge = page.getJavascriptInterface("HTMLOUT");
        java.lang.reflect.Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        // Passes only the text between the pre tags; the 5 skips the five characters of the
        // opening tag.
        processHtml.invoke(bridge,
                html.substring(html.indexOf("<pre>") + 5, html.indexOf("</pre>")));
        // The payment activity must already have set this exact result code before it is handed to
        // the profile.
        assertEquals(20482, shadowOf(dibs).getResultCode());

        // The profile gets the original intent and that code with no data, and must turn them into
        // the not-accepted toast.
        shadowOf(profile).receiveResult(started, shadowOf(dibs).getResultCode(), null);
        assertEquals(profile.getString(R.string.register_card_response_card_not_accepted), toast());
    }

    @Test
    public void loggingOutReturnsToTheStartScreen() throws Exception {
        shadowOf(profile).clickMenuItem(R.id.action_main_logout);
        // Logout starts the start activity and leaves the stored password as an empty string.
        assertEquals(ActivityStart.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new UserPrefs(profile).getPassword());
    }
}
