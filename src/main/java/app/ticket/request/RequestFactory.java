/*
 * Builds the request objects handed to the request manager, each identified by a fixed numeric
 * type, with a few carrying extras. The activation and login requests also get a random id below
 * 1000000 under the request-id key, so separate calls usually produce distinct requests. The login
 * variant first looks in a given list for a matching type 17 request and reuses it.
 */
package app.ticket.request;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the logic to create new requests for the RequestManager in the MobileTicketApp.
 */
public class RequestFactory {

    /**
     * One generator shared by all calls, supplying the request ids.
     */
    private static Random rand = new Random();

    // The given type is not used; a type 21 request is always created.
    public static Request createRequestOfType(int requestType){
        return new Request(21);
    }

    public static Request createFeeListRequest(){
        return new Request(5);
    }

    public static Request createLineListRequest() {
        return new Request(16);
    }

    public static Request createProductListRequest() {
        return new Request(15);
    }

    public static Request createTicketListRequest() {
        return new Request(6);
    }

    public static Request createLoginRequest() {
        return new Request(13);
    }

    public static Request createRegisterRequest() {
        return new Request(14);
    }

    public static Request createActivationRequest(){
        Request request = new Request(9);
        // Random id from 0 to 999999 distinguishes this activation request from others built the
        // same way.
        request.put("no.dalletro.mobileticket.service.extras.requestId", rand.nextInt(1000000));
        return request;
    }

    /**
     * Returns the first type 17 request in the list whose customer id, username and password all
     * equal the arguments; a null or empty list goes straight to building a new one.
     */
    public static Request findOrCreateSagaLoginRequest(ArrayList<Request> requestList, String Cid, String username, String password){
        Request request = null;
        // Drawn before the search, so a random value is consumed even when an existing request is
        // returned.
        int requestId = rand.nextInt(1000000);

        if (requestList != null) {
            int size = requestList.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    request = requestList.get(i);
                    switch (request.getRequestType()) {
                        case 17:
                            // Return requests where the customerid, username and password matches the parameters:
                            if (request.getString("no.dalletro.mobileticket.extras.saga_customer_id").equals(Cid) &&
                                    request.getString("no.dalletro.mobileticket.extras.saga_username").equals(username) &&
                                    request.getString("no.dalletro.mobileticket.extras.saga_password").equals(password))
                            return request;
                            break;
                        default:
                            break;

                    }
                }
            }
        }
        // The new request is not added to requestList; the caller decides where it is kept.
        request = new Request(17);
        request.put("no.dalletro.mobileticket.service.extras.requestId", requestId);
        request.put("no.dalletro.mobileticket.extras.saga_customer_id", Cid);
        request.put("no.dalletro.mobileticket.extras.saga_username", username);
        request.put("no.dalletro.mobileticket.extras.saga_password", password);
        return request;
    }

}
