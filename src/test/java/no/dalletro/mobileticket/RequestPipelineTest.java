/*
 * Sends a login request straight through TicketDataManager and records which listener callback
 * answers, with what bundle and on which thread. StandIn.server() resets the manager singleton
 * before each test. Each test waits until a callback has fired before checking.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Looper;

import app.ticket.request.TicketDataManager;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import no.dalletro.mobileticket.data.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A request goes through TicketDataManager to the stand-in server and back to its listener. */
@RunWith(RobolectricTestRunner.class)
public class RequestPipelineTest {
    /**
     * One-slot holders written by answered(); a null kind means no callback yet, which login()
     * waits on. JUnit makes a new instance per test, so they start empty.
     */
    private final Bundle[] answer = new Bundle[1];
    private final String[] kind = new String[1];
    private final Thread[] thread = new Thread[1];

    /**
     * Each callback maps to a short kind string; the connection error also carries its status
     * code.
     */
    private final RequestManager.RequestListener listener = new RequestManager.RequestListener() {
        public void onRequestFinished(Request request, Bundle resultData) {
            answered("finished", resultData);
        }

        public void onRequestConnectionError(Request request, int statusCode) {
            answered("connection " + statusCode, null);
        }

        public void onRequestDataError(Request request) {
            answered("data", null);
        }

        public void onRequestCustomError(Request request, Bundle resultData) {
            answered("custom", resultData);
        }
    };

    private void answered(String how, Bundle bundle) {
        kind[0] = how;
        answer[0] = bundle;
        thread[0] = Thread.currentThread();
    }

    @Before
    public void startServer() throws Exception {
        StandIn.server();
    }

    /**
     * Request type 13 with user name and password extras, as StandIn.signIn sends it; the password
     * is passed as given, so callers hash it themselves.
     */
    private void login(String password) throws Exception {
        Request request = new Request(13);
        request.put("no.dalletro.mobileticket.extras.userName", "traveller@example.com");
        request.put("no.dalletro.mobileticket.extras.userPwd", password);
        TicketDataManager.getInstance(RuntimeEnvironment.getApplication()).execute(request, listener);
        StandIn.await(() -> kind[0] != null);
    }

    @Test
    public void loginComesBackOnTheMainLooperWithTheUser() throws Exception {
        login(org.apache.commons.codec.digest.DigestUtils.shaHex("bussen123"));
        assertEquals("finished", kind[0]);
        // The callback must arrive on the main looper's thread, not on any other thread.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        User user = answer[0].getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
        assertEquals("traveller@example.com", user.email);
    }

    @Test
    public void serverErrorComesBackAsCodeAndText() throws Exception {
        // The server refuses this password, so the listener takes the custom-error branch.
        login("0000000000000000000000000000000000000000");
        assertEquals("custom", kind[0]);
        assertEquals(401, answer[0].getInt("no.dalletro.mobileticket.extras.code"));
        // The text keeps its JSON quotes, because the data extra holds the response body as
        // received.
        assertEquals("\"Authentication failed.\"", answer[0].getString("no.dalletro.mobileticket.extras.data"));
    }
}
