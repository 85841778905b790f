package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;

import no.dalletro.mobileticket.ui.phone.ActivityMain;

public class PreferenceStore
{

	public static final String packageName = ActivityMain.class.getPackage().getName();

	protected static final String prefsName = packageName + ".sharedPrefs";

	public static String getString(Context context, String key)
	{
		return getPreferences(context).getString(key, null);
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
	}

	public static void putString(Context context, String key, String value)
	{
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(key, value);
		editor.apply();
	}

	private static SharedPreferences.Editor getEditor(Context context)
	{
		return getPreferences(context).edit();
	}
}
