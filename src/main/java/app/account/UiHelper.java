/*
 * Shared view helpers: one tracked progress dialog that can be shown and later dismissed from
 * anywhere, a custom action bar with an optional up button, and a formatter that turns a
 * separator-joined route string in a TextView into stacked stop lines with icons. The progress
 * calls share the static progressDialog field, so dismissProgressDialog only has an effect after a
 * show call has stored a dialog there.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TabStopSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import app.config.AppConfig;
import app.ticket.dialog.ProgressDialogFragment;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.regex.Pattern;

import no.dalletro.android.widget.LazyDrawableSpan;
import no.dalletro.mobileticket.flybuss.tide.R;

public class UiHelper
{
	/**
	 * Holds only the most recent dialog; showing another overwrites it, so dismissProgressDialog
	 * reaches just the latest one.
	 */
	public static DialogFragment progressDialog;

	public static void showProgressDialog(final FragmentActivity activity, final Fragment targetFragment, final int requestId, final int titleId, final int messageId, final boolean cancelable)
	{
		// Activity must be non-null here, because getString runs before the null check in the
		// delegate.
		showProgressDialogWithText(activity, targetFragment, requestId, activity.getString(titleId), activity.getString(messageId), cancelable);
	}

	public static void showProgressDialogWithText(final FragmentActivity activity, final Fragment targetFragment, final int requestId, final String title, final String message, final boolean cancelable)
	{
		// A null or finishing activity shows nothing and leaves progressDialog unchanged.
		if ((activity == null) || activity.isFinishing())
			return;

		progressDialog = ProgressDialogFragment.newInstance(title, message, true);
		progressDialog.setTargetFragment(targetFragment, requestId);
		progressDialog.setCancelable(cancelable);
		progressDialog.show(activity.getSupportFragmentManager(), "progress");

	}

	public static void dismissProgressDialog()
	{
		// Any exception from dismiss is swallowed, for example an IllegalStateException after the
		// activity state has been saved, so callers can call this unconditionally.
		try
		{
			if (progressDialog != null)
				progressDialog.dismiss();
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Initialize the actionbar action bar.
	 */
	public static ActionBar setupActionBar(final Activity activity, final ActionBar actionBar, final boolean showUp)
	{
		if (showUp)
		{
			// The up layout is inflated without a parent so it can be set as the custom view; its
			// up button navigates to the activity's declared parent within the same task.
			View customNav = activity.getLayoutInflater().inflate(R.layout.actionbar_main_logo_up, null);
			customNav.findViewById(R.id.actionbar_up).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NavUtils.navigateUpFromSameTask(activity);
				}
			});

			actionBar.setCustomView(customNav);
		}
		else
			actionBar.setCustomView(R.layout.actionbar_main_logo);

		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, and the
		// setters around it agree with that, so only the custom view shows, with no logo, home, up
		// arrow or title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		return actionBar;
	}


	public static boolean applyStopSpans(final Context context, final TextView view)
	{
		if (context == null)
			return false;

		// 32 dp converted to pixels for the current screen, e.g. 64 px at density 2.0, is used as
		// the tab stop that lines up stop names after their icons.
		final int dips32 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
		return applyStopSpansWithTabStop(context, view, dips32);
	}

	public static boolean applyStopSpansWithTabStop(final Context context, final TextView view, final int tabStop)
	{
		if ((context == null) || (view == null))
			return false;

		final String originalString = view.getText().toString();

		//Single split
		String splitChar = "";
		if (!TextUtils.isEmpty(originalString))
		{
			// The first symbol from AppConfig.arrowSymbols that occurs in the text wins; later
			// symbols are not tried even if they are also present.
			for (String split : AppConfig.arrowSymbols)
			{
				if (originalString.contains(split))
				{
					splitChar = split;
					break;
				}
			}
		}

		// Empty text, or text with none of the symbols, is left untouched and false is returned.
		if (TextUtils.isEmpty(splitChar))
			return false;

		// Pattern.quote makes the split literal, so regex characters in the symbol need no
		// escaping. split drops trailing empty parts, so text made only of the symbol yields zero
		// parts and returns false below.
		final String[] splittedStopStrings = originalString.split(Pattern.quote(splitChar));

		if (splittedStopStrings.length < 1)
			return false;

		final SpannableStringBuilder stopBuilder = new SpannableStringBuilder();

		// Each part becomes a line "+\t<name>" whose "+" is covered by a stop icon, and a
		// connector line "+\t\n" with the connect icon goes between consecutive stops. Parts A and
		// B give an icon-A line, a connector line and an icon-B line, with no newline after the
		// last stop.
		for (int i = 0; i < splittedStopStrings.length; i++)
		{
			// Trim space
			String string = splittedStopStrings[i].trim();

			// Trim to 25 characters if longer
			if (string.length() > 25)
				string = string.substring(0, 25);

			string = "+\t" + string;

			if (i < splittedStopStrings.length - 1)
				string += "\n";

			final SpannableString spannableString = new SpannableString(string);
			// pos is always 0 because the prefix starts the string, so each icon span covers
			// exactly the "+" character.
			final int pos = string.indexOf("+");

			// Prefix with an airport icon for airport stops, a bus stop icon otherwise
			String lowStr = string.toLowerCase();
			// The 25-character cut happens before this test, so a keyword lying beyond character
			// 25 does not select the airport icon.
			if (lowStr.contains("flyplass")
					|| lowStr.contains("airport")
					|| lowStr.contains("lufthavn")
					|| lowStr.contains("flyterminal"))
			{
				spannableString.setSpan(new LazyDrawableSpan(context.getApplicationContext(), R.drawable.ic_line_airport), pos, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			else
			{
				spannableString.setSpan(new LazyDrawableSpan(context.getApplicationContext(), R.drawable.ic_line_bus_stop), pos, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			stopBuilder.append(spannableString);

			if (i < splittedStopStrings.length - 1)
			{
				string = "+\t" + "\n";
				final SpannableString spannableString2 = new SpannableString(string);
				spannableString2.setSpan(new LazyDrawableSpan(context.getApplicationContext(), R.drawable.ic_line_connect), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				stopBuilder.append(spannableString2);
			}
		}

		// A non-positive tabStop skips the span and leaves the view's default tab stops.
		if (tabStop > 0)
			stopBuilder.setSpan(new TabStopSpan.Standard(tabStop), 0, stopBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Clearing the transformation method makes the view display the spanned text exactly as
		// built.
		view.setTransformationMethod(null);

		view.setText(stopBuilder, TextView.BufferType.SPANNABLE);
		// Keeps the current typeface family and only forces it to bold.
		view.setTypeface(view.getTypeface(), Typeface.BOLD);
		return true;
	}
}
