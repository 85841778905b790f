/*
 * Fetches timetable XML through TicketDataManager as soon as it is constructed, converts it to
 * JSON and hands it to TimetableParser for storage, then tells the owning context through
 * TimetableListener, which that context must implement. The listener is called on success and on
 * each error callback, so it signals that the request ended rather than that data arrived.
 * Afterwards loadElements reads the stored rows back, stop by stop, for a given day and target
 * time, filling elements and airportElement with each stop's times and chosen time.
 */
package app.timetable;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import app.config.UserPrefs;
import app.data.mapping.DbMappers;
import app.data.mapping.DbMappers.TimetableMapper;
import app.ticket.parse.TimetableParser;
import app.ticket.request.TicketDataManager;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;

import no.dalletro.mobileticket.data.model.NbTimetableElement;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.TimetableTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.TimetableTable.TimetableColumns;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class NbTimetableLoader implements RequestManager.RequestListener
{
	// Listener interface
	public interface TimetableListener
	{
		public void onTimetableLoaded();
	}

	public enum TimetableDirection
	{
		DEPARTURE,
		ARRIVAL
	}

	//Parent activity
	private Context context;

	/**
	 * Used only to record the timetable's last-modified value after a successful parse.
	 */
	private UserPrefs settings;
	private TimetableListener listener;
	/**
	 * Filled by loadElements and cleared at its start; getElements returns this same list object,
	 * so callers see it change on the next load.
	 */
	private ArrayList<NbTimetableElement> elements;
	/**
	 * Set by loadElements only for the airport stop in direction 1, and never cleared between
	 * loads, so an earlier value stays when a later load finds none.
	 */
	private NbTimetableElement airportElement;
	/**
	 * Scratch calendar that formatTime reuses on every call.
	 */
	private Calendar timeCalendar;

	public NbTimetableLoader(Context context)
	{
		this.context = context;
		settings = new UserPrefs(context);
		elements = new ArrayList<NbTimetableElement>();
		timeCalendar = Calendar.getInstance();

		//Verify activity
		try
		{
			// The cast runs before the request is sent, so a context that does not implement
			// TimetableListener fails construction with a ClassCastException naming it.
			listener = (TimetableListener) context;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement TimeTableLoaded interface");
		}

		// Request timetable data
		TicketDataManager.getInstance(this.context).execute(new Request(19), this);
	}


	/**
	 * Parse timetable XML and hand it to the timetable parser
	 */
	private void parseAndStore(String timetableXml) throws XmlPullParserException, IOException, ParseException, ParserConfigurationException, SAXException
	{
		JSONObject jsonRootObject = null;
		try
		{
			// org.json's XML converter turns the document into nested JSON objects; a
			// JSONException is rethrown as SAXException so that the catch branches in
			// onRequestFinished handle it.
			jsonRootObject = XML.toJSONObject(timetableXml);
		}
		catch (JSONException e)
		{
			Log.e("JSON exception", e.getMessage());
			throw new SAXException(e);
		}
		TimetableParser parser = new TimetableParser();
		parser.updateTimetables(context, jsonRootObject);
	}


	/**
	 * Get list of stops + corresponding time elements
	 */
	public ArrayList<NbTimetableElement> getElements()
	{
		return elements;
	}

	/**
	 * Get current day of week
	 */
	public int getDayOfWeek()
	{
		Calendar cal = Calendar.getInstance();
		// Uses Calendar numbering, where SUNDAY is 1 and SATURDAY is 7, the same constants
		// loadElements compares against.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek;
	}

	/**
	 * Fetch stops with their times for the given day
	 */
	public void loadElements(int dayOfWeek, int custom_hour, Calendar requested_time)
	{
		// Check if hour is custom
		boolean custom = false;
		// custom_hour is an index into each stop's time list; any negative value means picking the
		// time nearest requested_time instead.
		if (custom_hour >= 0)
			custom = true;

		// Clear list
		elements.clear();

		String selectStr = "";

		// Saturday and Sunday get their own selections and every other day uses the normal-day
		// one. The selection applies only to each stop's times query, not to the stop list.
		if (dayOfWeek == Calendar.SATURDAY)
			selectStr += DbMappers.TimetableMapper.SELECTION_SATURDAYS;
		else if (dayOfWeek == Calendar.SUNDAY)
			selectStr += TimetableMapper.SELECTION_SUNDAYS;
		else
			selectStr += TimetableMapper.SELECTION_NORMAL_DAYS;

		// Returns one row per distinct stop, ordered by stop; each stop's times are then queried
		// separately.
		Cursor cursor = context.getContentResolver().query(TimetableTable.TIMETABLE_URI,
				TimetableMapper.PROJECTION_DISTINCT_STOPS,
				null,
				null,
				TimetableMapper.ORDER_BY_STOP);

		if (cursor == null)
			return;

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				int stopId = cursor.getInt(0);

				// Add stop select
				String select = selectStr + " AND " + TimetableTable.TimetableColumns.STOP_ID + " = " + stopId;

				// Get cursor
				final ContentResolver cr = context.getContentResolver();
				// Returns this stop's times for the chosen day type in time order, so the counter
				// i matches positions in alTimes.
				Cursor timesCursor = cr.query(TimetableTable.TIMETABLE_URI,
						null,
						select,
						null,
						TimetableMapper.ORDER_BY_TIME);

				// Proceed to fetch times
				if (timesCursor != null && timesCursor.getCount() > 0)
				{
					timesCursor.moveToFirst();
					Calendar timeCompare = Calendar.getInstance();
					NbTimetableElement obj = new NbTimetableElement();
					int i = 0;
					int gotClosest = 0;
					boolean first = true;
					Calendar closest_time_cal = null;

					while (!timesCursor.isAfterLast())
					{
						// Stop metadata comes from the first time row only; later rows add just
						// their times.
						if (first)
						{
							obj.id = timesCursor.getInt(TimetableColumns._ID.getIndex());
							obj.stop_id = timesCursor.getInt(TimetableColumns.STOP_ID.getIndex());
							obj.day_type = timesCursor.getString(TimetableColumns.DAY_TYPE.getIndex());
							obj.direction = timesCursor.getInt(TimetableColumns.DIRECTION.getIndex());
							obj.name = timesCursor.getString(TimetableColumns.NAME.getIndex());
							obj.tripType = timesCursor.getInt(TimetableColumns.TRIP_TYPE.getIndex());
							obj.deleted = timesCursor.getInt(TimetableColumns.DELETED.getIndex());
							obj.databaseStopPosition = i;

							first = false;
						}

						long long_time = timesCursor.getLong(TimetableColumns.TIME.getIndex());
						String formattedTime = formatTime(long_time);

						// Add to arraylist
						obj.alTimes.add(formattedTime);

						// Correct date for comparing
						timeCompare.setTimeInMillis(long_time);
						// Keeps only the time of day from the stored value and replaces the date
						// fields with requested_time's date, so the comparison ignores the stored
						// date.
						timeCompare.set(Calendar.DAY_OF_MONTH, requested_time.get(Calendar.DAY_OF_MONTH));
						timeCompare.set(Calendar.MONTH, requested_time.get(Calendar.MONTH));
						timeCompare.set(Calendar.YEAR, requested_time.get(Calendar.YEAR));

						// Fetch closest
						if (gotClosest == 0)
						{
							// Keeps the first time at or after requested_time, and gotClosest
							// stops later rows from replacing it. For 14:20 with times 13:50,
							// 14:15, 14:30 and 14:45, the pick is index 2, 14:30.
							if (isNotBefore(requested_time, timeCompare))
							{
								closest_time_cal = (Calendar) timeCompare.clone();
								obj.closest_time_databaseStopPosition = i;
								gotClosest = 1;
							}
						}

						++i;

						timesCursor.moveToNext();

					}

					// Select set/fetched hour
					if (custom)
					{
						try
						{
							// An index beyond this stop's list gives an empty closest_time instead
							// of failing.
							obj.closest_time = obj.alTimes.get(custom_hour);
						}
						catch (Exception e)
						{
							obj.closest_time = "";
						}
					}
					else
					{
						if (closest_time_cal != null)
						{
							// Set time string
							obj.closest_time = twoDigits(closest_time_cal.get(Calendar.HOUR_OF_DAY))
									+ ":"
									+ twoDigits(closest_time_cal.get(Calendar.MINUTE));

							// Once a stop resolves its nearest time, that index becomes
							// custom_hour for all later stops, so each following stop shows the
							// time at the same position rather than its own nearest one.
							custom_hour = obj.closest_time_databaseStopPosition;
							custom = true;
						}
						else
						{
							// No closest time available, set time to first one
							obj.closest_time = obj.alTimes.get(0);
							// When no time is at or after requested_time, the first time is shown,
							// and custom_hour takes closest_time_databaseStopPosition, which this
							// loop did not set.
							custom_hour = obj.closest_time_databaseStopPosition;
							custom = true;
						}
					}

					// The stop named Oslo Lufthavn, compared ignoring case, is kept out of
					// elements; its direction-1 entry is exposed through getAirportElement
					// instead.
					if (!obj.name.equalsIgnoreCase("Oslo Lufthavn"))
						this.elements.add(obj);

					if (obj.name.equalsIgnoreCase("Oslo Lufthavn"))
						if (obj.direction == 1)
							airportElement = obj;

				}
				// The times cursor is closed for every stop, including one that has no times.
				if (timesCursor != null)
					timesCursor.close();

				cursor.moveToNext();
			}

		}

		cursor.close();
	}

	/**
	 * Format time
	 */
	private String formatTime(Long unix_time)
	{
		// Millis are read in the default time zone, so a value at 9:05 local time becomes "09:05".
		timeCalendar.setTimeInMillis(unix_time);
		return twoDigits(timeCalendar.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ twoDigits(timeCalendar.get(Calendar.MINUTE));
	}

	/**
	 * Test if calendar is not before specified test calendar
	 */
	private boolean isNotBefore(Calendar test, Calendar basedate)
	{
		// True when basedate equals test or lies after it, that is, when basedate is not earlier
		// than test.
		return basedate.equals(test) || basedate.after(test);
	}

	/**
	 * Return number formatted as 2-digits
	 */
	private String twoDigits(int n)
	{
		// Pads single digits with a leading zero: 7 gives "07" and 12 stays "12".
		return (n < 10) ? "0" + String.valueOf(n) : String.valueOf(n);
	}

	@Override
	public void onRequestDataError(Request requestAction)
	{
		// A failed request notifies the listener in the same way as a successful one.
		listener.onTimetableLoaded();
	}

	@Override
	public void onRequestFinished(Request requestAction, Bundle bundle)
	{
		// A response without the timetable key is handled like an error: the listener is told and
		// nothing is stored.
		if (bundle.containsKey("bundle_nb_time_table_data"))
		{
			String timetableXml = bundle.getString("bundle_nb_time_table_data");
			String last_modified = bundle.getString("bundle_nb_time_table_last_modified");
			try
			{
				// The last-modified value is saved only after both the parse and the listener call
				// complete, so a failed parse leaves the previous value in place.
				parseAndStore(timetableXml);
				listener.onTimetableLoaded();

				// Timetable get was ok, store its last-modified value
				settings.setTimetableLastModified(last_modified);
			}
			catch (XmlPullParserException e)
			{
				// Each parse failure only notifies the listener; nothing is logged here and the
				// last-modified value is not updated.
				listener.onTimetableLoaded();
			}
			catch (IOException e)
			{
				listener.onTimetableLoaded();
			}
			catch (ParseException e)
			{
				listener.onTimetableLoaded();
			}
			catch (ParserConfigurationException e)
			{
				listener.onTimetableLoaded();
			}
			catch (SAXException e)
			{
				listener.onTimetableLoaded();
			}

		}
		else
			listener.onTimetableLoaded();
	}

	@Override
	public void onRequestCustomError(Request requestAction, Bundle bundle)
	{
		listener.onTimetableLoaded();
	}

	@Override
	public void onRequestConnectionError(Request requestAction, int statusCode)
	{
		listener.onTimetableLoaded();
	}

	public NbTimetableElement getAirportElement()
	{
		// Null until some load finds the airport stop in direction 1.
		return airportElement;
	}
}
