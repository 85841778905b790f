package no.dalletro.mobileticket.data.service;

import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import app.error.ServerException;
import app.ticket.action.ActivateTicketAction;
import app.ticket.action.AddTicketAction;
import app.ticket.action.BusStopSyncOperation;
import app.ticket.action.DownloadTicketsAction;
import app.ticket.action.FeeListOperation;
import app.ticket.action.LineListOperation;
import app.ticket.action.LogOperation;
import app.ticket.action.LoginAction;
import app.ticket.action.LoginOperation;
import app.ticket.action.LogoutAction;
import app.ticket.action.ProductSyncOperation;
import app.ticket.action.SendCartOperation;
import app.ticket.action.SubscribeReceiptsAction;
import app.ticket.action.TimetableOperation;
import app.ticket.action.UpdateUserAction;
import app.ticket.action.VehiclePositionOperation;

/**
 * Runs the Mobileticket requests: one operation per request type.
 */
public class MobileTicketDataService extends RequestService {

    /** Request types of the operations that no screen sends yet. */
    public static final int REQUEST_TYPE_BUS_STOPS = 20;
    public static final int REQUEST_TYPE_LOG = 22;
    public static final int REQUEST_TYPE_CART_RULES = 23;

    @Override
    public Operation getOperationForType(int requestType) {
        switch (requestType) {
            case 0:
            case 13:
                return new LoginAction();
            case 1:
                return new UpdateUserAction();
            case 5:
                return new FeeListOperation();
            case 6:
                return new DownloadTicketsAction();
            case 8:
                return new AddTicketAction();
            case 9:
                return new ActivateTicketAction();
            case 12:
                return new LogoutAction();
            case 14:
                return new SubscribeReceiptsAction();
            case 15:
                return new ProductSyncOperation();
            case 16:
                return new LineListOperation();
            case 17:
                return new VehiclePositionOperation();
            case 18:
                return new LoginOperation();
            case 19:
                return new TimetableOperation();
            case REQUEST_TYPE_BUS_STOPS:
                return new BusStopSyncOperation();
            case REQUEST_TYPE_LOG:
                return new LogOperation();
            case REQUEST_TYPE_CART_RULES:
                return new SendCartOperation();
            default:
                throw new IllegalArgumentException("No operation for request type " + requestType);
        }
    }

    /**
     * The HTTP status and the server's text of a failed request, as the screens read them.
     */
    @Override
    public Bundle onCustomRequestException(Request request, CustomRequestException exception) {
        Bundle bundle = new Bundle();
        Throwable cause = exception.getCause();
        bundle.putInt("no.dalletro.mobileticket.extras.code",
                cause instanceof ServerException ? ((ServerException) cause).getCode() : -1);
        bundle.putString("no.dalletro.mobileticket.extras.data", exception.getMessage());
        return bundle;
    }
}
