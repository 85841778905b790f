/*
 * Defines the SQLite schema behind a content provider: one nested class per table, each pairing an
 * enum of column names and SQL types with static helpers that create the table, migrate it between
 * schema versions, build a positional INSERT and bind a ContentValues row to it. Every SQL string
 * is assembled from the enum entries, so a column's name and type live in one place, but its
 * position in createTable, the migration steps, getInsertSql and bindValues must be kept in step
 * by hand. createTable builds the newest shape from scratch, while upgrade walks a stored version
 * forward through create-_tmp, copy, drop and rename steps. getInsertSql yields one placeholder
 * per non-_id column, and bindValues fills those placeholders in the same order from one row.
 */
package no.dalletro.mobileticket.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import no.dalletro.mobileticket.data.provider.base.ColumnDefinition;

/**
 * Abstract, so it cannot be instantiated itself; each nested table class extends it, which lets
 * them use CONTENT_URI without qualifying it.
 */
public abstract class MobileTicketContract {

	/**
	 * Base URI for the provider; each table URI below is this URI's string with a slash and the
	 * table name appended, so renaming a table means changing every SQL literal for it and its URI
	 * suffix together.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://no.dalletro.mobileticket.flybussen.tide.provider.MobileTicketProvider");

	/**
	 * Schema helpers for dBbus_stop, the widest of the reference tables with 16 columns, three of
	 * which (entry, exit, sort_order) and then deleted were added by the two migration steps in
	 * upgrade.
	 */
	public static class BusStopTable extends MobileTicketContract
	{

		/**
		 * String concatenation calls Uri.toString on CONTENT_URI, so this is the base URI followed
		 * by the table name as one path segment.
		 */
		public static final Uri BUS_STOP_URI = Uri.parse(CONTENT_URI + "/dBbus_stop");

		static
		{
			String[] projection = {
					BusStopColumns._ID.getName(), BusStopColumns.WS_ID.getName(), BusStopColumns.NAME.getName(), BusStopColumns.LONGITUDE.getName(), BusStopColumns.LATITUDE.getName(), BusStopColumns.ROUTE_ID.getName(), BusStopColumns.ZONE_ID.getName(), BusStopColumns.ZONE_NAME.getName(), BusStopColumns.FAV_COUNTER.getName(), BusStopColumns.LINE_ID.getName(), BusStopColumns.SPECIAL.getName(), BusStopColumns.PRODUCT_WS_ID.getName(), BusStopColumns.ENTRY.getName(), BusStopColumns.EXIT.getName(), BusStopColumns.SORT_ORDER.getName(), BusStopColumns.DELETED.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBbus_stop as createTable builds it, and
		 * getIndex returns that position, so inserting a new entry anywhere but the end shifts
		 * every later index, for example SORT_ORDER is 14 and DELETED 15.
		 */
		public static enum BusStopColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			WS_ID("ws_id", "integer"),
			NAME("name", "text"),
			/**
			 * Longitude and latitude are declared text rather than real, so bindValues binds them
			 * with bindString and SQL ordering on these columns compares them as strings.
			 */
			LONGITUDE("longitude", "text"),
			LATITUDE("latitude", "text"),
			ROUTE_ID("route_id", "integer"),
			ZONE_ID("zone_id", "integer"),
			ZONE_NAME("zone_name", "text"),
			FAV_COUNTER("fav_counter", "integer"),
			LINE_ID("line_id", "integer"),
			SPECIAL("special", "integer"),
			PRODUCT_WS_ID("product_ws_id", "integer"),
			ENTRY("entry", "integer"),
			EXIT("exit", "integer"),
			SORT_ORDER("sort_order", "integer"),
			DELETED("deleted", "integer");

			/**
			 * Column name concatenated unquoted into every CREATE, INSERT and SELECT string, so it
			 * must stay a plain SQL identifier.
			 */
			protected final String columnName;
			/**
			 * SQLite type keyword written after the name in CREATE TABLE; the migration SELECTs
			 * also append it after each column name, where SQLite reads it as a result alias and
			 * does not cast the value.
			 */
			protected final String columnType;

			private BusStopColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			/**
			 * Returns the zero-based declaration position, which also equals the column's
			 * parameter position in bindValues because _id (index 0) is left out of the INSERT and
			 * parameters start at 1; NAME is index 2 and is bound at 2.
			 */
			public int getIndex()
			{
				return this.ordinal();
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates dBbus_stop in its newest 16-column shape in one statement; fav_counter and
		 * deleted get DEFAULT 0, which only takes effect when an INSERT omits them, and the
		 * statement from getInsertSql names both. There is no IF NOT EXISTS, so execSQL throws if
		 * the table is already there.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBbus_stop" + " (" + BusStopColumns._ID.getName() + " " + BusStopColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + BusStopColumns.WS_ID.getName() + " " + BusStopColumns.WS_ID.getSqlType() + ", " + BusStopColumns.NAME.getName() + " " + BusStopColumns.NAME.getSqlType() + ", " + BusStopColumns.LONGITUDE.getName() + " " + BusStopColumns.LONGITUDE.getSqlType() + ", " + BusStopColumns.LATITUDE.getName() + " " + BusStopColumns.LATITUDE.getSqlType() + ", " + BusStopColumns.ROUTE_ID.getName() + " " + BusStopColumns.ROUTE_ID.getSqlType() + ", " + BusStopColumns.ZONE_ID.getName() + " " + BusStopColumns.ZONE_ID.getSqlType() + ", " + BusStopColumns.ZONE_NAME.getName() + " " + BusStopColumns.ZONE_NAME.getSqlType() + ", " + BusStopColumns.FAV_COUNTER.getName() + " " + BusStopColumns.FAV_COUNTER.getSqlType() + " DEFAULT " + 0 + ", " + BusStopColumns.LINE_ID.getName() + " " + BusStopColumns.LINE_ID.getSqlType() + ", " + BusStopColumns.SPECIAL.getName() + " " + BusStopColumns.SPECIAL.getSqlType() + ", " + BusStopColumns.PRODUCT_WS_ID.getName() + " " + BusStopColumns.PRODUCT_WS_ID.getSqlType() + ", " + BusStopColumns.ENTRY.getName() + " " + BusStopColumns.ENTRY.getSqlType() + ", " + BusStopColumns.EXIT.getName() + " " + BusStopColumns.EXIT.getSqlType() + ", " + BusStopColumns.SORT_ORDER.getName() + " " + BusStopColumns.SORT_ORDER.getSqlType() + ", " + BusStopColumns.DELETED.getName() + " " + BusStopColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
			);
		} 

		/**
		 * Migrates dBbus_stop forward by running each step whose threshold the working version has
		 * not passed; each step raises dbVersion to its threshold so the later steps still run.
		 * For example oldVersion 2 runs the first step, becomes 3, runs the second and ends at 10,
		 * while oldVersion 11 runs neither.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			// Versions below 1 are not migrated: the table is dropped if present and rebuilt
			// empty, so any stored rows are lost, and the method returns before the final version
			// check.
			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBbus_stop" + ";");
				createTable(db);
				return;
			}

			// First step, for versions up to 3: rather than ALTER TABLE, it creates dBbus_stop_tmp
			// in the wider shape, copies the rows, drops the original and renames the copy. The
			// _tmp name must be free, or CREATE TABLE throws.
			if (dbVersion <= 3) {
				// This intermediate shape has 15 columns: entry, exit and sort_order exist but
				// deleted does not yet, which is why the string differs from createTable.
				db.execSQL(
						"CREATE TABLE " + "dBbus_stop" + "_tmp" + " (" + BusStopColumns._ID.getName() + " " + BusStopColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + BusStopColumns.WS_ID.getName() + " " + BusStopColumns.WS_ID.getSqlType() + ", " + BusStopColumns.NAME.getName() + " " + BusStopColumns.NAME.getSqlType() + ", " + BusStopColumns.LONGITUDE.getName() + " " + BusStopColumns.LONGITUDE.getSqlType() + ", " + BusStopColumns.LATITUDE.getName() + " " + BusStopColumns.LATITUDE.getSqlType() + ", " + BusStopColumns.ROUTE_ID.getName() + " " + BusStopColumns.ROUTE_ID.getSqlType() + ", " + BusStopColumns.ZONE_ID.getName() + " " + BusStopColumns.ZONE_ID.getSqlType() + ", " + BusStopColumns.ZONE_NAME.getName() + " " + BusStopColumns.ZONE_NAME.getSqlType() + ", " + BusStopColumns.FAV_COUNTER.getName() + " " + BusStopColumns.FAV_COUNTER.getSqlType() + " DEFAULT " + 0 + ", " + BusStopColumns.LINE_ID.getName() + " " + BusStopColumns.LINE_ID.getSqlType() + ", " + BusStopColumns.SPECIAL.getName() + " " + BusStopColumns.SPECIAL.getSqlType() + ", " + BusStopColumns.PRODUCT_WS_ID.getName() + " " + BusStopColumns.PRODUCT_WS_ID.getSqlType() + ", " + BusStopColumns.ENTRY.getName() + " " + BusStopColumns.ENTRY.getSqlType() + ", " + BusStopColumns.EXIT.getName() + " " + BusStopColumns.EXIT.getSqlType() + ", " + BusStopColumns.SORT_ORDER.getName() + " " + BusStopColumns.SORT_ORDER.getSqlType() + ");"
				);

				// Copies the 12 older columns by position and fills entry, exit and sort_order
				// with -1 for every old row; INSERT ... SELECT with no column list maps by
				// position only, so the SELECT list must match the _tmp column order exactly.
				db.execSQL(
						"INSERT INTO " + " " + "dBbus_stop" + "_tmp" + " SELECT " + BusStopColumns._ID.getName() + " " + BusStopColumns._ID.getSqlType() + ", " + BusStopColumns.WS_ID.getName() + " " + BusStopColumns.WS_ID.getSqlType() + ", " + BusStopColumns.NAME.getName() + " " + BusStopColumns.NAME.getSqlType() + ", " + BusStopColumns.LONGITUDE.getName() + " " + BusStopColumns.LONGITUDE.getSqlType() + ", " + BusStopColumns.LATITUDE.getName() + " " + BusStopColumns.LATITUDE.getSqlType() + ", " + BusStopColumns.ROUTE_ID.getName() + " " + BusStopColumns.ROUTE_ID.getSqlType() + ", " + BusStopColumns.ZONE_ID.getName() + " " + BusStopColumns.ZONE_ID.getSqlType() + ", " + BusStopColumns.ZONE_NAME.getName() + " " + BusStopColumns.ZONE_NAME.getSqlType() + ", " + BusStopColumns.FAV_COUNTER.getName() + " " + BusStopColumns.FAV_COUNTER.getSqlType() + ", " + BusStopColumns.LINE_ID.getName() + " " + BusStopColumns.LINE_ID.getSqlType() + ", " + BusStopColumns.SPECIAL.getName() + " " + BusStopColumns.SPECIAL.getSqlType() + ", " + BusStopColumns.PRODUCT_WS_ID.getName() + " " + BusStopColumns.PRODUCT_WS_ID.getSqlType() + ", " + -1 + ", " + -1 + ", " + -1 + " FROM " + "dBbus_stop" + ";"
				);
				// The original is dropped only after the copy has succeeded, since a failing
				// execSQL throws before reaching this line and leaves the old table in place; the
				// rename then gives the copy the name every other statement uses.
				db.execSQL("DROP TABLE " + "dBbus_stop" + ";");
				db.execSQL("ALTER TABLE " + "dBbus_stop" + "_tmp" + " RENAME TO " + "dBbus_stop" + ";");

				// Records that the table is now at version 3, which still passes the next step's
				// <=10 check, so the two steps chain.
				dbVersion = 3;
			}
			// Second step, for versions up to 10: rebuilds into the full 16-column shape that
			// matches createTable, adding deleted with DEFAULT 0.
			if (dbVersion <= 10) {
				db.execSQL(
						"CREATE TABLE " + "dBbus_stop" + "_tmp" + " (" + BusStopColumns._ID.getName() + " " + BusStopColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + BusStopColumns.WS_ID.getName() + " " + BusStopColumns.WS_ID.getSqlType() + ", " + BusStopColumns.NAME.getName() + " " + BusStopColumns.NAME.getSqlType() + ", " + BusStopColumns.LONGITUDE.getName() + " " + BusStopColumns.LONGITUDE.getSqlType() + ", " + BusStopColumns.LATITUDE.getName() + " " + BusStopColumns.LATITUDE.getSqlType() + ", " + BusStopColumns.ROUTE_ID.getName() + " " + BusStopColumns.ROUTE_ID.getSqlType() + ", " + BusStopColumns.ZONE_ID.getName() + " " + BusStopColumns.ZONE_ID.getSqlType() + ", " + BusStopColumns.ZONE_NAME.getName() + " " + BusStopColumns.ZONE_NAME.getSqlType() + ", " + BusStopColumns.FAV_COUNTER.getName() + " " + BusStopColumns.FAV_COUNTER.getSqlType() + " DEFAULT " + 0 + ", " + BusStopColumns.LINE_ID.getName() + " " + BusStopColumns.LINE_ID.getSqlType() + ", " + BusStopColumns.SPECIAL.getName() + " " + BusStopColumns.SPECIAL.getSqlType() + ", " + BusStopColumns.PRODUCT_WS_ID.getName() + " " + BusStopColumns.PRODUCT_WS_ID.getSqlType() + ", " + BusStopColumns.ENTRY.getName() + " " + BusStopColumns.ENTRY.getSqlType() + ", " + BusStopColumns.EXIT.getName() + " " + BusStopColumns.EXIT.getSqlType() + ", " + BusStopColumns.SORT_ORDER.getName() + " " + BusStopColumns.SORT_ORDER.getSqlType() + ", " + BusStopColumns.DELETED.getName() + " " + BusStopColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
				);

				// Copies all 15 existing columns and sets deleted to -1 on every migrated row; an
				// explicit value in INSERT ... SELECT overrides the DEFAULT 0, so migrated rows
				// read -1 while freshly created tables start from whatever bindValues supplies.
				db.execSQL(
						"INSERT INTO " + " " + "dBbus_stop" + "_tmp" + " SELECT " + BusStopColumns._ID.getName() + " " + BusStopColumns._ID.getSqlType() + ", " + BusStopColumns.WS_ID.getName() + " " + BusStopColumns.WS_ID.getSqlType() + ", " + BusStopColumns.NAME.getName() + " " + BusStopColumns.NAME.getSqlType() + ", " + BusStopColumns.LONGITUDE.getName() + " " + BusStopColumns.LONGITUDE.getSqlType() + ", " + BusStopColumns.LATITUDE.getName() + " " + BusStopColumns.LATITUDE.getSqlType() + ", " + BusStopColumns.ROUTE_ID.getName() + " " + BusStopColumns.ROUTE_ID.getSqlType() + ", " + BusStopColumns.ZONE_ID.getName() + " " + BusStopColumns.ZONE_ID.getSqlType() + ", " + BusStopColumns.ZONE_NAME.getName() + " " + BusStopColumns.ZONE_NAME.getSqlType() + ", " + BusStopColumns.FAV_COUNTER.getName() + " " + BusStopColumns.FAV_COUNTER.getSqlType() + ", " + BusStopColumns.LINE_ID.getName() + " " + BusStopColumns.LINE_ID.getSqlType() + ", " + BusStopColumns.SPECIAL.getName() + " " + BusStopColumns.SPECIAL.getSqlType() + ", " + BusStopColumns.PRODUCT_WS_ID.getName() + " " + BusStopColumns.PRODUCT_WS_ID.getSqlType() + ", " + BusStopColumns.ENTRY.getName() + " " + BusStopColumns.ENTRY.getSqlType() + ", " + BusStopColumns.EXIT.getName() + " " + BusStopColumns.EXIT.getSqlType() + ", " + BusStopColumns.SORT_ORDER.getName() + " " + BusStopColumns.SORT_ORDER.getSqlType() + ", " + -1 + " FROM " + "dBbus_stop" + ";"
				);
				db.execSQL("DROP TABLE " + "dBbus_stop" + ";");
				db.execSQL("ALTER TABLE " + "dBbus_stop" + "_tmp" + " RENAME TO " + "dBbus_stop" + ";");

				dbVersion = 10;
			}
			// Throws only when the stepped version ends above newVersion: the ternary yields the
			// larger of dbVersion and newVersion, which differs from newVersion only if dbVersion
			// is larger. oldVersion 2 with newVersion 14 ends at 10, the larger is 14, no throw;
			// oldVersion 12 with newVersion 11 throws.
			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		/**
		 * Lists the 15 columns after _id in enum order with 15 placeholders; _id is left out so
		 * SQLite assigns it through AUTOINCREMENT. Column order and placeholder count must match
		 * bindValues position for position.
		 */
		static String getInsertSql()
		{
			return "INSERT INTO " + "dBbus_stop" + " ( " + BusStopColumns.WS_ID.getName() + ", " + BusStopColumns.NAME.getName() + ", " + BusStopColumns.LONGITUDE.getName() + ", " + BusStopColumns.LATITUDE.getName() + ", " + BusStopColumns.ROUTE_ID.getName() + ", " + BusStopColumns.ZONE_ID.getName() + ", " + BusStopColumns.ZONE_NAME.getName() + ", " + BusStopColumns.FAV_COUNTER.getName() + ", " + BusStopColumns.LINE_ID.getName() + ", " + BusStopColumns.SPECIAL.getName() + ", " + BusStopColumns.PRODUCT_WS_ID.getName() + ", " + BusStopColumns.ENTRY.getName() + ", " + BusStopColumns.EXIT.getName() + ", " + BusStopColumns.SORT_ORDER.getName() + ", " + BusStopColumns.DELETED.getName() + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		/**
		 * Binds one row to the statement built from getInsertSql, using 1-based parameters. Text
		 * columns fall back to an empty string when the key is absent or null, but every integer
		 * column is read with getAsLong and auto-unboxed, so a missing or unconvertible key throws
		 * NullPointerException.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			// ws_id takes parameter 1 because _id is not part of the INSERT column list.
			statement.bindLong(1, values.getAsLong(BusStopColumns.WS_ID.getName()));
			String nAME = values.getAsString(BusStopColumns.NAME.getName());
			// bindString rejects null, so a missing name is replaced by an empty string and stored
			// as empty text rather than NULL.
			statement.bindString(2, nAME == null ? "" : nAME);
			String lONGITUDE = values.getAsString(BusStopColumns.LONGITUDE.getName());
			statement.bindString(3, lONGITUDE == null ? "" : lONGITUDE);
			String lATITUDE = values.getAsString(BusStopColumns.LATITUDE.getName());
			statement.bindString(4, lATITUDE == null ? "" : lATITUDE);
			statement.bindLong(5, values.getAsLong(BusStopColumns.ROUTE_ID.getName()));
			statement.bindLong(6, values.getAsLong(BusStopColumns.ZONE_ID.getName()));
			String zONE_NAME = values.getAsString(BusStopColumns.ZONE_NAME.getName());
			statement.bindString(7, zONE_NAME == null ? "" : zONE_NAME);
			// fav_counter must be present in values even though the column has DEFAULT 0, because
			// the INSERT names the column and this line unboxes whatever getAsLong returns.
			statement.bindLong(8, values.getAsLong(BusStopColumns.FAV_COUNTER.getName()));
			statement.bindLong(9, values.getAsLong(BusStopColumns.LINE_ID.getName()));
			statement.bindLong(10, values.getAsLong(BusStopColumns.SPECIAL.getName()));
			statement.bindLong(11, values.getAsLong(BusStopColumns.PRODUCT_WS_ID.getName()));
			statement.bindLong(12, values.getAsLong(BusStopColumns.ENTRY.getName()));
			statement.bindLong(13, values.getAsLong(BusStopColumns.EXIT.getName()));
			statement.bindLong(14, values.getAsLong(BusStopColumns.SORT_ORDER.getName()));
			// Parameter 15 is the last placeholder; deleted, like every other integer column here,
			// must be supplied by the caller.
			statement.bindLong(15, values.getAsLong(BusStopColumns.DELETED.getName()));
		}
	}

	/**
	 * Schema helpers for dBfee_type, a 12-column table that, with dBticket, is one of only two
	 * tables here holding real columns.
	 */
	public static class FeeTypeTable extends MobileTicketContract
	{

		/**
		 * Content URI for dBfee_type, built the same way as the other table URIs from CONTENT_URI.
		 */
		public static final Uri FEE_TYPE_URI = Uri.parse(CONTENT_URI + "/dBfee_type");

		static
		{
			String[] projection = {
					FeeTypeColumns._ID.getName(), FeeTypeColumns.WS_ID.getName(), FeeTypeColumns.ROUTE_ID.getName(), FeeTypeColumns.FEE_TYPE_ID.getName(), FeeTypeColumns.NAME.getName(), FeeTypeColumns.PRICE.getName(), FeeTypeColumns.PRICE_ROUNDTRIP.getName(), FeeTypeColumns.NOW.getName(), FeeTypeColumns.LINE_WS_ID.getName(), FeeTypeColumns.PRODUCT_WS_ID.getName(), FeeTypeColumns.FEE_TYPE_DESCRIPTION.getName(), FeeTypeColumns.FEE_TYPE_INFO.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBfee_type; PRICE is index 5, PRICE_ROUNDTRIP 6
		 * and FEE_TYPE_INFO, the column added by the migration, is last at 11.
		 */
		public static enum FeeTypeColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			WS_ID("ws_id", "integer"),
			ROUTE_ID("route_id", "integer"),
			FEE_TYPE_ID("fee_type_id", "integer"),
			NAME("name", "text"),
			/**
			 * Both prices are real, so bindValues binds them with bindDouble and they keep
			 * fractional parts.
			 */
			PRICE("price", "real"),
			PRICE_ROUNDTRIP("price_roundtrip", "real"),
			NOW("now", "text"),
			LINE_WS_ID("line_ws_id", "integer"),
			PRODUCT_WS_ID("product_ws_id", "integer"),
			FEE_TYPE_DESCRIPTION("fee_type_description", "text"),
			FEE_TYPE_INFO("fee_type_info", "text");

			protected final String columnName;
			protected final String columnType;

			private FeeTypeColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			/**
			 * Zero-based declaration position, which matches the bindValues parameter because _id
			 * is skipped; FEE_TYPE_INFO is index 11 and bound at 11.
			 */
			public int getIndex()
			{
				return this.ordinal();
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates all 12 columns; none has a DEFAULT, so a column left out of some other insert
		 * would be NULL, while the statement from getInsertSql supplies all 11 non-_id columns.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBfee_type" + " (" + FeeTypeColumns._ID.getName() + " " + FeeTypeColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + FeeTypeColumns.WS_ID.getName() + " " + FeeTypeColumns.WS_ID.getSqlType() + ", " + FeeTypeColumns.ROUTE_ID.getName() + " " + FeeTypeColumns.ROUTE_ID.getSqlType() + ", " + FeeTypeColumns.FEE_TYPE_ID.getName() + " " + FeeTypeColumns.FEE_TYPE_ID.getSqlType() + ", " + FeeTypeColumns.NAME.getName() + " " + FeeTypeColumns.NAME.getSqlType() + ", " + FeeTypeColumns.PRICE.getName() + " " + FeeTypeColumns.PRICE.getSqlType() + ", " + FeeTypeColumns.PRICE_ROUNDTRIP.getName() + " " + FeeTypeColumns.PRICE_ROUNDTRIP.getSqlType() + ", " + FeeTypeColumns.NOW.getName() + " " + FeeTypeColumns.NOW.getSqlType() + ", " + FeeTypeColumns.LINE_WS_ID.getName() + " " + FeeTypeColumns.LINE_WS_ID.getSqlType() + ", " + FeeTypeColumns.PRODUCT_WS_ID.getName() + " " + FeeTypeColumns.PRODUCT_WS_ID.getSqlType() + ", " + FeeTypeColumns.FEE_TYPE_DESCRIPTION.getName() + " " + FeeTypeColumns.FEE_TYPE_DESCRIPTION.getSqlType() + ", " + FeeTypeColumns.FEE_TYPE_INFO.getName() + " " + FeeTypeColumns.FEE_TYPE_INFO.getSqlType() + ");"
			);
		} 

		/**
		 * Has one migration step; oldVersion 5 runs it and ends at 12, oldVersion 13 skips it and
		 * only meets the final version check.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			// Versions below 1 drop and rebuild the table empty, losing every fee row, and skip
			// the final check.
			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBfee_type" + ";");
				createTable(db);
				return;
			}

			// Versions up to 12 lack fee_type_info; the table is rebuilt through dBfee_type_tmp
			// with all 12 columns, matching createTable.
			if (dbVersion <= 12) {
				db.execSQL(
						"CREATE TABLE " + "dBfee_type" + "_tmp" + " (" + FeeTypeColumns._ID.getName() + " " + FeeTypeColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + FeeTypeColumns.WS_ID.getName() + " " + FeeTypeColumns.WS_ID.getSqlType() + ", " + FeeTypeColumns.ROUTE_ID.getName() + " " + FeeTypeColumns.ROUTE_ID.getSqlType() + ", " + FeeTypeColumns.FEE_TYPE_ID.getName() + " " + FeeTypeColumns.FEE_TYPE_ID.getSqlType() + ", " + FeeTypeColumns.NAME.getName() + " " + FeeTypeColumns.NAME.getSqlType() + ", " + FeeTypeColumns.PRICE.getName() + " " + FeeTypeColumns.PRICE.getSqlType() + ", " + FeeTypeColumns.PRICE_ROUNDTRIP.getName() + " " + FeeTypeColumns.PRICE_ROUNDTRIP.getSqlType() + ", " + FeeTypeColumns.NOW.getName() + " " + FeeTypeColumns.NOW.getSqlType() + ", " + FeeTypeColumns.LINE_WS_ID.getName() + " " + FeeTypeColumns.LINE_WS_ID.getSqlType() + ", " + FeeTypeColumns.PRODUCT_WS_ID.getName() + " " + FeeTypeColumns.PRODUCT_WS_ID.getSqlType() + ", " + FeeTypeColumns.FEE_TYPE_DESCRIPTION.getName() + " " + FeeTypeColumns.FEE_TYPE_DESCRIPTION.getSqlType() + ", " + FeeTypeColumns.FEE_TYPE_INFO.getName() + " " + FeeTypeColumns.FEE_TYPE_INFO.getSqlType() + ");"
				);

				// Copies the first 11 columns by position and fills fee_type_info with the empty
				// string for every old row, the same value bindValues stores when info is missing.
				db.execSQL(
						"INSERT INTO " + " " + "dBfee_type" + "_tmp" + " SELECT " + FeeTypeColumns._ID.getName() + " " + FeeTypeColumns._ID.getSqlType() + ", " + FeeTypeColumns.WS_ID.getName() + " " + FeeTypeColumns.WS_ID.getSqlType() + ", " + FeeTypeColumns.ROUTE_ID.getName() + " " + FeeTypeColumns.ROUTE_ID.getSqlType() + ", " + FeeTypeColumns.FEE_TYPE_ID.getName() + " " + FeeTypeColumns.FEE_TYPE_ID.getSqlType() + ", " + FeeTypeColumns.NAME.getName() + " " + FeeTypeColumns.NAME.getSqlType() + ", " + FeeTypeColumns.PRICE.getName() + " " + FeeTypeColumns.PRICE.getSqlType() + ", " + FeeTypeColumns.PRICE_ROUNDTRIP.getName() + " " + FeeTypeColumns.PRICE_ROUNDTRIP.getSqlType() + ", " + FeeTypeColumns.NOW.getName() + " " + FeeTypeColumns.NOW.getSqlType() + ", " + FeeTypeColumns.LINE_WS_ID.getName() + " " + FeeTypeColumns.LINE_WS_ID.getSqlType() + ", " + FeeTypeColumns.PRODUCT_WS_ID.getName() + " " + FeeTypeColumns.PRODUCT_WS_ID.getSqlType() + ", " + FeeTypeColumns.FEE_TYPE_DESCRIPTION.getName() + " " + FeeTypeColumns.FEE_TYPE_DESCRIPTION.getSqlType() + ", " + "''" + " FROM " + "dBfee_type" + ";"
				);
				// Drop then rename puts the copy under the original name; both run only if the
				// copy above succeeded.
				db.execSQL("DROP TABLE " + "dBfee_type" + ";");
				db.execSQL("ALTER TABLE " + "dBfee_type" + "_tmp" + " RENAME TO " + "dBfee_type" + ";");

				dbVersion = 12;
			}
			// Throws only when dbVersion ends above newVersion; oldVersion 3 with newVersion 14
			// ends at 12 and passes.
			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		/**
		 * Eleven columns after _id in enum order with eleven placeholders, matching the eleven
		 * binds in bindValues.
		 */
		static String getInsertSql()
		{
			return "INSERT INTO " + "dBfee_type" + " ( " + FeeTypeColumns.WS_ID.getName() + ", " + FeeTypeColumns.ROUTE_ID.getName() + ", " + FeeTypeColumns.FEE_TYPE_ID.getName() + ", " + FeeTypeColumns.NAME.getName() + ", " + FeeTypeColumns.PRICE.getName() + ", " + FeeTypeColumns.PRICE_ROUNDTRIP.getName() + ", " + FeeTypeColumns.NOW.getName() + ", " + FeeTypeColumns.LINE_WS_ID.getName() + ", " + FeeTypeColumns.PRODUCT_WS_ID.getName() + ", " + FeeTypeColumns.FEE_TYPE_DESCRIPTION.getName() + ", " + FeeTypeColumns.FEE_TYPE_INFO.getName() + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		/**
		 * Binds one fee row; text columns default to an empty string, while the four integer and
		 * two real columns must be present because their getters return boxed values that are
		 * unboxed here.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			statement.bindLong(1, values.getAsLong(FeeTypeColumns.WS_ID.getName()));
			statement.bindLong(2, values.getAsLong(FeeTypeColumns.ROUTE_ID.getName()));
			statement.bindLong(3, values.getAsLong(FeeTypeColumns.FEE_TYPE_ID.getName()));
			String nAME = values.getAsString(FeeTypeColumns.NAME.getName());
			statement.bindString(4, nAME == null ? "" : nAME);
			// getAsDouble returns a boxed Double, so a missing price throws NullPointerException
			// here just as a missing long does; 0.0 is bound as given.
			statement.bindDouble(5, values.getAsDouble(FeeTypeColumns.PRICE.getName()));
			statement.bindDouble(6, values.getAsDouble(FeeTypeColumns.PRICE_ROUNDTRIP.getName()));
			// now is stored as text and falls back to an empty string when absent.
			String nOW = values.getAsString(FeeTypeColumns.NOW.getName());
			statement.bindString(7, nOW == null ? "" : nOW);
			statement.bindLong(8, values.getAsLong(FeeTypeColumns.LINE_WS_ID.getName()));
			statement.bindLong(9, values.getAsLong(FeeTypeColumns.PRODUCT_WS_ID.getName()));
			String fEE_TYPE_DESCRIPTION = values.getAsString(FeeTypeColumns.FEE_TYPE_DESCRIPTION.getName());
			statement.bindString(10, fEE_TYPE_DESCRIPTION == null ? "" : fEE_TYPE_DESCRIPTION);
			String fEE_TYPE_INFO = values.getAsString(FeeTypeColumns.FEE_TYPE_INFO.getName());
			statement.bindString(11, fEE_TYPE_INFO == null ? "" : fEE_TYPE_INFO);
		}
	}

	/**
	 * Schema helpers for dBline, an 8-column table whose upgrade has two steps and, unlike the
	 * other tables, a strict final version check.
	 */
	public static class LineTable extends MobileTicketContract
	{

		/**
		 * Content URI for dBline, the base URI with the table name appended.
		 */
		public static final Uri LINE_URI = Uri.parse(CONTENT_URI + "/dBline");

		static
		{
			String[] projection = {
					LineColumns._ID.getName(), LineColumns.WS_ID.getName(), LineColumns.NAME.getName(), LineColumns.FROM_ROUTE_ID.getName(), LineColumns.TO_ROUTE_ID.getName(), LineColumns.PRODUCT_WS_ID.getName(), LineColumns.DELETED.getName(), LineColumns.COMPANY_ID.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBline; DELETED is index 6 and COMPANY_ID,
		 * added by the last migration step, is 7.
		 */
		public static enum LineColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			WS_ID("ws_id", "integer"),
			NAME("name", "text"),
			FROM_ROUTE_ID("from_route_id", "integer"),
			TO_ROUTE_ID("to_route_id", "integer"),
			PRODUCT_WS_ID("product_ws_id", "integer"),
			DELETED("deleted", "integer"),
			COMPANY_ID("company_id", "integer");

			protected final String columnName;
			protected final String columnType;

			private LineColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			/**
			 * Zero-based position that matches the bindValues parameter, e.g. COMPANY_ID is 7 and
			 * bound at 7.
			 */
			public int getIndex()
			{
				return this.ordinal();
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates the newest 8-column shape; deleted gets DEFAULT 0 and company_id has no default.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBline" + " (" + LineColumns._ID.getName() + " " + LineColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + LineColumns.WS_ID.getName() + " " + LineColumns.WS_ID.getSqlType() + ", " + LineColumns.NAME.getName() + " " + LineColumns.NAME.getSqlType() + ", " + LineColumns.FROM_ROUTE_ID.getName() + " " + LineColumns.FROM_ROUTE_ID.getSqlType() + ", " + LineColumns.TO_ROUTE_ID.getName() + " " + LineColumns.TO_ROUTE_ID.getSqlType() + ", " + LineColumns.PRODUCT_WS_ID.getName() + " " + LineColumns.PRODUCT_WS_ID.getSqlType() + ", " + LineColumns.DELETED.getName() + " " + LineColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ", " + LineColumns.COMPANY_ID.getName() + " " + LineColumns.COMPANY_ID.getSqlType() + ");"
			);
		} 

		/**
		 * Two steps, each raising dbVersion to its threshold; oldVersion 9 runs both and ends at
		 * 13, oldVersion 11 runs only the second.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			// Versions below 1 drop and rebuild dBline empty and return before the version check.
			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBline" + ";");
				createTable(db);
				return;
			}

			// First step, for versions up to 10: rebuilds into a 7-column shape that adds deleted
			// but not yet company_id.
			if (dbVersion <= 10) {
				db.execSQL(
						"CREATE TABLE " + "dBline" + "_tmp" + " (" + LineColumns._ID.getName() + " " + LineColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + LineColumns.WS_ID.getName() + " " + LineColumns.WS_ID.getSqlType() + ", " + LineColumns.NAME.getName() + " " + LineColumns.NAME.getSqlType() + ", " + LineColumns.FROM_ROUTE_ID.getName() + " " + LineColumns.FROM_ROUTE_ID.getSqlType() + ", " + LineColumns.TO_ROUTE_ID.getName() + " " + LineColumns.TO_ROUTE_ID.getSqlType() + ", " + LineColumns.PRODUCT_WS_ID.getName() + " " + LineColumns.PRODUCT_WS_ID.getSqlType() + ", " + LineColumns.DELETED.getName() + " " + LineColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
				);

				// Copies the 6 older columns by position and sets deleted to -1 for every old row,
				// overriding the column's DEFAULT 0.
				db.execSQL(
						"INSERT INTO " + " " + "dBline" + "_tmp" + " SELECT " + LineColumns._ID.getName() + " " + LineColumns._ID.getSqlType() + ", " + LineColumns.WS_ID.getName() + " " + LineColumns.WS_ID.getSqlType() + ", " + LineColumns.NAME.getName() + " " + LineColumns.NAME.getSqlType() + ", " + LineColumns.FROM_ROUTE_ID.getName() + " " + LineColumns.FROM_ROUTE_ID.getSqlType() + ", " + LineColumns.TO_ROUTE_ID.getName() + " " + LineColumns.TO_ROUTE_ID.getSqlType() + ", " + LineColumns.PRODUCT_WS_ID.getName() + " " + LineColumns.PRODUCT_WS_ID.getSqlType() + ", " + -1 + " FROM " + "dBline" + ";"
				);
				db.execSQL("DROP TABLE " + "dBline" + ";");
				db.execSQL("ALTER TABLE " + "dBline" + "_tmp" + " RENAME TO " + "dBline" + ";");

				// Sets the working version to 10, which still passes the <=13 check, so the next
				// step runs too.
				dbVersion = 10;
			}
			// Second step, for versions up to 13: rebuilds into the full 8-column shape that
			// matches createTable, adding company_id.
			if (dbVersion <= 13) {
				db.execSQL(
						"CREATE TABLE " + "dBline" + "_tmp" + " (" + LineColumns._ID.getName() + " " + LineColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + LineColumns.WS_ID.getName() + " " + LineColumns.WS_ID.getSqlType() + ", " + LineColumns.NAME.getName() + " " + LineColumns.NAME.getSqlType() + ", " + LineColumns.FROM_ROUTE_ID.getName() + " " + LineColumns.FROM_ROUTE_ID.getSqlType() + ", " + LineColumns.TO_ROUTE_ID.getName() + " " + LineColumns.TO_ROUTE_ID.getSqlType() + ", " + LineColumns.PRODUCT_WS_ID.getName() + " " + LineColumns.PRODUCT_WS_ID.getSqlType() + ", " + LineColumns.DELETED.getName() + " " + LineColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ", " + LineColumns.COMPANY_ID.getName() + " " + LineColumns.COMPANY_ID.getSqlType() + ");"
				);

				// Copies the 7 existing columns and fills company_id with -1 for every migrated
				// row.
				db.execSQL(
						"INSERT INTO " + " " + "dBline" + "_tmp" + " SELECT " + LineColumns._ID.getName() + " " + LineColumns._ID.getSqlType() + ", " + LineColumns.WS_ID.getName() + " " + LineColumns.WS_ID.getSqlType() + ", " + LineColumns.NAME.getName() + " " + LineColumns.NAME.getSqlType() + ", " + LineColumns.FROM_ROUTE_ID.getName() + " " + LineColumns.FROM_ROUTE_ID.getSqlType() + ", " + LineColumns.TO_ROUTE_ID.getName() + " " + LineColumns.TO_ROUTE_ID.getSqlType() + ", " + LineColumns.PRODUCT_WS_ID.getName() + " " + LineColumns.PRODUCT_WS_ID.getSqlType() + ", " + LineColumns.DELETED.getName() + " " + LineColumns.DELETED.getSqlType() + ", " + -1 + " FROM " + "dBline" + ";"
				);
				db.execSQL("DROP TABLE " + "dBline" + ";");
				db.execSQL("ALTER TABLE " + "dBline" + "_tmp" + " RENAME TO " + "dBline" + ";");

				dbVersion = 13;
			}
			// Compares dbVersion to newVersion directly, so it passes only when they are equal:
			// oldVersion 12 with newVersion 13 ends at 13 and passes, oldVersion 12 with
			// newVersion 14 ends at 13 and throws IllegalStateException, and oldVersion 14 with
			// newVersion 14 passes untouched.
			if (dbVersion != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		/**
		 * Seven columns after _id with seven placeholders, in the same order bindValues uses.
		 */
		static String getInsertSql()
		{
			return "INSERT INTO " + "dBline" + " ( " + LineColumns.WS_ID.getName() + ", " + LineColumns.NAME.getName() + ", " + LineColumns.FROM_ROUTE_ID.getName() + ", " + LineColumns.TO_ROUTE_ID.getName() + ", " + LineColumns.PRODUCT_WS_ID.getName() + ", " + LineColumns.DELETED.getName() + ", " + LineColumns.COMPANY_ID.getName() + " ) VALUES (?, ?, ?, ?, ?, ?, ?)";
		}

		/**
		 * Binds one line row; only name falls back to an empty string, and the six integer
		 * columns, company_id included, must be present in values or unboxing throws.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			statement.bindLong(1, values.getAsLong(LineColumns.WS_ID.getName()));
			String nAME = values.getAsString(LineColumns.NAME.getName());
			statement.bindString(2, nAME == null ? "" : nAME);
			statement.bindLong(3, values.getAsLong(LineColumns.FROM_ROUTE_ID.getName()));
			statement.bindLong(4, values.getAsLong(LineColumns.TO_ROUTE_ID.getName()));
			statement.bindLong(5, values.getAsLong(LineColumns.PRODUCT_WS_ID.getName()));
			statement.bindLong(6, values.getAsLong(LineColumns.DELETED.getName()));
			statement.bindLong(7, values.getAsLong(LineColumns.COMPANY_ID.getName()));
		}
	}

	/**
	 * Schema helpers for dBticket, the largest table with 36 columns, per-column defaults and a
	 * UNIQUE constraint on ws_id; its upgrade chains three rebuild steps.
	 */
	public static class TicketTable extends MobileTicketContract
	{

		/**
		 * Content URI for dBticket, the base URI with the table name appended.
		 */
		public static final Uri TICKET_URI = Uri.parse(CONTENT_URI + "/dBticket");

		static
		{
			String[] projection = {
					TicketColumns._ID.getName(), TicketColumns.WS_ID.getName(), TicketColumns.CREATION.getName(), TicketColumns.PUBLIC_KEY.getName(), TicketColumns.USER_ID.getName(), TicketColumns.ACTIVATION.getName(), TicketColumns.HASH.getName(), TicketColumns.DEVICE_HASH.getName(), TicketColumns.PRICE.getName(), TicketColumns.TAX.getName(), TicketColumns.FROM_BUS_STOP_WS_ID.getName(), TicketColumns.TO_BUS_STOP_WS_ID.getName(), TicketColumns.FROM_ZONE_ID.getName(), TicketColumns.TO_ZONE_ID.getName(), TicketColumns.PAYLOAD.getName(), TicketColumns.ORDER_LINES.getName(), TicketColumns.FROM_BUS_STOP_NAME.getName(), TicketColumns.TO_BUS_STOP_NAME.getName(), TicketColumns.VALID.getName(), TicketColumns.ACTIVE.getName(), TicketColumns.TICKET_IS_ONLINE.getName(), TicketColumns.INTERNAL_CURRENT_STATE.getName(), TicketColumns.PRODUCT_ID.getName(), TicketColumns.TYPE_CODE.getName(), TicketColumns.LINE_ID.getName(), TicketColumns.ROUTE_ID.getName(), TicketColumns.SIGN.getName(), TicketColumns.IS_ROUNDTRIP.getName(), TicketColumns.COUNTER.getName(), TicketColumns.IS_TICKET_EXPIRED.getName(), TicketColumns.IS_TICKET_ACTIVATED.getName(), TicketColumns.ACTIVE_EXPIRATION_TIME.getName(), TicketColumns.PURCHASE_TYPE.getName(), TicketColumns.DELETED.getName(), TicketColumns.CREATION_TIMESTAMP_UTC.getName(), TicketColumns.ACTIVATION_TIMESTAMP_UTC.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBticket; DELETED is index 33 and the two UTC
		 * timestamp columns, added last, are 34 and 35.
		 */
		public static enum TicketColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			WS_ID("ws_id", "integer"),
			CREATION("creation", "text"),
			PUBLIC_KEY("public_key", "text"),
			USER_ID("user_id", "integer"),
			ACTIVATION("activation", "text"),
			HASH("hash", "text"),
			DEVICE_HASH("device_hash", "text"),
			/**
			 * price and tax are real columns, bound with bindDouble from boxed Double values.
			 */
			PRICE("price", "real"),
			TAX("tax", "real"),
			FROM_BUS_STOP_WS_ID("from_bus_stop_ws_id", "integer"),
			TO_BUS_STOP_WS_ID("to_bus_stop_ws_id", "integer"),
			FROM_ZONE_ID("from_zone_id", "integer"),
			TO_ZONE_ID("to_zone_id", "integer"),
			PAYLOAD("payload", "text"),
			ORDER_LINES("order_lines", "text"),
			FROM_BUS_STOP_NAME("from_bus_stop_name", "text"),
			TO_BUS_STOP_NAME("to_bus_stop_name", "text"),
			VALID("valid", "integer"),
			ACTIVE("active", "integer"),
			TICKET_IS_ONLINE("ticket_is_online", "integer"),
			/**
			 * The DDL gives this column DEFAULT 2 rather than 0, but bindValues always binds it,
			 * so the default only applies to inserts that leave the column out.
			 */
			INTERNAL_CURRENT_STATE("internal_current_state", "integer"),
			PRODUCT_ID("product_id", "integer"),
			TYPE_CODE("type_code", "text"),
			LINE_ID("line_id", "integer"),
			ROUTE_ID("route_id", "integer"),
			SIGN("sign", "text"),
			IS_ROUNDTRIP("is_roundtrip", "integer"),
			COUNTER("counter", "integer"),
			/**
			 * These three column names are camelCase while the rest use underscores; SQLite
			 * matches identifiers case-insensitively, and queries must use the names exactly as
			 * getName returns them.
			 */
			IS_TICKET_EXPIRED("isTicketExpired", "integer"),
			IS_TICKET_ACTIVATED("isTicketActivated", "integer"),
			ACTIVE_EXPIRATION_TIME("activeExpirationTime", "text"),
			PURCHASE_TYPE("purchase_type", "text"),
			DELETED("deleted", "integer"),
			/**
			 * Both timestamps are integer columns with DEFAULT 0; migrated rows get -1 instead, so
			 * both values can appear in stored data.
			 */
			CREATION_TIMESTAMP_UTC("creation_timestamp_utc", "integer"),
			ACTIVATION_TIMESTAMP_UTC("activation_timestamp_utc", "integer");

			protected final String columnName;
			protected final String columnType;

			private TicketColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			/**
			 * Zero-based position, equal to the bindValues parameter because _id is skipped;
			 * DELETED is index 33 and bound at 33.
			 */
			public int getIndex()
			{
				return this.ordinal();
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates the 36-column shape with DEFAULT values on eleven columns and UNIQUE (ws_id), so
		 * inserting a second row with an existing ws_id fails the constraint and execution throws.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBticket" + " (" + TicketColumns._ID.getName() + " " + TicketColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + TicketColumns.WS_ID.getName() + " " + TicketColumns.WS_ID.getSqlType() + ", " + TicketColumns.CREATION.getName() + " " + TicketColumns.CREATION.getSqlType() + ", " + TicketColumns.PUBLIC_KEY.getName() + " " + TicketColumns.PUBLIC_KEY.getSqlType() + ", " + TicketColumns.USER_ID.getName() + " " + TicketColumns.USER_ID.getSqlType() + ", " + TicketColumns.ACTIVATION.getName() + " " + TicketColumns.ACTIVATION.getSqlType() + ", " + TicketColumns.HASH.getName() + " " + TicketColumns.HASH.getSqlType() + ", " + TicketColumns.DEVICE_HASH.getName() + " " + TicketColumns.DEVICE_HASH.getSqlType() + ", " + TicketColumns.PRICE.getName() + " " + TicketColumns.PRICE.getSqlType() + ", " + TicketColumns.TAX.getName() + " " + TicketColumns.TAX.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_WS_ID.getName() + " " + TicketColumns.FROM_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_WS_ID.getName() + " " + TicketColumns.TO_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.FROM_ZONE_ID.getName() + " " + TicketColumns.FROM_ZONE_ID.getSqlType() + ", " + TicketColumns.TO_ZONE_ID.getName() + " " + TicketColumns.TO_ZONE_ID.getSqlType() + ", " + TicketColumns.PAYLOAD.getName() + " " + TicketColumns.PAYLOAD.getSqlType() + ", " + TicketColumns.ORDER_LINES.getName() + " " + TicketColumns.ORDER_LINES.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_NAME.getName() + " " + TicketColumns.FROM_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_NAME.getName() + " " + TicketColumns.TO_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.VALID.getName() + " " + TicketColumns.VALID.getSqlType() + ", " + TicketColumns.ACTIVE.getName() + " " + TicketColumns.ACTIVE.getSqlType() + ", " + TicketColumns.TICKET_IS_ONLINE.getName() + " " + TicketColumns.TICKET_IS_ONLINE.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.INTERNAL_CURRENT_STATE.getName() + " " + TicketColumns.INTERNAL_CURRENT_STATE.getSqlType() + " DEFAULT " + 2 + ", " + TicketColumns.PRODUCT_ID.getName() + " " + TicketColumns.PRODUCT_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.TYPE_CODE.getName() + " " + TicketColumns.TYPE_CODE.getSqlType() + ", " + TicketColumns.LINE_ID.getName() + " " + TicketColumns.LINE_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ROUTE_ID.getName() + " " + TicketColumns.ROUTE_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.SIGN.getName() + " " + TicketColumns.SIGN.getSqlType() + ", " + TicketColumns.IS_ROUNDTRIP.getName() + " " + TicketColumns.IS_ROUNDTRIP.getSqlType() + ", " + TicketColumns.COUNTER.getName() + " " + TicketColumns.COUNTER.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.IS_TICKET_EXPIRED.getName() + " " + TicketColumns.IS_TICKET_EXPIRED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.IS_TICKET_ACTIVATED.getName() + " " + TicketColumns.IS_TICKET_ACTIVATED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ACTIVE_EXPIRATION_TIME.getName() + " " + TicketColumns.ACTIVE_EXPIRATION_TIME.getSqlType() + ", " + TicketColumns.PURCHASE_TYPE.getName() + " " + TicketColumns.PURCHASE_TYPE.getSqlType() + ", " + TicketColumns.DELETED.getName() + " " + TicketColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.CREATION_TIMESTAMP_UTC.getName() + " " + TicketColumns.CREATION_TIMESTAMP_UTC.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ACTIVATION_TIMESTAMP_UTC.getName() + " " + TicketColumns.ACTIVATION_TIMESTAMP_UTC.getSqlType() + " DEFAULT " + 0 + ", UNIQUE (" + TicketColumns.WS_ID.getName() + "));"
			);
		} 

		/**
		 * Three steps, each raising dbVersion to its threshold: oldVersion 4 runs all three (5, 8,
		 * 11), oldVersion 7 runs the last two, oldVersion 12 runs none.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			// Versions below 1 drop and rebuild dBticket empty, so stored tickets are lost, and
			// the method returns before the version check.
			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBticket" + ";");
				createTable(db);
				return;
			}

			// First step, for versions up to 5: rebuilds into a 33-column shape ending at
			// purchase_type, without deleted or the timestamps.
			if (dbVersion <= 5) {
				// The _tmp table already carries UNIQUE (ws_id), so if the old table holds two
				// rows with the same ws_id the copy below fails and the original table stays in
				// place.
				db.execSQL(
						"CREATE TABLE " + "dBticket" + "_tmp" + " (" + TicketColumns._ID.getName() + " " + TicketColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + TicketColumns.WS_ID.getName() + " " + TicketColumns.WS_ID.getSqlType() + ", " + TicketColumns.CREATION.getName() + " " + TicketColumns.CREATION.getSqlType() + ", " + TicketColumns.PUBLIC_KEY.getName() + " " + TicketColumns.PUBLIC_KEY.getSqlType() + ", " + TicketColumns.USER_ID.getName() + " " + TicketColumns.USER_ID.getSqlType() + ", " + TicketColumns.ACTIVATION.getName() + " " + TicketColumns.ACTIVATION.getSqlType() + ", " + TicketColumns.HASH.getName() + " " + TicketColumns.HASH.getSqlType() + ", " + TicketColumns.DEVICE_HASH.getName() + " " + TicketColumns.DEVICE_HASH.getSqlType() + ", " + TicketColumns.PRICE.getName() + " " + TicketColumns.PRICE.getSqlType() + ", " + TicketColumns.TAX.getName() + " " + TicketColumns.TAX.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_WS_ID.getName() + " " + TicketColumns.FROM_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_WS_ID.getName() + " " + TicketColumns.TO_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.FROM_ZONE_ID.getName() + " " + TicketColumns.FROM_ZONE_ID.getSqlType() + ", " + TicketColumns.TO_ZONE_ID.getName() + " " + TicketColumns.TO_ZONE_ID.getSqlType() + ", " + TicketColumns.PAYLOAD.getName() + " " + TicketColumns.PAYLOAD.getSqlType() + ", " + TicketColumns.ORDER_LINES.getName() + " " + TicketColumns.ORDER_LINES.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_NAME.getName() + " " + TicketColumns.FROM_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_NAME.getName() + " " + TicketColumns.TO_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.VALID.getName() + " " + TicketColumns.VALID.getSqlType() + ", " + TicketColumns.ACTIVE.getName() + " " + TicketColumns.ACTIVE.getSqlType() + ", " + TicketColumns.TICKET_IS_ONLINE.getName() + " " + TicketColumns.TICKET_IS_ONLINE.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.INTERNAL_CURRENT_STATE.getName() + " " + TicketColumns.INTERNAL_CURRENT_STATE.getSqlType() + " DEFAULT " + 2 + ", " + TicketColumns.PRODUCT_ID.getName() + " " + TicketColumns.PRODUCT_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.TYPE_CODE.getName() + " " + TicketColumns.TYPE_CODE.getSqlType() + ", " + TicketColumns.LINE_ID.getName() + " " + TicketColumns.LINE_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ROUTE_ID.getName() + " " + TicketColumns.ROUTE_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.SIGN.getName() + " " + TicketColumns.SIGN.getSqlType() + ", " + TicketColumns.IS_ROUNDTRIP.getName() + " " + TicketColumns.IS_ROUNDTRIP.getSqlType() + ", " + TicketColumns.COUNTER.getName() + " " + TicketColumns.COUNTER.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.IS_TICKET_EXPIRED.getName() + " " + TicketColumns.IS_TICKET_EXPIRED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.IS_TICKET_ACTIVATED.getName() + " " + TicketColumns.IS_TICKET_ACTIVATED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ACTIVE_EXPIRATION_TIME.getName() + " " + TicketColumns.ACTIVE_EXPIRATION_TIME.getSqlType() + ", " + TicketColumns.PURCHASE_TYPE.getName() + " " + TicketColumns.PURCHASE_TYPE.getSqlType() + ", UNIQUE (" + TicketColumns.WS_ID.getName() + "));"
				);

				// Copies the first 32 columns by position and fills purchase_type with the empty
				// string for every old row.
				db.execSQL(
						"INSERT INTO " + " " + "dBticket" + "_tmp" + " SELECT " + TicketColumns._ID.getName() + " " + TicketColumns._ID.getSqlType() + ", " + TicketColumns.WS_ID.getName() + " " + TicketColumns.WS_ID.getSqlType() + ", " + TicketColumns.CREATION.getName() + " " + TicketColumns.CREATION.getSqlType() + ", " + TicketColumns.PUBLIC_KEY.getName() + " " + TicketColumns.PUBLIC_KEY.getSqlType() + ", " + TicketColumns.USER_ID.getName() + " " + TicketColumns.USER_ID.getSqlType() + ", " + TicketColumns.ACTIVATION.getName() + " " + TicketColumns.ACTIVATION.getSqlType() + ", " + TicketColumns.HASH.getName() + " " + TicketColumns.HASH.getSqlType() + ", " + TicketColumns.DEVICE_HASH.getName() + " " + TicketColumns.DEVICE_HASH.getSqlType() + ", " + TicketColumns.PRICE.getName() + " " + TicketColumns.PRICE.getSqlType() + ", " + TicketColumns.TAX.getName() + " " + TicketColumns.TAX.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_WS_ID.getName() + " " + TicketColumns.FROM_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_WS_ID.getName() + " " + TicketColumns.TO_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.FROM_ZONE_ID.getName() + " " + TicketColumns.FROM_ZONE_ID.getSqlType() + ", " + TicketColumns.TO_ZONE_ID.getName() + " " + TicketColumns.TO_ZONE_ID.getSqlType() + ", " + TicketColumns.PAYLOAD.getName() + " " + TicketColumns.PAYLOAD.getSqlType() + ", " + TicketColumns.ORDER_LINES.getName() + " " + TicketColumns.ORDER_LINES.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_NAME.getName() + " " + TicketColumns.FROM_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_NAME.getName() + " " + TicketColumns.TO_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.VALID.getName() + " " + TicketColumns.VALID.getSqlType() + ", " + TicketColumns.ACTIVE.getName() + " " + TicketColumns.ACTIVE.getSqlType() + ", " + TicketColumns.TICKET_IS_ONLINE.getName() + " " + TicketColumns.TICKET_IS_ONLINE.getSqlType() + ", " + TicketColumns.INTERNAL_CURRENT_STATE.getName() + " " + TicketColumns.INTERNAL_CURRENT_STATE.getSqlType() + ", " + TicketColumns.PRODUCT_ID.getName() + " " + TicketColumns.PRODUCT_ID.getSqlType() + ", " + TicketColumns.TYPE_CODE.getName() + " " + TicketColumns.TYPE_CODE.getSqlType() + ", " + TicketColumns.LINE_ID.getName() + " " + TicketColumns.LINE_ID.getSqlType() + ", " + TicketColumns.ROUTE_ID.getName() + " " + TicketColumns.ROUTE_ID.getSqlType() + ", " + TicketColumns.SIGN.getName() + " " + TicketColumns.SIGN.getSqlType() + ", " + TicketColumns.IS_ROUNDTRIP.getName() + " " + TicketColumns.IS_ROUNDTRIP.getSqlType() + ", " + TicketColumns.COUNTER.getName() + " " + TicketColumns.COUNTER.getSqlType() + ", " + TicketColumns.IS_TICKET_EXPIRED.getName() + " " + TicketColumns.IS_TICKET_EXPIRED.getSqlType() + ", " + TicketColumns.IS_TICKET_ACTIVATED.getName() + " " + TicketColumns.IS_TICKET_ACTIVATED.getSqlType() + ", " + TicketColumns.ACTIVE_EXPIRATION_TIME.getName() + " " + TicketColumns.ACTIVE_EXPIRATION_TIME.getSqlType() + ", " + "''" + " FROM " + "dBticket" + ";"
				);
				// Drop then rename, reached only after the copy above succeeded.
				db.execSQL("DROP TABLE " + "dBticket" + ";");
				db.execSQL("ALTER TABLE " + "dBticket" + "_tmp" + " RENAME TO " + "dBticket" + ";");

				dbVersion = 5;
			}
			// Second step, for versions up to 8: rebuilds into a 34-column shape that adds deleted
			// with DEFAULT 0.
			if (dbVersion <= 8) {
				db.execSQL(
						"CREATE TABLE " + "dBticket" + "_tmp" + " (" + TicketColumns._ID.getName() + " " + TicketColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + TicketColumns.WS_ID.getName() + " " + TicketColumns.WS_ID.getSqlType() + ", " + TicketColumns.CREATION.getName() + " " + TicketColumns.CREATION.getSqlType() + ", " + TicketColumns.PUBLIC_KEY.getName() + " " + TicketColumns.PUBLIC_KEY.getSqlType() + ", " + TicketColumns.USER_ID.getName() + " " + TicketColumns.USER_ID.getSqlType() + ", " + TicketColumns.ACTIVATION.getName() + " " + TicketColumns.ACTIVATION.getSqlType() + ", " + TicketColumns.HASH.getName() + " " + TicketColumns.HASH.getSqlType() + ", " + TicketColumns.DEVICE_HASH.getName() + " " + TicketColumns.DEVICE_HASH.getSqlType() + ", " + TicketColumns.PRICE.getName() + " " + TicketColumns.PRICE.getSqlType() + ", " + TicketColumns.TAX.getName() + " " + TicketColumns.TAX.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_WS_ID.getName() + " " + TicketColumns.FROM_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_WS_ID.getName() + " " + TicketColumns.TO_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.FROM_ZONE_ID.getName() + " " + TicketColumns.FROM_ZONE_ID.getSqlType() + ", " + TicketColumns.TO_ZONE_ID.getName() + " " + TicketColumns.TO_ZONE_ID.getSqlType() + ", " + TicketColumns.PAYLOAD.getName() + " " + TicketColumns.PAYLOAD.getSqlType() + ", " + TicketColumns.ORDER_LINES.getName() + " " + TicketColumns.ORDER_LINES.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_NAME.getName() + " " + TicketColumns.FROM_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_NAME.getName() + " " + TicketColumns.TO_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.VALID.getName() + " " + TicketColumns.VALID.getSqlType() + ", " + TicketColumns.ACTIVE.getName() + " " + TicketColumns.ACTIVE.getSqlType() + ", " + TicketColumns.TICKET_IS_ONLINE.getName() + " " + TicketColumns.TICKET_IS_ONLINE.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.INTERNAL_CURRENT_STATE.getName() + " " + TicketColumns.INTERNAL_CURRENT_STATE.getSqlType() + " DEFAULT " + 2 + ", " + TicketColumns.PRODUCT_ID.getName() + " " + TicketColumns.PRODUCT_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.TYPE_CODE.getName() + " " + TicketColumns.TYPE_CODE.getSqlType() + ", " + TicketColumns.LINE_ID.getName() + " " + TicketColumns.LINE_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ROUTE_ID.getName() + " " + TicketColumns.ROUTE_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.SIGN.getName() + " " + TicketColumns.SIGN.getSqlType() + ", " + TicketColumns.IS_ROUNDTRIP.getName() + " " + TicketColumns.IS_ROUNDTRIP.getSqlType() + ", " + TicketColumns.COUNTER.getName() + " " + TicketColumns.COUNTER.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.IS_TICKET_EXPIRED.getName() + " " + TicketColumns.IS_TICKET_EXPIRED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.IS_TICKET_ACTIVATED.getName() + " " + TicketColumns.IS_TICKET_ACTIVATED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ACTIVE_EXPIRATION_TIME.getName() + " " + TicketColumns.ACTIVE_EXPIRATION_TIME.getSqlType() + ", " + TicketColumns.PURCHASE_TYPE.getName() + " " + TicketColumns.PURCHASE_TYPE.getSqlType() + ", " + TicketColumns.DELETED.getName() + " " + TicketColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ", UNIQUE (" + TicketColumns.WS_ID.getName() + "));"
				);

				// Copies the 33 existing columns and sets deleted to -1 on every migrated row.
				db.execSQL(
						"INSERT INTO " + " " + "dBticket" + "_tmp" + " SELECT " + TicketColumns._ID.getName() + " " + TicketColumns._ID.getSqlType() + ", " + TicketColumns.WS_ID.getName() + " " + TicketColumns.WS_ID.getSqlType() + ", " + TicketColumns.CREATION.getName() + " " + TicketColumns.CREATION.getSqlType() + ", " + TicketColumns.PUBLIC_KEY.getName() + " " + TicketColumns.PUBLIC_KEY.getSqlType() + ", " + TicketColumns.USER_ID.getName() + " " + TicketColumns.USER_ID.getSqlType() + ", " + TicketColumns.ACTIVATION.getName() + " " + TicketColumns.ACTIVATION.getSqlType() + ", " + TicketColumns.HASH.getName() + " " + TicketColumns.HASH.getSqlType() + ", " + TicketColumns.DEVICE_HASH.getName() + " " + TicketColumns.DEVICE_HASH.getSqlType() + ", " + TicketColumns.PRICE.getName() + " " + TicketColumns.PRICE.getSqlType() + ", " + TicketColumns.TAX.getName() + " " + TicketColumns.TAX.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_WS_ID.getName() + " " + TicketColumns.FROM_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_WS_ID.getName() + " " + TicketColumns.TO_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.FROM_ZONE_ID.getName() + " " + TicketColumns.FROM_ZONE_ID.getSqlType() + ", " + TicketColumns.TO_ZONE_ID.getName() + " " + TicketColumns.TO_ZONE_ID.getSqlType() + ", " + TicketColumns.PAYLOAD.getName() + " " + TicketColumns.PAYLOAD.getSqlType() + ", " + TicketColumns.ORDER_LINES.getName() + " " + TicketColumns.ORDER_LINES.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_NAME.getName() + " " + TicketColumns.FROM_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_NAME.getName() + " " + TicketColumns.TO_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.VALID.getName() + " " + TicketColumns.VALID.getSqlType() + ", " + TicketColumns.ACTIVE.getName() + " " + TicketColumns.ACTIVE.getSqlType() + ", " + TicketColumns.TICKET_IS_ONLINE.getName() + " " + TicketColumns.TICKET_IS_ONLINE.getSqlType() + ", " + TicketColumns.INTERNAL_CURRENT_STATE.getName() + " " + TicketColumns.INTERNAL_CURRENT_STATE.getSqlType() + ", " + TicketColumns.PRODUCT_ID.getName() + " " + TicketColumns.PRODUCT_ID.getSqlType() + ", " + TicketColumns.TYPE_CODE.getName() + " " + TicketColumns.TYPE_CODE.getSqlType() + ", " + TicketColumns.LINE_ID.getName() + " " + TicketColumns.LINE_ID.getSqlType() + ", " + TicketColumns.ROUTE_ID.getName() + " " + TicketColumns.ROUTE_ID.getSqlType() + ", " + TicketColumns.SIGN.getName() + " " + TicketColumns.SIGN.getSqlType() + ", " + TicketColumns.IS_ROUNDTRIP.getName() + " " + TicketColumns.IS_ROUNDTRIP.getSqlType() + ", " + TicketColumns.COUNTER.getName() + " " + TicketColumns.COUNTER.getSqlType() + ", " + TicketColumns.IS_TICKET_EXPIRED.getName() + " " + TicketColumns.IS_TICKET_EXPIRED.getSqlType() + ", " + TicketColumns.IS_TICKET_ACTIVATED.getName() + " " + TicketColumns.IS_TICKET_ACTIVATED.getSqlType() + ", " + TicketColumns.ACTIVE_EXPIRATION_TIME.getName() + " " + TicketColumns.ACTIVE_EXPIRATION_TIME.getSqlType() + ", " + TicketColumns.PURCHASE_TYPE.getName() + " " + TicketColumns.PURCHASE_TYPE.getSqlType() + ", " + -1 + " FROM " + "dBticket" + ";"
				);
				db.execSQL("DROP TABLE " + "dBticket" + ";");
				db.execSQL("ALTER TABLE " + "dBticket" + "_tmp" + " RENAME TO " + "dBticket" + ";");

				dbVersion = 8;
			}
			// Third step, for versions up to 11: rebuilds into the full 36-column shape that
			// matches createTable, adding both UTC timestamps.
			if (dbVersion <= 11) {
				db.execSQL(
						"CREATE TABLE " + "dBticket" + "_tmp" + " (" + TicketColumns._ID.getName() + " " + TicketColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + TicketColumns.WS_ID.getName() + " " + TicketColumns.WS_ID.getSqlType() + ", " + TicketColumns.CREATION.getName() + " " + TicketColumns.CREATION.getSqlType() + ", " + TicketColumns.PUBLIC_KEY.getName() + " " + TicketColumns.PUBLIC_KEY.getSqlType() + ", " + TicketColumns.USER_ID.getName() + " " + TicketColumns.USER_ID.getSqlType() + ", " + TicketColumns.ACTIVATION.getName() + " " + TicketColumns.ACTIVATION.getSqlType() + ", " + TicketColumns.HASH.getName() + " " + TicketColumns.HASH.getSqlType() + ", " + TicketColumns.DEVICE_HASH.getName() + " " + TicketColumns.DEVICE_HASH.getSqlType() + ", " + TicketColumns.PRICE.getName() + " " + TicketColumns.PRICE.getSqlType() + ", " + TicketColumns.TAX.getName() + " " + TicketColumns.TAX.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_WS_ID.getName() + " " + TicketColumns.FROM_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_WS_ID.getName() + " " + TicketColumns.TO_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.FROM_ZONE_ID.getName() + " " + TicketColumns.FROM_ZONE_ID.getSqlType() + ", " + TicketColumns.TO_ZONE_ID.getName() + " " + TicketColumns.TO_ZONE_ID.getSqlType() + ", " + TicketColumns.PAYLOAD.getName() + " " + TicketColumns.PAYLOAD.getSqlType() + ", " + TicketColumns.ORDER_LINES.getName() + " " + TicketColumns.ORDER_LINES.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_NAME.getName() + " " + TicketColumns.FROM_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_NAME.getName() + " " + TicketColumns.TO_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.VALID.getName() + " " + TicketColumns.VALID.getSqlType() + ", " + TicketColumns.ACTIVE.getName() + " " + TicketColumns.ACTIVE.getSqlType() + ", " + TicketColumns.TICKET_IS_ONLINE.getName() + " " + TicketColumns.TICKET_IS_ONLINE.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.INTERNAL_CURRENT_STATE.getName() + " " + TicketColumns.INTERNAL_CURRENT_STATE.getSqlType() + " DEFAULT " + 2 + ", " + TicketColumns.PRODUCT_ID.getName() + " " + TicketColumns.PRODUCT_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.TYPE_CODE.getName() + " " + TicketColumns.TYPE_CODE.getSqlType() + ", " + TicketColumns.LINE_ID.getName() + " " + TicketColumns.LINE_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ROUTE_ID.getName() + " " + TicketColumns.ROUTE_ID.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.SIGN.getName() + " " + TicketColumns.SIGN.getSqlType() + ", " + TicketColumns.IS_ROUNDTRIP.getName() + " " + TicketColumns.IS_ROUNDTRIP.getSqlType() + ", " + TicketColumns.COUNTER.getName() + " " + TicketColumns.COUNTER.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.IS_TICKET_EXPIRED.getName() + " " + TicketColumns.IS_TICKET_EXPIRED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.IS_TICKET_ACTIVATED.getName() + " " + TicketColumns.IS_TICKET_ACTIVATED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ACTIVE_EXPIRATION_TIME.getName() + " " + TicketColumns.ACTIVE_EXPIRATION_TIME.getSqlType() + ", " + TicketColumns.PURCHASE_TYPE.getName() + " " + TicketColumns.PURCHASE_TYPE.getSqlType() + ", " + TicketColumns.DELETED.getName() + " " + TicketColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.CREATION_TIMESTAMP_UTC.getName() + " " + TicketColumns.CREATION_TIMESTAMP_UTC.getSqlType() + " DEFAULT " + 0 + ", " + TicketColumns.ACTIVATION_TIMESTAMP_UTC.getName() + " " + TicketColumns.ACTIVATION_TIMESTAMP_UTC.getSqlType() + " DEFAULT " + 0 + ", UNIQUE (" + TicketColumns.WS_ID.getName() + "));"
				);

				// Copies the 34 existing columns and fills creation_timestamp_utc and
				// activation_timestamp_utc with -1 each, one literal per new column in column
				// order.
				db.execSQL(
						"INSERT INTO " + " " + "dBticket" + "_tmp" + " SELECT " + TicketColumns._ID.getName() + " " + TicketColumns._ID.getSqlType() + ", " + TicketColumns.WS_ID.getName() + " " + TicketColumns.WS_ID.getSqlType() + ", " + TicketColumns.CREATION.getName() + " " + TicketColumns.CREATION.getSqlType() + ", " + TicketColumns.PUBLIC_KEY.getName() + " " + TicketColumns.PUBLIC_KEY.getSqlType() + ", " + TicketColumns.USER_ID.getName() + " " + TicketColumns.USER_ID.getSqlType() + ", " + TicketColumns.ACTIVATION.getName() + " " + TicketColumns.ACTIVATION.getSqlType() + ", " + TicketColumns.HASH.getName() + " " + TicketColumns.HASH.getSqlType() + ", " + TicketColumns.DEVICE_HASH.getName() + " " + TicketColumns.DEVICE_HASH.getSqlType() + ", " + TicketColumns.PRICE.getName() + " " + TicketColumns.PRICE.getSqlType() + ", " + TicketColumns.TAX.getName() + " " + TicketColumns.TAX.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_WS_ID.getName() + " " + TicketColumns.FROM_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_WS_ID.getName() + " " + TicketColumns.TO_BUS_STOP_WS_ID.getSqlType() + ", " + TicketColumns.FROM_ZONE_ID.getName() + " " + TicketColumns.FROM_ZONE_ID.getSqlType() + ", " + TicketColumns.TO_ZONE_ID.getName() + " " + TicketColumns.TO_ZONE_ID.getSqlType() + ", " + TicketColumns.PAYLOAD.getName() + " " + TicketColumns.PAYLOAD.getSqlType() + ", " + TicketColumns.ORDER_LINES.getName() + " " + TicketColumns.ORDER_LINES.getSqlType() + ", " + TicketColumns.FROM_BUS_STOP_NAME.getName() + " " + TicketColumns.FROM_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.TO_BUS_STOP_NAME.getName() + " " + TicketColumns.TO_BUS_STOP_NAME.getSqlType() + ", " + TicketColumns.VALID.getName() + " " + TicketColumns.VALID.getSqlType() + ", " + TicketColumns.ACTIVE.getName() + " " + TicketColumns.ACTIVE.getSqlType() + ", " + TicketColumns.TICKET_IS_ONLINE.getName() + " " + TicketColumns.TICKET_IS_ONLINE.getSqlType() + ", " + TicketColumns.INTERNAL_CURRENT_STATE.getName() + " " + TicketColumns.INTERNAL_CURRENT_STATE.getSqlType() + ", " + TicketColumns.PRODUCT_ID.getName() + " " + TicketColumns.PRODUCT_ID.getSqlType() + ", " + TicketColumns.TYPE_CODE.getName() + " " + TicketColumns.TYPE_CODE.getSqlType() + ", " + TicketColumns.LINE_ID.getName() + " " + TicketColumns.LINE_ID.getSqlType() + ", " + TicketColumns.ROUTE_ID.getName() + " " + TicketColumns.ROUTE_ID.getSqlType() + ", " + TicketColumns.SIGN.getName() + " " + TicketColumns.SIGN.getSqlType() + ", " + TicketColumns.IS_ROUNDTRIP.getName() + " " + TicketColumns.IS_ROUNDTRIP.getSqlType() + ", " + TicketColumns.COUNTER.getName() + " " + TicketColumns.COUNTER.getSqlType() + ", " + TicketColumns.IS_TICKET_EXPIRED.getName() + " " + TicketColumns.IS_TICKET_EXPIRED.getSqlType() + ", " + TicketColumns.IS_TICKET_ACTIVATED.getName() + " " + TicketColumns.IS_TICKET_ACTIVATED.getSqlType() + ", " + TicketColumns.ACTIVE_EXPIRATION_TIME.getName() + " " + TicketColumns.ACTIVE_EXPIRATION_TIME.getSqlType() + ", " + TicketColumns.PURCHASE_TYPE.getName() + " " + TicketColumns.PURCHASE_TYPE.getSqlType() + ", " + TicketColumns.DELETED.getName() + " " + TicketColumns.DELETED.getSqlType() + ", " + -1 + ", " + -1 + " FROM " + "dBticket" + ";"
				);
				db.execSQL("DROP TABLE " + "dBticket" + ";");
				db.execSQL("ALTER TABLE " + "dBticket" + "_tmp" + " RENAME TO " + "dBticket" + ";");

				dbVersion = 11;
			}
			// Throws only if dbVersion ends above newVersion; oldVersion 4 with newVersion 14 ends
			// at 11 and passes.
			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		/**
		 * Thirty-five columns after _id with thirty-five placeholders; the order must match
		 * bindValues parameter by parameter.
		 */
		static String getInsertSql()
		{
			return "INSERT INTO " + "dBticket" + " ( " + TicketColumns.WS_ID.getName() + ", " + TicketColumns.CREATION.getName() + ", " + TicketColumns.PUBLIC_KEY.getName() + ", " + TicketColumns.USER_ID.getName() + ", " + TicketColumns.ACTIVATION.getName() + ", " + TicketColumns.HASH.getName() + ", " + TicketColumns.DEVICE_HASH.getName() + ", " + TicketColumns.PRICE.getName() + ", " + TicketColumns.TAX.getName() + ", " + TicketColumns.FROM_BUS_STOP_WS_ID.getName() + ", " + TicketColumns.TO_BUS_STOP_WS_ID.getName() + ", " + TicketColumns.FROM_ZONE_ID.getName() + ", " + TicketColumns.TO_ZONE_ID.getName() + ", " + TicketColumns.PAYLOAD.getName() + ", " + TicketColumns.ORDER_LINES.getName() + ", " + TicketColumns.FROM_BUS_STOP_NAME.getName() + ", " + TicketColumns.TO_BUS_STOP_NAME.getName() + ", " + TicketColumns.VALID.getName() + ", " + TicketColumns.ACTIVE.getName() + ", " + TicketColumns.TICKET_IS_ONLINE.getName() + ", " + TicketColumns.INTERNAL_CURRENT_STATE.getName() + ", " + TicketColumns.PRODUCT_ID.getName() + ", " + TicketColumns.TYPE_CODE.getName() + ", " + TicketColumns.LINE_ID.getName() + ", " + TicketColumns.ROUTE_ID.getName() + ", " + TicketColumns.SIGN.getName() + ", " + TicketColumns.IS_ROUNDTRIP.getName() + ", " + TicketColumns.COUNTER.getName() + ", " + TicketColumns.IS_TICKET_EXPIRED.getName() + ", " + TicketColumns.IS_TICKET_ACTIVATED.getName() + ", " + TicketColumns.ACTIVE_EXPIRATION_TIME.getName() + ", " + TicketColumns.PURCHASE_TYPE.getName() + ", " + TicketColumns.DELETED.getName() + ", " + TicketColumns.CREATION_TIMESTAMP_UTC.getName() + ", " + TicketColumns.ACTIVATION_TIMESTAMP_UTC.getName() + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		/**
		 * Binds one ticket row: 13 text columns fall back to an empty string, while the 20 integer
		 * and 2 real columns must all be present because their boxed values are unboxed directly.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			// ws_id is parameter 1 and, through UNIQUE (ws_id), decides whether the insert
			// succeeds; a value already in the table makes execution fail.
			statement.bindLong(1, values.getAsLong(TicketColumns.WS_ID.getName()));
			String cREATION = values.getAsString(TicketColumns.CREATION.getName());
			statement.bindString(2, cREATION == null ? "" : cREATION);
			String pUBLIC_KEY = values.getAsString(TicketColumns.PUBLIC_KEY.getName());
			statement.bindString(3, pUBLIC_KEY == null ? "" : pUBLIC_KEY);
			statement.bindLong(4, values.getAsLong(TicketColumns.USER_ID.getName()));
			String aCTIVATION = values.getAsString(TicketColumns.ACTIVATION.getName());
			statement.bindString(5, aCTIVATION == null ? "" : aCTIVATION);
			String hASH = values.getAsString(TicketColumns.HASH.getName());
			statement.bindString(6, hASH == null ? "" : hASH);
			String dEVICE_HASH = values.getAsString(TicketColumns.DEVICE_HASH.getName());
			statement.bindString(7, dEVICE_HASH == null ? "" : dEVICE_HASH);
			// price and tax are unboxed from getAsDouble, so both keys must be present.
			statement.bindDouble(8, values.getAsDouble(TicketColumns.PRICE.getName()));
			statement.bindDouble(9, values.getAsDouble(TicketColumns.TAX.getName()));
			statement.bindLong(10, values.getAsLong(TicketColumns.FROM_BUS_STOP_WS_ID.getName()));
			statement.bindLong(11, values.getAsLong(TicketColumns.TO_BUS_STOP_WS_ID.getName()));
			statement.bindLong(12, values.getAsLong(TicketColumns.FROM_ZONE_ID.getName()));
			statement.bindLong(13, values.getAsLong(TicketColumns.TO_ZONE_ID.getName()));
			String pAYLOAD = values.getAsString(TicketColumns.PAYLOAD.getName());
			statement.bindString(14, pAYLOAD == null ? "" : pAYLOAD);
			String oRDER_LINES = values.getAsString(TicketColumns.ORDER_LINES.getName());
			statement.bindString(15, oRDER_LINES == null ? "" : oRDER_LINES);
			String fROM_BUS_STOP_NAME = values.getAsString(TicketColumns.FROM_BUS_STOP_NAME.getName());
			statement.bindString(16, fROM_BUS_STOP_NAME == null ? "" : fROM_BUS_STOP_NAME);
			String tO_BUS_STOP_NAME = values.getAsString(TicketColumns.TO_BUS_STOP_NAME.getName());
			statement.bindString(17, tO_BUS_STOP_NAME == null ? "" : tO_BUS_STOP_NAME);
			statement.bindLong(18, values.getAsLong(TicketColumns.VALID.getName()));
			statement.bindLong(19, values.getAsLong(TicketColumns.ACTIVE.getName()));
			statement.bindLong(20, values.getAsLong(TicketColumns.TICKET_IS_ONLINE.getName()));
			// Columns with a DDL default, such as internal_current_state (DEFAULT 2) and counter
			// (DEFAULT 0), are still bound explicitly here, so the caller's value wins and the key
			// must be present.
			statement.bindLong(21, values.getAsLong(TicketColumns.INTERNAL_CURRENT_STATE.getName()));
			statement.bindLong(22, values.getAsLong(TicketColumns.PRODUCT_ID.getName()));
			String tYPE_CODE = values.getAsString(TicketColumns.TYPE_CODE.getName());
			statement.bindString(23, tYPE_CODE == null ? "" : tYPE_CODE);
			statement.bindLong(24, values.getAsLong(TicketColumns.LINE_ID.getName()));
			statement.bindLong(25, values.getAsLong(TicketColumns.ROUTE_ID.getName()));
			String sIGN = values.getAsString(TicketColumns.SIGN.getName());
			statement.bindString(26, sIGN == null ? "" : sIGN);
			statement.bindLong(27, values.getAsLong(TicketColumns.IS_ROUNDTRIP.getName()));
			statement.bindLong(28, values.getAsLong(TicketColumns.COUNTER.getName()));
			statement.bindLong(29, values.getAsLong(TicketColumns.IS_TICKET_EXPIRED.getName()));
			statement.bindLong(30, values.getAsLong(TicketColumns.IS_TICKET_ACTIVATED.getName()));
			String aCTIVE_EXPIRATION_TIME = values.getAsString(TicketColumns.ACTIVE_EXPIRATION_TIME.getName());
			statement.bindString(31, aCTIVE_EXPIRATION_TIME == null ? "" : aCTIVE_EXPIRATION_TIME);
			String pURCHASE_TYPE = values.getAsString(TicketColumns.PURCHASE_TYPE.getName());
			statement.bindString(32, pURCHASE_TYPE == null ? "" : pURCHASE_TYPE);
			// deleted is bound at 33 and the two timestamps at 34 and 35, matching their enum
			// indexes.
			statement.bindLong(33, values.getAsLong(TicketColumns.DELETED.getName()));
			statement.bindLong(34, values.getAsLong(TicketColumns.CREATION_TIMESTAMP_UTC.getName()));
			statement.bindLong(35, values.getAsLong(TicketColumns.ACTIVATION_TIMESTAMP_UTC.getName()));
		}
	}

	/**
	 * Schema helpers for dBuser, a 4-column table with no migration steps.
	 */
	public static class UserTable extends MobileTicketContract
	{

		static
		{
			Uri.parse(CONTENT_URI + "/dBuser");
			String[] projection = {
					UserColumns._ID.getName(), UserColumns.WS_ID.getName(), UserColumns.NUMBER.getName(), UserColumns.EMAIL.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBuser: _id, ws_id, number, email.
		 */
		public static enum UserColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			WS_ID("ws_id", "integer"),
			NUMBER("number", "text"),
			EMAIL("email", "text");

			protected final String columnName;
			protected final String columnType;

			private UserColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates the 4-column table with no defaults and no constraints besides the _id primary
		 * key.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBuser" + " (" + UserColumns._ID.getName() + " " + UserColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + UserColumns.WS_ID.getName() + " " + UserColumns.WS_ID.getSqlType() + ", " + UserColumns.NUMBER.getName() + " " + UserColumns.NUMBER.getSqlType() + ", " + UserColumns.EMAIL.getName() + " " + UserColumns.EMAIL.getSqlType() + ");"
			);
		} 

		/**
		 * No migration steps: versions below 1 rebuild the table empty, and any other oldVersion
		 * leaves the table untouched, throwing only when oldVersion is above newVersion.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBuser" + ";");
				createTable(db);
				return;
			}

			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		static String getInsertSql()
		{
			// Three columns after _id with three placeholders, matching bindValues.
			return "INSERT INTO " + "dBuser" + " ( " + UserColumns.WS_ID.getName() + ", " + UserColumns.NUMBER.getName() + ", " + UserColumns.EMAIL.getName() + " ) VALUES (?, ?, ?)";
		}

		/**
		 * Binds one user row; ws_id must be present, while number and email fall back to an empty
		 * string.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			statement.bindLong(1, values.getAsLong(UserColumns.WS_ID.getName()));
			String nUMBER = values.getAsString(UserColumns.NUMBER.getName());
			statement.bindString(2, nUMBER == null ? "" : nUMBER);
			String eMAIL = values.getAsString(UserColumns.EMAIL.getName());
			statement.bindString(3, eMAIL == null ? "" : eMAIL);
		}
	}

	/**
	 * Schema helpers for dBproduct, a 10-column table with no migration steps.
	 */
	public static class ProductTable extends MobileTicketContract
	{

		/**
		 * Content URI for dBproduct, the base URI with the table name appended.
		 */
		public static final Uri PRODUCT_URI = Uri.parse(CONTENT_URI + "/dBproduct");

		static
		{
			String[] projection = {
					ProductColumns._ID.getName(), ProductColumns.MODIFIED.getName(), ProductColumns.WS_ID.getName(), ProductColumns.WS_PRODUCT_TYPE_ID.getName(), ProductColumns.TYPE_CODE.getName(), ProductColumns.WS_TOPOLOGY_ID.getName(), ProductColumns.TOPOLOGY_NAME.getName(), ProductColumns.TOPOLOGY_TYPE.getName(), ProductColumns.IMAGE_URL.getName(), ProductColumns.RETURN_TICKET.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBproduct; MODIFIED comes before WS_ID at index
		 * 1, and RETURN_TICKET is last at 9.
		 */
		public static enum ProductColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			MODIFIED("modified", "text"),
			WS_ID("ws_id", "integer"),
			WS_PRODUCT_TYPE_ID("ws_product_type_id", "integer"),
			TYPE_CODE("type_code", "text"),
			WS_TOPOLOGY_ID("ws_topology_id", "integer"),
			TOPOLOGY_NAME("topology_name", "text"),
			TOPOLOGY_TYPE("topology_type", "text"),
			IMAGE_URL("image_url", "text"),
			RETURN_TICKET("return_ticket", "integer");

			protected final String columnName;
			protected final String columnType;

			private ProductColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			/**
			 * Zero-based position that matches the bindValues parameter; MODIFIED is index 1 and
			 * bound first.
			 */
			public int getIndex()
			{
				return this.ordinal();
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates the 10-column shape with no defaults, so every value comes from the insert.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBproduct" + " (" + ProductColumns._ID.getName() + " " + ProductColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + ProductColumns.MODIFIED.getName() + " " + ProductColumns.MODIFIED.getSqlType() + ", " + ProductColumns.WS_ID.getName() + " " + ProductColumns.WS_ID.getSqlType() + ", " + ProductColumns.WS_PRODUCT_TYPE_ID.getName() + " " + ProductColumns.WS_PRODUCT_TYPE_ID.getSqlType() + ", " + ProductColumns.TYPE_CODE.getName() + " " + ProductColumns.TYPE_CODE.getSqlType() + ", " + ProductColumns.WS_TOPOLOGY_ID.getName() + " " + ProductColumns.WS_TOPOLOGY_ID.getSqlType() + ", " + ProductColumns.TOPOLOGY_NAME.getName() + " " + ProductColumns.TOPOLOGY_NAME.getSqlType() + ", " + ProductColumns.TOPOLOGY_TYPE.getName() + " " + ProductColumns.TOPOLOGY_TYPE.getSqlType() + ", " + ProductColumns.IMAGE_URL.getName() + " " + ProductColumns.IMAGE_URL.getSqlType() + ", " + ProductColumns.RETURN_TICKET.getName() + " " + ProductColumns.RETURN_TICKET.getSqlType() + ");"
			);
		} 

		/**
		 * No migration steps: versions below 1 rebuild the table empty and other versions are only
		 * checked against newVersion.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBproduct" + ";");
				createTable(db);
				return;
			}

			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		static String getInsertSql()
		{
			// Nine columns after _id with nine placeholders; unlike most tables here the first
			// placeholder is modified, not ws_id.
			return "INSERT INTO " + "dBproduct" + " ( " + ProductColumns.MODIFIED.getName() + ", " + ProductColumns.WS_ID.getName() + ", " + ProductColumns.WS_PRODUCT_TYPE_ID.getName() + ", " + ProductColumns.TYPE_CODE.getName() + ", " + ProductColumns.WS_TOPOLOGY_ID.getName() + ", " + ProductColumns.TOPOLOGY_NAME.getName() + ", " + ProductColumns.TOPOLOGY_TYPE.getName() + ", " + ProductColumns.IMAGE_URL.getName() + ", " + ProductColumns.RETURN_TICKET.getName() + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		/**
		 * Binds one product row: the five text columns fall back to an empty string, and ws_id,
		 * ws_product_type_id, ws_topology_id and return_ticket must be present.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			String mODIFIED = values.getAsString(ProductColumns.MODIFIED.getName());
			statement.bindString(1, mODIFIED == null ? "" : mODIFIED);
			statement.bindLong(2, values.getAsLong(ProductColumns.WS_ID.getName()));
			statement.bindLong(3, values.getAsLong(ProductColumns.WS_PRODUCT_TYPE_ID.getName()));
			String tYPE_CODE = values.getAsString(ProductColumns.TYPE_CODE.getName());
			statement.bindString(4, tYPE_CODE == null ? "" : tYPE_CODE);
			statement.bindLong(5, values.getAsLong(ProductColumns.WS_TOPOLOGY_ID.getName()));
			String tOPOLOGY_NAME = values.getAsString(ProductColumns.TOPOLOGY_NAME.getName());
			statement.bindString(6, tOPOLOGY_NAME == null ? "" : tOPOLOGY_NAME);
			String tOPOLOGY_TYPE = values.getAsString(ProductColumns.TOPOLOGY_TYPE.getName());
			statement.bindString(7, tOPOLOGY_TYPE == null ? "" : tOPOLOGY_TYPE);
			String iMAGE_URL = values.getAsString(ProductColumns.IMAGE_URL.getName());
			statement.bindString(8, iMAGE_URL == null ? "" : iMAGE_URL);
			statement.bindLong(9, values.getAsLong(ProductColumns.RETURN_TICKET.getName()));
		}
	}

	/**
	 * Schema helpers for dBzone, a 5-column table with one migration step that adds deleted.
	 */
	public static class ZoneTable extends MobileTicketContract
	{

		static
		{
			Uri.parse(CONTENT_URI + "/dBzone");
			String[] projection = {
					ZoneColumns._ID.getName(), ZoneColumns.ZONE_ID.getName(), ZoneColumns.NAME.getName(), ZoneColumns.COUNTY.getName(), ZoneColumns.DELETED.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBzone; zone_id is text here, unlike the
		 * integer zone_id in dBbus_stop, so bindValues binds it as a string.
		 */
		public static enum ZoneColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			ZONE_ID("zone_id", "text"),
			NAME("name", "text"),
			COUNTY("county", "text"),
			DELETED("deleted", "integer");

			protected final String columnName;
			protected final String columnType;

			private ZoneColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates the 5-column shape with deleted DEFAULT 0.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBzone" + " (" + ZoneColumns._ID.getName() + " " + ZoneColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + ZoneColumns.ZONE_ID.getName() + " " + ZoneColumns.ZONE_ID.getSqlType() + ", " + ZoneColumns.NAME.getName() + " " + ZoneColumns.NAME.getSqlType() + ", " + ZoneColumns.COUNTY.getName() + " " + ZoneColumns.COUNTY.getSqlType() + ", " + ZoneColumns.DELETED.getName() + " " + ZoneColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
			);
		} 

		/**
		 * One migration step; oldVersion 7 runs it and ends at 10, oldVersion 11 skips it.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			// Versions below 1 drop and rebuild dBzone empty and return before the check.
			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBzone" + ";");
				createTable(db);
				return;
			}

			// Versions up to 10 lack deleted; the table is rebuilt through dBzone_tmp in the shape
			// createTable builds.
			if (dbVersion <= 10) {
				db.execSQL(
						"CREATE TABLE " + "dBzone" + "_tmp" + " (" + ZoneColumns._ID.getName() + " " + ZoneColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + ZoneColumns.ZONE_ID.getName() + " " + ZoneColumns.ZONE_ID.getSqlType() + ", " + ZoneColumns.NAME.getName() + " " + ZoneColumns.NAME.getSqlType() + ", " + ZoneColumns.COUNTY.getName() + " " + ZoneColumns.COUNTY.getSqlType() + ", " + ZoneColumns.DELETED.getName() + " " + ZoneColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
				);

				// Copies _id, zone_id, name and county by position and sets deleted to -1 on every
				// old row.
				db.execSQL(
						"INSERT INTO " + " " + "dBzone" + "_tmp" + " SELECT " + ZoneColumns._ID.getName() + " " + ZoneColumns._ID.getSqlType() + ", " + ZoneColumns.ZONE_ID.getName() + " " + ZoneColumns.ZONE_ID.getSqlType() + ", " + ZoneColumns.NAME.getName() + " " + ZoneColumns.NAME.getSqlType() + ", " + ZoneColumns.COUNTY.getName() + " " + ZoneColumns.COUNTY.getSqlType() + ", " + -1 + " FROM " + "dBzone" + ";"
				);
				db.execSQL("DROP TABLE " + "dBzone" + ";");
				db.execSQL("ALTER TABLE " + "dBzone" + "_tmp" + " RENAME TO " + "dBzone" + ";");

				dbVersion = 10;
			}
			// Throws only if dbVersion ends above newVersion.
			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		static String getInsertSql()
		{
			// Four columns after _id with four placeholders, matching bindValues.
			return "INSERT INTO " + "dBzone" + " ( " + ZoneColumns.ZONE_ID.getName() + ", " + ZoneColumns.NAME.getName() + ", " + ZoneColumns.COUNTY.getName() + ", " + ZoneColumns.DELETED.getName() + " ) VALUES (?, ?, ?, ?)";
		}

		/**
		 * Binds one zone row; the three text columns fall back to an empty string, and deleted
		 * must be present.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			String zONE_ID = values.getAsString(ZoneColumns.ZONE_ID.getName());
			statement.bindString(1, zONE_ID == null ? "" : zONE_ID);
			String nAME = values.getAsString(ZoneColumns.NAME.getName());
			statement.bindString(2, nAME == null ? "" : nAME);
			String cOUNTY = values.getAsString(ZoneColumns.COUNTY.getName());
			statement.bindString(3, cOUNTY == null ? "" : cOUNTY);
			statement.bindLong(4, values.getAsLong(ZoneColumns.DELETED.getName()));
		}
	}

	/**
	 * Schema helpers for dBcounty, a 4-column table with one migration step that adds deleted.
	 */
	public static class CountyTable extends MobileTicketContract
	{

		static
		{
			Uri.parse(CONTENT_URI + "/dBcounty");
			String[] projection = {
					CountyColumns._ID.getName(), CountyColumns.FEE_ID.getName(), CountyColumns.NAME.getName(), CountyColumns.DELETED.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBcounty; fee_id is declared text, so it is
		 * bound as a string.
		 */
		public static enum CountyColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			FEE_ID("fee_id", "text"),
			NAME("name", "text"),
			DELETED("deleted", "integer");

			protected final String columnName;
			protected final String columnType;

			private CountyColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates the 4-column shape with deleted DEFAULT 0.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBcounty" + " (" + CountyColumns._ID.getName() + " " + CountyColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + CountyColumns.FEE_ID.getName() + " " + CountyColumns.FEE_ID.getSqlType() + ", " + CountyColumns.NAME.getName() + " " + CountyColumns.NAME.getSqlType() + ", " + CountyColumns.DELETED.getName() + " " + CountyColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
			);
		} 

		/**
		 * One migration step; oldVersion 9 runs it and ends at 10.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			// Versions below 1 drop and rebuild dBcounty empty.
			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBcounty" + ";");
				createTable(db);
				return;
			}

			// Versions up to 10 are rebuilt through dBcounty_tmp into the shape createTable
			// builds, adding deleted.
			if (dbVersion <= 10) {
				db.execSQL(
						"CREATE TABLE " + "dBcounty" + "_tmp" + " (" + CountyColumns._ID.getName() + " " + CountyColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + CountyColumns.FEE_ID.getName() + " " + CountyColumns.FEE_ID.getSqlType() + ", " + CountyColumns.NAME.getName() + " " + CountyColumns.NAME.getSqlType() + ", " + CountyColumns.DELETED.getName() + " " + CountyColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
				);

				// Copies _id, fee_id and name by position and fills deleted with -1 for every old
				// row.
				db.execSQL(
						"INSERT INTO " + " " + "dBcounty" + "_tmp" + " SELECT " + CountyColumns._ID.getName() + " " + CountyColumns._ID.getSqlType() + ", " + CountyColumns.FEE_ID.getName() + " " + CountyColumns.FEE_ID.getSqlType() + ", " + CountyColumns.NAME.getName() + " " + CountyColumns.NAME.getSqlType() + ", " + -1 + " FROM " + "dBcounty" + ";"
				);
				db.execSQL("DROP TABLE " + "dBcounty" + ";");
				db.execSQL("ALTER TABLE " + "dBcounty" + "_tmp" + " RENAME TO " + "dBcounty" + ";");

				dbVersion = 10;
			}
			// Throws only if dbVersion ends above newVersion.
			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		static String getInsertSql()
		{
			// Three columns after _id with three placeholders.
			return "INSERT INTO " + "dBcounty" + " ( " + CountyColumns.FEE_ID.getName() + ", " + CountyColumns.NAME.getName() + ", " + CountyColumns.DELETED.getName() + " ) VALUES (?, ?, ?)";
		}

		/**
		 * Binds one county row; fee_id and name fall back to an empty string, and deleted must be
		 * present.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			String fEE_ID = values.getAsString(CountyColumns.FEE_ID.getName());
			statement.bindString(1, fEE_ID == null ? "" : fEE_ID);
			String nAME = values.getAsString(CountyColumns.NAME.getName());
			statement.bindString(2, nAME == null ? "" : nAME);
			statement.bindLong(3, values.getAsLong(CountyColumns.DELETED.getName()));
		}
	}

	/**
	 * Schema helpers for dBif_modified_since, a 3-column table keyed uniquely by table_name, with
	 * a higher rebuild threshold than the other tables.
	 */
	public static class ModifiedSinceTable extends MobileTicketContract
	{

		/**
		 * Content URI for dBif_modified_since, the base URI with the table name appended.
		 */
		public static final Uri MODIFIED_SINCE_URI = Uri.parse(CONTENT_URI + "/dBif_modified_since");

		static
		{
			String[] projection = {
					ModifiedSinceColumns._ID.getName(), ModifiedSinceColumns.TABLE_NAME.getName(), ModifiedSinceColumns.IF_MODIFIED_SINCE.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBif_modified_since: _id, table_name,
		 * if_modified_since.
		 */
		public static enum ModifiedSinceColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			TABLE_NAME("table_name", "text"),
			IF_MODIFIED_SINCE("if_modified_since", "text");

			protected final String columnName;
			protected final String columnType;

			private ModifiedSinceColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			public int getIndex()
			{
				return this.ordinal();
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates the table with UNIQUE (table_name), so only one row can hold a given table_name;
		 * a second insert with the same name fails the constraint.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBif_modified_since" + " (" + ModifiedSinceColumns._ID.getName() + " " + ModifiedSinceColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + ModifiedSinceColumns.TABLE_NAME.getName() + " " + ModifiedSinceColumns.TABLE_NAME.getSqlType() + ", " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getName() + " " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getSqlType() + ", UNIQUE (" + ModifiedSinceColumns.TABLE_NAME.getName() + "));"
			);
		} 

		/**
		 * Two steps after a rebuild threshold of 6; oldVersion 6 runs both and ends at 9,
		 * oldVersion 8 runs only the second.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			// The drop-and-recreate threshold here is 6, not 1, so any stored version from 0 to 5
			// loses every row of this table even where the other tables are migrated.
			if (dbVersion < 6)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBif_modified_since" + ";");
				createTable(db);
				return;
			}

			// First step, for versions up to 7: rebuilds the table through dBif_modified_since_tmp
			// in a two-column shape of _id and if_modified_since.
			if (dbVersion <= 7) {
				db.execSQL(
						"CREATE TABLE " + "dBif_modified_since" + "_tmp" + " (" + ModifiedSinceColumns._ID.getName() + " " + ModifiedSinceColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getName() + " " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getSqlType() + ");"
				);

				db.execSQL(
						"INSERT INTO " + " " + "dBif_modified_since" + "_tmp" + " SELECT " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getName() + " " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getSqlType() + ", " + -1 + " FROM " + "dBif_modified_since" + ";"
				);
				db.execSQL("DROP TABLE " + "dBif_modified_since" + ";");
				db.execSQL("ALTER TABLE " + "dBif_modified_since" + "_tmp" + " RENAME TO " + "dBif_modified_since" + ";");

				// Setting the working version to 7 still passes the <=9 check, so the next step
				// runs too.
				dbVersion = 7;
			}
			// Second step, for versions up to 9: rebuilds into the 3-column shape that matches
			// createTable, adding table_name and its UNIQUE constraint.
			if (dbVersion <= 9) {
				db.execSQL(
						"CREATE TABLE " + "dBif_modified_since" + "_tmp" + " (" + ModifiedSinceColumns._ID.getName() + " " + ModifiedSinceColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + ModifiedSinceColumns.TABLE_NAME.getName() + " " + ModifiedSinceColumns.TABLE_NAME.getSqlType() + ", " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getName() + " " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getSqlType() + ", UNIQUE (" + ModifiedSinceColumns.TABLE_NAME.getName() + "));"
				);

				// Copies _id and if_modified_since and puts NULL in table_name for every old row;
				// the UNIQUE constraint accepts this because SQLite treats NULLs as distinct, so
				// all old rows survive the copy.
				db.execSQL(
						"INSERT INTO " + " " + "dBif_modified_since" + "_tmp" + " SELECT " + ModifiedSinceColumns._ID.getName() + " " + ModifiedSinceColumns._ID.getSqlType() + ", " + "NULL" + ", " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getName() + " " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getSqlType() + " FROM " + "dBif_modified_since" + ";"
				);
				db.execSQL("DROP TABLE " + "dBif_modified_since" + ";");
				db.execSQL("ALTER TABLE " + "dBif_modified_since" + "_tmp" + " RENAME TO " + "dBif_modified_since" + ";");

				dbVersion = 9;
			}
			// Throws only if dbVersion ends above newVersion.
			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		static String getInsertSql()
		{
			// Two columns after _id with two placeholders, matching bindValues.
			return "INSERT INTO " + "dBif_modified_since" + " ( " + ModifiedSinceColumns.TABLE_NAME.getName() + ", " + ModifiedSinceColumns.IF_MODIFIED_SINCE.getName() + " ) VALUES (?, ?)";
		}

		/**
		 * Binds both columns as strings with an empty-string fallback, so a row without table_name
		 * stores an empty string, and a second such row collides with it on UNIQUE (table_name).
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			String tABLE_NAME = values.getAsString(ModifiedSinceColumns.TABLE_NAME.getName());
			statement.bindString(1, tABLE_NAME == null ? "" : tABLE_NAME);
			String iF_MODIFIED_SINCE = values.getAsString(ModifiedSinceColumns.IF_MODIFIED_SINCE.getName());
			statement.bindString(2, iF_MODIFIED_SINCE == null ? "" : iF_MODIFIED_SINCE);
		}
	}

	/**
	 * Schema helpers for dBnb_timetable, an 8-column table that createTable indexes on day_type
	 * and time, with two migration steps.
	 */
	public static class TimetableTable extends MobileTicketContract
	{

		/**
		 * Content URI for dBnb_timetable, the base URI with the table name appended.
		 */
		public static final Uri TIMETABLE_URI = Uri.parse(CONTENT_URI + "/dBnb_timetable");

		static
		{
			String[] projection = {
					TimetableColumns._ID.getName(), TimetableColumns.STOP_ID.getName(), TimetableColumns.NAME.getName(), TimetableColumns.DIRECTION.getName(), TimetableColumns.DAY_TYPE.getName(), TimetableColumns.TIME.getName(), TimetableColumns.TRIP_TYPE.getName(), TimetableColumns.DELETED.getName()
			};
		}

		/**
		 * Declaration order is the column order of dBnb_timetable; DIRECTION is index 3, TRIP_TYPE
		 * 6 and DELETED 7.
		 */
		public static enum TimetableColumns implements ColumnDefinition
		{

			_ID("_id", "integer"),
			STOP_ID("stop_id", "text"),
			NAME("name", "text"),
			DIRECTION("direction", "integer"),
			DAY_TYPE("day_type", "text"),
			/**
			 * time is an integer column, so bindValues reads it with getAsLong and comparisons on
			 * it are numeric.
			 */
			TIME("time", "integer"),
			TRIP_TYPE("trip_type", "integer"),
			DELETED("deleted", "integer");

			protected final String columnName;
			protected final String columnType;

			private TimetableColumns(String columnName, String columnType)
			{
				this.columnName = columnName;
				this.columnType = columnType;
			}

			/**
			 * Zero-based position that matches the bindValues parameter, e.g. DELETED is 7 and
			 * bound at 7.
			 */
			public int getIndex()
			{
				return this.ordinal();
			}

			@Override
			public String getName()
			{
				return this.columnName;
			}

			public String getSqlType()
			{
				return this.columnType;
			}

		}

		/**
		 * Creates the table with direction DEFAULT 1 and deleted DEFAULT 0, then two indexes; the
		 * index names are fixed and have no IF NOT EXISTS, so calling this twice throws at the
		 * first existing object.
		 */
		public static void createTable(SQLiteDatabase db)
		{
			db.execSQL(
					"CREATE TABLE " + "dBnb_timetable" + " (" + TimetableColumns._ID.getName() + " " + TimetableColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + TimetableColumns.STOP_ID.getName() + " " + TimetableColumns.STOP_ID.getSqlType() + ", " + TimetableColumns.NAME.getName() + " " + TimetableColumns.NAME.getSqlType() + ", " + TimetableColumns.DIRECTION.getName() + " " + TimetableColumns.DIRECTION.getSqlType() + " DEFAULT " + 1 + ", " + TimetableColumns.DAY_TYPE.getName() + " " + TimetableColumns.DAY_TYPE.getSqlType() + ", " + TimetableColumns.TIME.getName() + " " + TimetableColumns.TIME.getSqlType() + ", " + TimetableColumns.TRIP_TYPE.getName() + " " + TimetableColumns.TRIP_TYPE.getSqlType() + ", " + TimetableColumns.DELETED.getName() + " " + TimetableColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
			);
			// The indexes must be created after the table they refer to; this one covers day_type.
			db.execSQL(
					"CREATE INDEX "+ "dBnb_timetable_day_type" +" on "+ "dBnb_timetable" +"("+ TimetableColumns.DAY_TYPE.getName() +");"
			);

			// Second index, on time, created the same way.
			db.execSQL(
					"CREATE INDEX "+ "dBnb_timetable_time" +" on "+ "dBnb_timetable" +"("+ TimetableColumns.TIME.getName() +");"
			);
		} 

		/**
		 * Two steps, each raising dbVersion to its threshold; oldVersion 3 runs both and ends at
		 * 10, oldVersion 6 runs only the second.
		 */
		public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			int dbVersion = oldVersion;

			// Versions below 1 drop the table and call createTable, which also recreates both
			// indexes, then return.
			if (dbVersion < 1)
			{
				String log = "Upgrading from version " + 
						dbVersion + " to " +
						newVersion + ", data will be lost!";

				db.execSQL("DROP TABLE IF EXISTS " + "dBnb_timetable" + ";");
				createTable(db);
				return;
			}

			// First step, for versions up to 4: rebuilds through dBnb_timetable_tmp into a
			// 7-column shape that adds trip_type but not deleted.
			if (dbVersion <= 4) {
				db.execSQL(
						"CREATE TABLE " + "dBnb_timetable" + "_tmp" + " (" + TimetableColumns._ID.getName() + " " + TimetableColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + TimetableColumns.STOP_ID.getName() + " " + TimetableColumns.STOP_ID.getSqlType() + ", " + TimetableColumns.NAME.getName() + " " + TimetableColumns.NAME.getSqlType() + ", " + TimetableColumns.DIRECTION.getName() + " " + TimetableColumns.DIRECTION.getSqlType() + " DEFAULT " + 1 + ", " + TimetableColumns.DAY_TYPE.getName() + " " + TimetableColumns.DAY_TYPE.getSqlType() + ", " + TimetableColumns.TIME.getName() + " " + TimetableColumns.TIME.getSqlType() + ", " + TimetableColumns.TRIP_TYPE.getName() + " " + TimetableColumns.TRIP_TYPE.getSqlType() + ");"
				);

				// Copies the first 6 columns by position and sets trip_type to -1 for every old
				// row.
				db.execSQL(
						"INSERT INTO " + " " + "dBnb_timetable" + "_tmp" + " SELECT " + TimetableColumns._ID.getName() + " " + TimetableColumns._ID.getSqlType() + ", " + TimetableColumns.STOP_ID.getName() + " " + TimetableColumns.STOP_ID.getSqlType() + ", " + TimetableColumns.NAME.getName() + " " + TimetableColumns.NAME.getSqlType() + ", " + TimetableColumns.DIRECTION.getName() + " " + TimetableColumns.DIRECTION.getSqlType() + ", " + TimetableColumns.DAY_TYPE.getName() + " " + TimetableColumns.DAY_TYPE.getSqlType() + ", " + TimetableColumns.TIME.getName() + " " + TimetableColumns.TIME.getSqlType() + ", " + -1 + " FROM " + "dBnb_timetable" + ";"
				);
				db.execSQL("DROP TABLE " + "dBnb_timetable" + ";");
				db.execSQL("ALTER TABLE " + "dBnb_timetable" + "_tmp" + " RENAME TO " + "dBnb_timetable" + ";");

				// The working version becomes 4, which still passes the <=10 check, so the next
				// step also runs.
				dbVersion = 4;
			}
			// Second step, for versions up to 10: rebuilds into the 8-column table shape of
			// createTable, adding deleted with DEFAULT 0.
			if (dbVersion <= 10) {
				db.execSQL(
						"CREATE TABLE " + "dBnb_timetable" + "_tmp" + " (" + TimetableColumns._ID.getName() + " " + TimetableColumns._ID.getSqlType() + " PRIMARY KEY AUTOINCREMENT, " + TimetableColumns.STOP_ID.getName() + " " + TimetableColumns.STOP_ID.getSqlType() + ", " + TimetableColumns.NAME.getName() + " " + TimetableColumns.NAME.getSqlType() + ", " + TimetableColumns.DIRECTION.getName() + " " + TimetableColumns.DIRECTION.getSqlType() + " DEFAULT " + 1 + ", " + TimetableColumns.DAY_TYPE.getName() + " " + TimetableColumns.DAY_TYPE.getSqlType() + ", " + TimetableColumns.TIME.getName() + " " + TimetableColumns.TIME.getSqlType() + ", " + TimetableColumns.TRIP_TYPE.getName() + " " + TimetableColumns.TRIP_TYPE.getSqlType() + ", " + TimetableColumns.DELETED.getName() + " " + TimetableColumns.DELETED.getSqlType() + " DEFAULT " + 0 + ");"
				);

				// Copies the 7 existing columns and fills deleted with -1 on every migrated row.
				db.execSQL(
						"INSERT INTO " + " " + "dBnb_timetable" + "_tmp" + " SELECT " + TimetableColumns._ID.getName() + " " + TimetableColumns._ID.getSqlType() + ", " + TimetableColumns.STOP_ID.getName() + " " + TimetableColumns.STOP_ID.getSqlType() + ", " + TimetableColumns.NAME.getName() + " " + TimetableColumns.NAME.getSqlType() + ", " + TimetableColumns.DIRECTION.getName() + " " + TimetableColumns.DIRECTION.getSqlType() + ", " + TimetableColumns.DAY_TYPE.getName() + " " + TimetableColumns.DAY_TYPE.getSqlType() + ", " + TimetableColumns.TIME.getName() + " " + TimetableColumns.TIME.getSqlType() + ", " + TimetableColumns.TRIP_TYPE.getName() + " " + TimetableColumns.TRIP_TYPE.getSqlType() + ", " + -1 + " FROM " + "dBnb_timetable" + ";"
				);
				db.execSQL("DROP TABLE " + "dBnb_timetable" + ";");
				db.execSQL("ALTER TABLE " + "dBnb_timetable" + "_tmp" + " RENAME TO " + "dBnb_timetable" + ";");

				dbVersion = 10;
			}
			// Throws only if dbVersion ends above newVersion; oldVersion 3 with newVersion 14 ends
			// at 10 and passes.
			if ((dbVersion < newVersion ? newVersion : dbVersion) != newVersion)
			{
				throw new IllegalStateException("Error upgrading the database to version " + 
						newVersion);
			}
		} 

		static String getInsertSql()
		{
			// Seven columns after _id with seven placeholders; direction is named explicitly, so
			// its DEFAULT 1 does not apply to rows inserted through this statement.
			return "INSERT INTO " + "dBnb_timetable" + " ( " + TimetableColumns.STOP_ID.getName() + ", " + TimetableColumns.NAME.getName() + ", " + TimetableColumns.DIRECTION.getName() + ", " + TimetableColumns.DAY_TYPE.getName() + ", " + TimetableColumns.TIME.getName() + ", " + TimetableColumns.TRIP_TYPE.getName() + ", " + TimetableColumns.DELETED.getName() + " ) VALUES (?, ?, ?, ?, ?, ?, ?)";
		}

		/**
		 * Binds one timetable row; stop_id, name and day_type fall back to an empty string, and
		 * direction, time, trip_type and deleted must all be present.
		 */
		static void bindValues(SQLiteStatement statement, ContentValues values)
		{
			String sTOP_ID = values.getAsString(TimetableColumns.STOP_ID.getName());
			statement.bindString(1, sTOP_ID == null ? "" : sTOP_ID);
			String nAME = values.getAsString(TimetableColumns.NAME.getName());
			statement.bindString(2, nAME == null ? "" : nAME);
			// direction must be in values even though the column has DEFAULT 1, because this line
			// unboxes the value from getAsLong.
			statement.bindLong(3, values.getAsLong(TimetableColumns.DIRECTION.getName()));
			String dAY_TYPE = values.getAsString(TimetableColumns.DAY_TYPE.getName());
			statement.bindString(4, dAY_TYPE == null ? "" : dAY_TYPE);
			statement.bindLong(5, values.getAsLong(TimetableColumns.TIME.getName()));
			statement.bindLong(6, values.getAsLong(TimetableColumns.TRIP_TYPE.getName()));
			statement.bindLong(7, values.getAsLong(TimetableColumns.DELETED.getName()));
		}
	}

}
