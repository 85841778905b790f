package app.ticket.request;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.RequestManager;

import no.dalletro.mobileticket.data.service.MobileTicketDataService;

/**
 * RequestManager for Mobileticket.
 * Singleton.
 */
public final class TicketDataManager extends RequestManager {

    // Means that only one TicketDataManager can exist in the system.
    private static TicketDataManager instance = null;

    private TicketDataManager(Context context) {
        super(context, MobileTicketDataService.class);
    }

    /**
     * Lazily created and not synchronized. The context from the first call is the one kept; later
     * contexts are ignored.
     */
    public static TicketDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new TicketDataManager(context);
        }
        return instance;
    }
}
