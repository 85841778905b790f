/*
 * Stores one favorite ticket as Gson JSON under a fixed preference key and reads it back; saving
 * again replaces the previous favorite.
 */
package app.favorites;

import android.content.Context;

import com.google.gson.Gson;

import no.dalletro.mobileticket.data.model.Ticket;

public class FavoriteTickets extends PreferenceStore
{
	public static void saveTicket(final Context context, final Ticket ticket)
	{
		String jsonString = new Gson().toJson(ticket);
		PreferenceStore.putString(context, "favorite_ticket", jsonString);
	}

	public static Ticket getTicket(final Context context)
	{
		if (context == null)
			return null;

		final Gson gson = new Gson();
		final String jsonTicket = PreferenceStore.getString(context, "favorite_ticket");
		// A missing key gives a null string, which Gson turns into a null Ticket.
		return gson.fromJson(jsonTicket, Ticket.class);

	}
}
