/*
 * Parses a timetable JSON into per-stop departure or arrival entries and replaces the stored
 * timetable with them. updateTimetables calls parseTimetables and keeps the result in the instance
 * field. It then converts the result to ContentValues through the timetable mapper, deletes every
 * row under the timetable URI, and bulk-inserts the new rows. Parsing first registers each stop by
 * id from timetable.stops.stop. It then walks timetable.sequence and adds entries only for
 * direction-1 sequences and only to stops registered in the first pass.
 */
package app.ticket.parse;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import app.data.mapping.DbMappers;
import app.timetable.NbTimetableLoader;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimetableParser {
	public static String timetableKey = "timetable";
	public static String stopsKey = "stops";
	public static String stopKey = "stop";
	public static String idKey = "id";
	public static String stopIdKey = "stopid";
	public static String nameKey = "name";
	public static String sequenceKey = "sequence";
	public static String directionKey = "direction";
	public static String departureKey = "departure";
	public static String arrivalKey = "arrival";
	public static String daytypeKey = "daytype";
	public static String contentKey = "content";

	/**
	 * One timetable cell holding the daytype and content strings, both taken unchanged from the
	 * JSON. As a non-static inner class, it is created from a TimetableParser instance, as
	 * parseTimetables does.
	 */
	public class TimetableEntry {
		private String daytype;
		private String content;

		public TimetableEntry(String daytype, String content) {
			this.daytype = daytype;
			this.content = content;
		}

		public String getContent() {
			return content;
		}

		public String getDaytype() {
			return daytype;
		}
	}

	/**
	 * A parsed stop: type holds an ordinal of NbTimetableLoader.TimetableDirection, and entries
	 * collects its cells in parse order.
	 */
	public class TimetableStop {
		private int id;
		private String name;
		private int direction;
		private int type;
		public ArrayList<TimetableEntry> entries;

		public TimetableStop() {
			entries = new ArrayList<TimetableEntry>();
		}

		public int getDirection() {
			return direction;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}
		
		public void setDirection(int direction) {
			this.direction = direction;
		}
		
		public void setId(int id) {
			this.id = id;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Holds the map from the last successful parse; a failed parse leaves the previous map in
	 * place, because the assignment never happens.
	 */
	private HashMap<Integer, TimetableStop> timetables;

	public void updateTimetables(Context context, JSONObject json) {
		// On a JSONException the error is printed and the method returns before touching the
		// database, so the stored rows stay as they were.
		try {
			timetables = parseTimetables(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ContentValues[] timetableValues = DbMappers.TimetableMapper
				.buildDepartureValues(timetables);
		// The delete runs before the insert, so the table is fully replaced. Without a "timetable"
		// key the parsed map is empty, yet the table is still cleared.
		context.getContentResolver().delete(MobileTicketContract.TimetableTable.TIMETABLE_URI,
				null, null);
		context.getContentResolver().bulkInsert(
				MobileTicketContract.TimetableTable.TIMETABLE_URI,
				timetableValues);
	}

	private HashMap<Integer, TimetableStop> parseTimetables(JSONObject json)
			throws JSONException {
		HashMap<Integer, TimetableStop> timetables = new HashMap<Integer, TimetableStop>();

		// A missing "timetable" key yields an empty map rather than an error.
		if (!json.has(timetableKey)) {
			return timetables;
		}

		JSONArray temp;

		temp = json.getJSONObject(timetableKey).getJSONObject(stopsKey)
				.getJSONArray(stopKey);
		int length = temp.length();
		for (int i = 0; i < length; i++) {
			TimetableStop curStop = new TimetableStop();
			JSONObject curStopjson = temp.getJSONObject(i);
			curStop.setName(curStopjson.getString(nameKey));
			curStop.setId(curStopjson.getInt(idKey));
			// Stops are keyed by id, so a duplicate id replaces the earlier stop object.
			timetables.put(curStop.getId(), curStop);
		}

		JSONArray sequence = json.getJSONObject(timetableKey).getJSONArray(
				sequenceKey);
		length = sequence.length();
		for (int i = 0; i < length; i++) {
			JSONObject curSequence = sequence.getJSONObject(i);
			int direction = curSequence.getInt(directionKey);
			// Only direction 1 is read; sequences with any other direction are skipped entirely.
			if (direction == 1) {
				JSONArray jsonStops = curSequence.getJSONArray(stopKey);
				int length2 = jsonStops.length();
				int type = 0;
				for (int j = 0; j < length2; j++) {
					JSONObject curStop = jsonStops.getJSONObject(j);
					int id = curStop.getInt(stopIdKey);

					JSONArray Timestamps = null;
					// A stop with both keys uses its departures; a stop with neither adds nothing.
					if (curStop.has(departureKey)) {
						Timestamps = curStop.getJSONArray(departureKey);
						type = NbTimetableLoader.TimetableDirection.DEPARTURE.ordinal();
					} else if (curStop.has(arrivalKey)) {
						Timestamps = curStop.getJSONArray(arrivalKey);
						type = NbTimetableLoader.TimetableDirection.ARRIVAL.ordinal();
					}

					if (Timestamps != null) {
						int length3 = Timestamps.length();
						for (int k = 0; k < length3; k++) {
							JSONObject curTimestamp = Timestamps
									.getJSONObject(k);
							// Timestamps for an id missing from the stops array are dropped. For
							// example, if stop 7 is registered and has three departures here, it
							// gains three entries and its type becomes the DEPARTURE ordinal.
							TimetableStop parsedStop = timetables.get(id);
							if (parsedStop != null) {
								String content = curTimestamp
										.getString(contentKey);
								String daytype = curTimestamp
										.getString(daytypeKey);
								// Direction and type are set per entry. A stop appearing in
								// several direction-1 sequences therefore keeps the type from the
								// last one with timestamps, while its entries accumulate across
								// all of them.
								parsedStop.setDirection(direction);
								parsedStop.entries.add(new TimetableEntry(
										daytype, content));
								parsedStop.setType(type);
							}
						}
					}
				}
			}
		}
		return timetables;
	}
}
