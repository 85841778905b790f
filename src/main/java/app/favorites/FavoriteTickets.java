package app.favorites;

import android.content.Context;

import d.c.c.e_2;

import no.dalletro.mobileticket.data.model.Ticket;

public class FavoriteTickets extends PreferenceStore
{
	public static void saveTicket(final Context context, final Ticket ticket)
	{
		String jsonString = new e_2().a(ticket);
		PreferenceStore.putString(context, "favorite_ticket", jsonString);
	}

	public static Ticket getTicket(final Context context)
	{
		if (context == null)
			return null;

		final e_2 gson = new e_2();
		final String jsonTicket = PreferenceStore.getString(context, "favorite_ticket");
		return gson.a(jsonTicket, Ticket.class);

	}
}
