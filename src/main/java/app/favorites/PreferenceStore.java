/*
 * Wraps two stores: a SharedPreferences file named after ActivityMain's package, holding plain
 * string values, and the content provider's modified-since table, which maps a table name to the
 * Last-Modified value recorded for it. Subclasses such as FavoriteTickets use the string helpers,
 * while getLastModified and setLastModified read and upsert one row per table name.
 */
package app.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import no.dalletro.mobileticket.data.provider.MobileTicketContract.ModifiedSinceTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.ModifiedSinceTable.ModifiedSinceColumns;

import no.dalletro.mobileticket.ui.phone.ActivityMain;

public class PreferenceStore
{

	public static final String packageName = ActivityMain.class.getPackage().getName();

	/**
	 * The name is the package name plus ".sharedPrefs", so every caller shares one preferences
	 * file.
	 */
	protected static final String prefsName = packageName + ".sharedPrefs";

	public static String getString(Context context, String key)
	{
		return getPreferences(context).getString(key, null);
	}

	private static SharedPreferences getPreferences(Context context)
	{
		// MODE_MULTI_PROCESS asks the system to reload the file, so values written by another
		// process of the app are seen.
		return context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
	}

	public static void putString(Context context, String key, String value)
	{
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(key, value);
		// apply updates memory at once and writes to disk in the background, so a getString that
		// follows in this process already sees the value.
		editor.apply();
	}

	private static SharedPreferences.Editor getEditor(Context context)
	{
		return getPreferences(context).edit();
	}

	/**
	 * The Last-Modified the server gave for a table's data, kept in dBif_modified_since
	 * (cleared with the cached data at login); null when none is stored.
	 */
	public static String getLastModified(Context context, String tableName)
	{
		Cursor cursor = context.getContentResolver().query(ModifiedSinceTable.MODIFIED_SINCE_URI,
				new String[] { ModifiedSinceColumns.IF_MODIFIED_SINCE.getName() },
				ModifiedSinceColumns.TABLE_NAME.getName() + " = ?", new String[] { tableName }, null);
		// A provider that returns no cursor is treated the same as having no stored value.
		if (cursor == null)
			return null;
		try
		{
			// Only the first matching row is read; with no row the result is null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	public static void setLastModified(Context context, String tableName, String lastModified)
	{
		ContentValues values = new ContentValues();
		values.put(ModifiedSinceColumns.TABLE_NAME.getName(), tableName);
		values.put(ModifiedSinceColumns.IF_MODIFIED_SINCE.getName(), lastModified);
		// Update first and insert only when no row matched, so a second call for the same table
		// name replaces its value instead of adding another row.
		if (context.getContentResolver().update(ModifiedSinceTable.MODIFIED_SINCE_URI, values,
				ModifiedSinceColumns.TABLE_NAME.getName() + " = ?", new String[] { tableName }) == 0)
			context.getContentResolver().insert(ModifiedSinceTable.MODIFIED_SINCE_URI, values);
	}
}
