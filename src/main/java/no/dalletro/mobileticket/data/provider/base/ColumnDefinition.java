package no.dalletro.mobileticket.data.provider.base;

/**
 * A column of one of the tables in {@link no.dalletro.mobileticket.data.provider.MobileTicketContract}.
 */
public interface ColumnDefinition {
    String getName();
}
