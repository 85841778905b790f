/*
 * Builds ticket-service requests from the stored login and the hashed device id, and runs them
 * through the shared TicketDataManager with this one lazily created object as listener. Each reply
 * is reposted as an event on the default EventBus. The static entry points each fetch the instance
 * and call one private sender. Every sender records its Request in pendingRequests, and every
 * callback removes it again before posting. The same request type maps to one event class on
 * success and another on failure, so subscribers tell the outcome apart by the event type they
 * receive.
 */
package app.ticket.request2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import app.config.UserPrefs;
import app.ticket.parse.FeeParser;
import app.ticket.request.TicketDataManager;
import app.ticket.request.RequestFactory;
import app.error.UnknownException;
import app.ui.args.BundleArgs;
import app.ui.args.DialogArgs;
import app.ui.args.EventArgs;
import app.ui.args.FilterArgs;
import app.ui.args.ListArgs;
import app.ui.args.ModelArgs;
import app.ui.args.ModelHolder;
import app.ui.args.PaymentArgs;
import app.ui.args.RouteArgs;
import app.ui.args.ScreenArgs;
import app.ui.args.SearchArgs;
import app.ui.args.SpecialFeeArgs;
import app.ui.args.StepArgs;
import app.data.mapping.CryptoUtil;
import app.data.mapping.DeviceInfo;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import no.dalletro.application.RRApp;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.model.User;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class ProductLoader implements RequestManager.RequestListener {

    /**
     * The only context kept is the one from RRApp.getAppContext(), set once in the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    private static ProductLoader instance;

    private Context context;
    protected UserPrefs userPrefs;
    protected TicketDataManager requestManager;
    /**
     * Requests sent but not yet answered; dispatchResponse or onRequestFinished removes each one
     * when its callback arrives.
     */
    protected ArrayList<Request> pendingRequests;

    /**
     * Credentials are not cached here; each sender reads them from userPrefs at send time, so a
     * changed login applies to the next request.
     */
    private ProductLoader() {
        context = RRApp.getAppContext();
        userPrefs = new UserPrefs(context);
        requestManager = TicketDataManager.getInstance(context);
        pendingRequests = new ArrayList<>();
    }

    /**
     * The time is in whole seconds, so 12345678901 ms becomes 12345678; a fresh map is built on
     * every call.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> h = new HashMap<>();
        String hashedDeviceId = DeviceInfo.getHashedDeviceId();
        long now = Calendar.getInstance().getTimeInMillis()/1000;
        h.put("X-Device-Hash", hashedDeviceId);
        h.put("X-Request-Time", String.valueOf((int) now));
        return h;
    }

    /**
     * Synchronized so that two first callers cannot each create their own instance.
     */
    public static synchronized ProductLoader getInstance() {
        if (instance == null) {
            instance = new ProductLoader();
        }

        return instance;
    }

    public static HashMap<String, String> getHeaders() {
        return getInstance().buildHeaders();
    }

    // True while an activation (request type 9) is still waiting for its answer.
    private boolean hasPendingActivation() {

        // Linear scan, so the cost grows with the number of requests still waiting.
        for(Request request : pendingRequests) {
            if(request.getRequestType() == 9) {
                return true;
            }
        }

        return false;

    }

    /**
     * All three error callbacks end here; connection and data errors pass a null bundle, so no
     * error text is read and routing goes straight to the type switch.
     */
    private void dispatchResponse(Request request, Bundle result) {

        pendingRequests.remove(request);

        EventBus bus = EventBus.getDefault();

        String error = null;

        if(result != null) {
            error = result.getString("no.dalletro.mobileticket.extras.data");
        }

        // A reply saying "update needed" is posted as its own event, whatever the request was.
        if(error != null) {
            // Quotes and newlines are stripped and case is ignored, so a body such as "\"Update
            // Needed\"\n" still matches.
            String error2Check = error.replaceAll("[\"\n]", "");

            if(error2Check.equalsIgnoreCase("update needed")) {
                bus.post(new PaymentArgs(request, result));
                return;
            }
        }

        // Error events per request type; any type not listed here is posted as SearchArgs.
        switch (request.getRequestType()) {
            case 9:
                bus.post(new ModelArgs(request, result));
                break;

            case 1:
                bus.post(new SpecialFeeArgs(request, result));
                break;

            case 16:
                bus.post(new DialogArgs(request, result));
                break;

            case 6:
                bus.post(new StepArgs(request, result));
                break;

            case 15:
                bus.post(new EventArgs(request, result));
                break;

            default:
                bus.post(new SearchArgs(request, result));

        }

    }

    /**
     * If getPublicKeyPem throws one of the three caught exceptions or returns null,
     * UnknownException is thrown and nothing is queued or sent.
     */
    private void sendTicketListRequest() throws UnknownException {
        String username = userPrefs.getUsername();
        String password = userPrefs.getPassword();
        String hashedDeviceId = DeviceInfo.getHashedDeviceId();
        String publicKey = null;

        try {
            publicKey = CryptoUtil.getPublicKeyPem(context);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
        }

        if(publicKey == null) {
            throw new UnknownException();
        }

        Request request = RequestFactory.createTicketListRequest();

        request.put("no.dalletro.mobileticket.extras.userName", username);
        request.put("no.dalletro.mobileticket.extras.userPwd", password);
        request.put("no.dalletro.mobileticket.extras.deviceHash", hashedDeviceId);
        request.put("no.dalletro.mobileticket.extras.publicKey", publicKey);

        // Queued before execute, so the request is already pending when any callback for it
        // arrives.
        pendingRequests.add(request);

        requestManager.execute(request, this);
    }

    /**
     * Built as a type-1 request directly rather than through RequestFactory; its reply posts
     * RouteArgs on success and SpecialFeeArgs on error.
     */
    private void sendUpdateUser(User user) {

        String username = userPrefs.getUsername();
        String password = userPrefs.getPassword();

        Request request = new Request(1);

        request.put("no.dalletro.mobileticket.extras.userName", username);
        request.put("no.dalletro.mobileticket.extras.userPwd", password);
        request.put("no.dalletro.mobileticket.extras.getUserData", user);

        pendingRequests.add(request);

        requestManager.execute(request, this);

    }

    private void sendProductListRequest() {
        Request request = RequestFactory.createProductListRequest();
        requestManager.execute(request, this);
        pendingRequests.add(request);
    }

    /**
     * Only one activation may be open at a time: a second call while one is pending returns
     * silently and is dropped, not queued.
     */
    private void sendActivation(Ticket ticket) {

        if(hasPendingActivation()) {
            return;
        }

        String username = userPrefs.getUsername();
        String password = userPrefs.getPassword();
        String hashedDeviceId = DeviceInfo.getHashedDeviceId();

        TicketDataContainer ticketDataContainer = new TicketDataContainer();
        ticketDataContainer.ticket = ticket;
        // Fees are parsed from the ticket's order lines together with its route, line and product
        // ids; if parsing fails, ticketFeeData keeps whatever the container had by default.
        try {
            ticketDataContainer.ticketFeeData = FeeParser.parseFees(ticket.ticket_order_lines, false, ticket.route_id, ticket.line_id, ticket.product_id);
        } catch (JSONException e) {
            // the ticket is activated without its order lines
        }

        Request request = RequestFactory.createActivationRequest();

        request.put("no.dalletro.mobileticket.extras.userName", username);
        request.put("no.dalletro.mobileticket.extras.userPwd", password);
        request.put("no.dalletro.mobileticket.extras.deviceHash", hashedDeviceId);
        request.put("no.dalletro.mobileticket.extras.crudTicketAddTicketData", ticketDataContainer);

        pendingRequests.add(request);

        requestManager.execute(request, this);
    }

    /**
     * Unlike the other requests, this one uses plain keys for the product id and topology name
     * rather than the extras prefix.
     */
    private void sendLineListRequest(String productId, String topologyName) {

        Request request = RequestFactory.createLineListRequest();
        request.put("product_id", productId);
        request.put("product_topology_name", topologyName);

        requestManager.execute(request, this);
        pendingRequests.add(request);

    }

    /**
     * The static entry points return right after sending; results arrive only as EventBus events.
     */
    public static void requestLines(String productId, String topologyName) {
        getInstance().sendLineListRequest(productId, topologyName);
    }

    public static void refreshProducts() {
        getInstance().sendProductListRequest();
    }

    public static void updateUser(User user) {
        getInstance().sendUpdateUser(user);
    }

    /**
     * The only entry point that can throw, because of the public key check in
     * sendTicketListRequest.
     */
    public static void downloadTickets() throws UnknownException {
        getInstance().sendTicketListRequest();
    }

    public static void activateTicket(Ticket ticket) {
        getInstance().sendActivation(ticket);
    }

    /**
     * The error code is not forwarded; subscribers get the request with a null bundle.
     */
    @Override
    public void onRequestConnectionError(Request r, int errorCode) {
        dispatchResponse(r, null);
    }

    @Override
    public void onRequestDataError(Request r) {
        dispatchResponse(r, null);
    }

    /**
     * The custom error bundle is passed on so that dispatchResponse can check it for the
     * update-needed reply.
     */
    @Override
    public void onRequestCustomError(Request r, Bundle b) {
        dispatchResponse(r, b);
    }


    @Override
    public void onRequestFinished(Request r, Bundle b) {

        // Removed before posting, so a subscriber reacting to an activation result can already
        // start the next activation.
        pendingRequests.remove(r);

        EventBus bus = EventBus.getDefault();

        // On success there is no update-needed check, and any type not listed here is posted as
        // FilterArgs.
        switch (r.getRequestType()) {
            case 9:
                bus.post(new BundleArgs(r, b));
                break;

            case 1:
                bus.post(new RouteArgs(r, b));
                break;

            case 16:
                bus.post(new ModelHolder(r, b));
                break;

            case 6:
                bus.post(new ListArgs(r, b));
                break;

            case 15:
                bus.post(new ScreenArgs(r, b));
                break;

            default:
                bus.post(new FilterArgs(r, b));

        }

    }

}
