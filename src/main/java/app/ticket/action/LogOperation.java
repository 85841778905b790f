/*
 * Sends one log message to the log endpoint as a POST whose form parameters include the user,
 * ticket, type and a flag for saving to the database. Callers can set these values through
 * sendLog, which stores them on the instance and then runs execute. Calling execute directly sends
 * the defaults set in the constructor. The message text comes from the request, and any
 * IllegalStateException from the connection is swallowed, so a failed log never stops the caller.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import app.ticket.request2.ProductLoader;
import app.config.ApiUrls;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;

public class LogOperation implements Operation {
    /**
     * These fields keep values between calls, so a reused instance sends whatever sendLog last
     * stored.
     */
    private String userId;
    private String ticketId;
    private String type;
    private boolean savingLogToDb;

    public LogOperation() {
        this.userId = "-1";
        this.ticketId = null;
        this.type = "UNKNOWN";
        this.savingLogToDb = false;
    }


    public Bundle sendLog(Context context, Request request, String user_id, int ticket_id, String type, boolean saving_log_to_db ) throws ConnectionException {
        this.userId = user_id;
        try {
            // A ticket_id of zero or less leaves ticketId unchanged. It stays null on a fresh
            // instance, and on a reused one it keeps the id from an earlier call.
            if (ticket_id > 0) {
                this.ticketId = String.valueOf(ticket_id);
            }
        } catch (Exception e) {
        }
        this.type = type;
        this.savingLogToDb = saving_log_to_db;
        return execute(context, request);
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("message", request.getString("no.dalletro.mobileticket.extras.log.sMessage"));
        params.put("user_id", userId);
        // ticketId can be null here, so the ticket_id parameter may be put with a null value.
        params.put("ticket_id", ticketId);
        params.put("type", type);
        params.put("is_saving_log_to_db", String.valueOf(savingLogToDb));

        String url = ApiUrls.logQueryUrl;
        try {
            NetworkConnection httpRequest = new NetworkConnection(context, url);
            httpRequest.setMethod(NetworkConnection.Method.POST);
            httpRequest.setParameters(params);
            httpRequest.setHeaderList(ProductLoader.getHeaders());
            // The connection result is not read, and the method returns null whether or not the
            // server accepted the log.
            httpRequest.execute();
        } catch (IllegalStateException e) {

        }

        return null;
    }
}
