/*
 * Exposes the app's SQLite tables through a content provider addressed by URI paths. Each entry
 * point first resolves its URI to a TableUriType constant, whose ordinal is the matcher code, then
 * uses that constant's table name in the SQL; the '/#' forms restrict the statement to one _id by
 * putting an id test in front of the caller's selection. All work goes through one lazily opened
 * database handed out by the synchronized getDatabase, so operations run from applyBatch join its
 * transaction. Writes notify the resolver on the request URI, and queries register their cursors
 * for those notifications.
 */
package no.dalletro.mobileticket.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

public final class MobileTicketProvider extends ContentProvider {

	private static final String TAG = MobileTicketProvider.class.getSimpleName();


	/**
	 * Update tables & version for each DB version
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Opens or creates the named file with schema version 13; when a stored database has a
         * lower version, opening it runs onUpgrade with both numbers.
         */
        DatabaseHelper(final Context context, final String filename) {
            super(context, filename, null, 13); // upgrade version number on schema change
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
         * sqlite.SQLiteDatabase)
         */
        @Override
		public void onCreate(final SQLiteDatabase db) {
			// Runs only when the file has no schema yet; each contract table creates itself, so a
			// new table needs a line here and a matching one in onUpgrade.
			MobileTicketContract.UserTable.createTable(db);
			MobileTicketContract.TicketTable.createTable(db);
			MobileTicketContract.FeeTypeTable.createTable(db);
			MobileTicketContract.ProductTable.createTable(db);
			MobileTicketContract.BusStopTable.createTable(db);
			MobileTicketContract.LineTable.createTable(db);
			MobileTicketContract.ZoneTable.createTable(db);
			MobileTicketContract.CountyTable.createTable(db);
			MobileTicketContract.TimetableTable.createTable(db);
            MobileTicketContract.ModifiedSinceTable.createTable(db);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
         * .sqlite.SQLiteDatabase, int, int)
         */
        @Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Every table receives the old and new version numbers and decides on its own what to
			// change; the calls follow the same order as in onCreate.
			MobileTicketContract.UserTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.TicketTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.FeeTypeTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.ProductTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.BusStopTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.LineTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.ZoneTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.CountyTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.TimetableTable.upgrade(db, oldVersion, newVersion);
			MobileTicketContract.ModifiedSinceTable.upgrade(db, oldVersion, newVersion);
        }

        /**
         * No per-open setup is done here; locking is configured in getDatabase after the handle is
         * obtained.
         */
        @Override
        public void onOpen(final SQLiteDatabase db) {
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Reports success without touching the database; the file is opened or created on the
		// first getDatabase call made by a query or a write.
		return true;
	}

	/**
	 * Filled by the TableUriType constructors; each registered path maps to its constant's
	 * ordinal, which getTableUriType turns back into the constant.
	 */
	protected static final UriMatcher uriMatcher; // matches uri/path
	/**
	 * Each constant pairs a URI path with the table it works on and the MIME type getType reports;
	 * the plain path addresses the whole table (cursor.dir), while its '/#' twin matches one
	 * numeric row id (cursor.item) on the same table.
	 */
	protected enum TableUriType { // holds table names, mime types & Uri matcher keys
		D_BUSER("dBuser", "dBuser", "vnd.android.cursor.dir/mobileticket-dbuser"),
		D_BUSER_ID("dBuser/#", "dBuser", "vnd.android.cursor.item/mobileticket-dbuser"),
		D_BTICKET("dBticket", "dBticket", "vnd.android.cursor.dir/mobileticket-dbticket"),
		D_BTICKET_ID("dBticket/#", "dBticket", "vnd.android.cursor.item/mobileticket-dbticket"),
		D_BFEE_TYPE("dBfee_type", "dBfee_type", "vnd.android.cursor.dir/mobileticket-dbfee_type"),
		D_BFEE_TYPE_ID("dBfee_type/#", "dBfee_type", "vnd.android.cursor.item/mobileticket-dbfee_type"),
		D_BPRODUCT("dBproduct", "dBproduct", "vnd.android.cursor.dir/mobileticket-dbproduct"),
		D_BPRODUCT_ID("dBproduct/#", "dBproduct", "vnd.android.cursor.item/mobileticket-dbproduct"),
		D_BBUS_STOP("dBbus_stop", "dBbus_stop", "vnd.android.cursor.dir/mobileticket-dbbus_stop"),
		D_BBUS_STOP_ID("dBbus_stop/#", "dBbus_stop", "vnd.android.cursor.item/mobileticket-dbbus_stop"),
		D_BLINE("dBline", "dBline", "vnd.android.cursor.dir/mobileticket-dbline"),
		D_BLINE_ID("dBline/#", "dBline", "vnd.android.cursor.item/mobileticket-dbline"),
		D_BZONE("dBzone", "dBzone", "vnd.android.cursor.dir/mobileticket-dbzone"),
		D_BZONE_ID("dBzone/#", "dBzone", "vnd.android.cursor.item/mobileticket-dbzone"),
		D_BCOUNTY("dBcounty", "dBcounty", "vnd.android.cursor.dir/mobileticket-dbcounty"),
		D_BCOUNTY_ID("dBcounty/#", "dBcounty", "vnd.android.cursor.item/mobileticket-dbcounty"),
		D_BNB_TIMETABLE("dBnb_timetable", "dBnb_timetable", "vnd.android.cursor.dir/mobileticket-dbnb_timetable"),
		D_BNB_TIMETABLE_ID("dBnb_timetable/#", "dBnb_timetable", "vnd.android.cursor.item/mobileticket-dbnb_timetable"),
        D_BIF_MODIFIED_SINCE("dBif_modified_since", "dBif_modified_since", "vnd.android.cursor.dir/mobileticket-dbif_modified_since"),
        D_BIF_MODIFIED_SINCE_ID("dBif_modified_since/#", "dBif_modified_since", "vnd.android.cursor.item/mobileticket-dbif_modified_since");

		private String tableName, mimeType;

		/**
		 * Runs once per constant when the enum is first initialized; because the ordinal serves as
		 * the matcher code, reordering constants keeps registration and lookup consistent, but the
		 * matcher must already exist at that moment.
		 */
		TableUriType(final String uriPath, final String tableName, final String mimeType) {
			this.tableName = tableName;
			this.mimeType = mimeType;
			uriMatcher.addURI("no.dalletro.mobileticket.flybussen.tide.provider.MobileTicketProvider", uriPath, ordinal());
			return;
		}

		// Getters
		String getTableName() {
			return tableName;
		}

		String getMimeType() {
			return mimeType;
		}
	}

	static {
		Uri.parse("content://no.dalletro.mobileticket.flybussen.tide.provider.MobileTicketProvider/integrityCheck");
		// The matcher is created before the enum is touched because the enum constructors call
		// addURI on it; swapping these two steps would make class initialization fail with a
		// NullPointerException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// initializes the enum so every constant registers its path with the matcher
		TableUriType.values();
	}

    /**
     * Shared by every operation on this provider instance; the lock in getDatabase covers only
     * opening or replacing it.
     */
    private SQLiteDatabase database;

    /**
     * @param context
     */
    public synchronized SQLiteDatabase getDatabase(final Context context) {

        // Reopens when the previous handle was closed, so callers always get an open database; the
        // helper's onCreate or onUpgrade runs inside getWritableDatabase on the first open.
        if ((database == null) || (!database.isOpen())) {
            database = new DatabaseHelper(context, "MobileTicketProvider.db").getWritableDatabase();
            if (database != null) {
                // Turns on SQLite's own locking so the single shared handle can be used from
                // several threads.
                database.setLockingEnabled(true);
            }
        }
        return database;
    }

		
	/** builds a where clause using the userPredicate and next it adds the "and <idFieldname> = <rowid>" to it. */
	private String buildIdSelection(/* @Nullable */ final String userPredicate) {
		StringBuilder sb = new StringBuilder(256);

		// The id test comes first so that its '?' lines up with the row id that
		// buildIdSelectionArgs puts at index 0.
		sb.append(BaseColumns._ID);
		sb.append(" = ?");

		// A null predicate leaves only the id test, for example '_id = ?'.
		if (userPredicate != null) {
			// The parentheses keep an OR inside the caller's predicate from escaping the id test:
			// 'a = 1 OR b = 2' becomes '_id = ? AND (a = 1 OR b = 2)'.
			sb.append(" AND (");
			sb.append(userPredicate);
			sb.append(')');
		}

		return sb.toString();
	}

    /** Makes String[] consisting of rowid at position 0 and userSelectionArgs at position 1... */
	private String[] buildIdSelectionArgs(final String rowId, final String[] userSelectionArgs) {
		// With no caller arguments, the row id is the only bound value.
		if (userSelectionArgs == null) {
			return new String[] { rowId };
		}
		else {
			final int selectionArgCount = userSelectionArgs.length;
			String[] selectionArgs = new String[selectionArgCount + 1];

			// Shifting the caller's arguments right by one matches the extra leading '?'; rowId
			// '7' with {'0'} yields {'7', '0'}.
			selectionArgs[0] = rowId;
			System.arraycopy(userSelectionArgs, 0, selectionArgs, 1,
					selectionArgCount);

			return selectionArgs;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Throws IllegalArgumentException for unregistered URIs before any database work, so the
		// switch below only ever sees a known constant.
		final TableUriType tableUriType = getTableUriType(uri);

		Cursor cursor = null;
		String id = null;

        SQLiteDatabase db = getDatabase(getContext());

		switch (tableUriType) {
            case D_BUSER_ID:
            case D_BTICKET_ID:
            case D_BFEE_TYPE_ID:
            case D_BPRODUCT_ID:
            case D_BBUS_STOP_ID:
            case D_BLINE_ID:
            case D_BZONE_ID:
            case D_BCOUNTY_ID:
            case D_BNB_TIMETABLE_ID:
            case D_BIF_MODIFIED_SINCE_ID: {
                // Segment 0 is the table path and segment 1 is the numeric id matched by '#', so
                // 'dBzone/12' gives '12'; the id is bound as an argument and never spliced into
                // the SQL.
                id = uri.getPathSegments().get(1);
                cursor = db.query(tableUriType.getTableName(), projection,
						buildIdSelection(selection), buildIdSelectionArgs(id, selectionArgs), null, null,
						sortOrder);
				break;
            }

            case D_BUSER:
            case D_BTICKET:
            case D_BFEE_TYPE:
            case D_BPRODUCT:
            case D_BBUS_STOP:
            case D_BLINE:
            case D_BZONE:
            case D_BCOUNTY:
            case D_BNB_TIMETABLE:
            // Whole-table form: the caller's selection, arguments and sort order pass through
            // unchanged.
            case D_BIF_MODIFIED_SINCE: {
                cursor = db.query(tableUriType.getTableName(), projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
            }

            default:
			break;
		}

		// Registers the cursor for later notifyChange calls on this URI, which the write methods
		// here issue; this is skipped for a temporary provider instance and when no cursor was
		// produced.
		if (cursor != null && !isTemporary()) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
	
		return cursor;

	}

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(final Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final TableUriType tableUriType = getTableUriType(uri);

        int updateCount = -1;
        String id = null;

        SQLiteDatabase db = getDatabase(getContext());

        switch (tableUriType) {
            case D_BUSER_ID:
            case D_BTICKET_ID:
            case D_BFEE_TYPE_ID:
            case D_BPRODUCT_ID:
            case D_BBUS_STOP_ID:
            case D_BLINE_ID:
            case D_BZONE_ID:
            case D_BCOUNTY_ID:
            case D_BNB_TIMETABLE_ID:
            case D_BIF_MODIFIED_SINCE_ID: {
                // Uses the same id extraction and selection merge as query, so the caller's
                // selection can only narrow the update down from the single addressed row.
                id = uri.getPathSegments().get(1);
                updateCount = db.update(tableUriType.getTableName(), values,
                        buildIdSelection(selection), buildIdSelectionArgs(id, selectionArgs));
                break;
            }

            case D_BUSER:
            case D_BTICKET:
            case D_BFEE_TYPE:
            case D_BPRODUCT:
            case D_BBUS_STOP:
            case D_BLINE:
            case D_BZONE:
            case D_BCOUNTY:
            case D_BNB_TIMETABLE:
            case D_BIF_MODIFIED_SINCE: {
                updateCount = db.update(tableUriType.getTableName(), values, selection, selectionArgs);
                break;
            }
            default:
                break;
		}

		// Observers of the request URI are notified even when no row changed, so cursors
		// registered by query are told to refresh after every update call.
		getContext().getContentResolver().notifyChange(uri, null);

		return updateCount;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		final TableUriType tableUriType = getTableUriType(uri);
        String id = null;

        int deleteCount = -1;

        SQLiteDatabase db = getDatabase(getContext());

		switch (tableUriType) {
            case D_BUSER_ID:
            case D_BTICKET_ID:
            case D_BFEE_TYPE_ID:
            case D_BPRODUCT_ID:
            case D_BBUS_STOP_ID:
            case D_BLINE_ID:
            case D_BZONE_ID:
            case D_BCOUNTY_ID:
            case D_BNB_TIMETABLE_ID:
            case D_BIF_MODIFIED_SINCE_ID: {
                // The id is merged with the caller's selection as in query, so at most the
                // addressed row is deleted.
                id = uri.getPathSegments().get(1);
                deleteCount = db.delete(tableUriType.getTableName(),
						buildIdSelection(selection), buildIdSelectionArgs(id, selectionArgs));
				break;
            }

            case D_BUSER:
            case D_BTICKET:
            case D_BFEE_TYPE:
            case D_BPRODUCT:
            case D_BBUS_STOP:
            case D_BLINE:
            case D_BZONE:
            case D_BCOUNTY:
            case D_BNB_TIMETABLE:
            case D_BIF_MODIFIED_SINCE: {
                deleteCount = db.delete(tableUriType.getTableName(), selection, selectionArgs);
				break;
            }

            default:
			break;
		}

		// As in update, the notification goes out regardless of how many rows were removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return deleteCount;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		
        final TableUriType tableUriType = getTableUriType(uri);

        long newRowID  = -1;
        Uri newUri = null;

        SQLiteDatabase db = getDatabase(getContext());

		// Only whole-table URIs accept inserts; an '/#' URI falls to default and throws, since the
		// new row's id comes from SQLite.
		switch (tableUriType) {
            case D_BUSER:
            case D_BTICKET:
            case D_BFEE_TYPE:
            case D_BPRODUCT:
            case D_BBUS_STOP:
            case D_BLINE:
            case D_BZONE:
            case D_BCOUNTY:
            case D_BNB_TIMETABLE:
            case D_BIF_MODIFIED_SINCE:
                // 'foo' is passed as SQLiteDatabase's nullColumnHack argument, which the platform
                // consults only when values is empty.
                newRowID = db.insert(tableUriType.getTableName(),
						"foo", values);
                // insert reports failure as -1 rather than throwing, giving a null result;
                // otherwise the id is appended, so .../dBzone with row 12 gives .../dBzone/12.
                newUri = (newRowID == -1) ? null : ContentUris.withAppendedId(uri, newRowID);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Fires for failed inserts too, since it does not check newUri.
		getContext().getContentResolver().notifyChange(uri, null);

		return newUri;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(final Uri uri) {
		// Throws for unknown URIs like the other entry points; the '/#' forms report the item type
		// and the plain forms the directory type.
		return getTableUriType(uri).getMimeType();
	}

    /* (non-Javadoc)
     * @see android.content.ContentProvider#applyBatch(java.util.ArrayList)
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // The operations call back into this provider's insert, update and delete, which fetch
        // this same database instance and so run inside the transaction begun here.
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            final int size = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                // Each operation receives the results gathered so far, so it can refer back to the
                // id or count of an earlier operation by its index.
                results[i] = operations.get(i).apply(this, results, i);
                // When other threads are waiting for the database, this briefly ends and restarts
                // the transaction so they can run between operations.
                db.yieldIfContendedSafely();
            }
            // Reached only when every operation succeeded; an exception skips it, so
            // endTransaction rolls back the open transaction and the exception goes on to the
            // caller.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
    /* (non-Javadoc)
     * @see android.content.ContentProvider#bulkInsert(android.net.Uri, android.content.ContentValues[])
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        // Resolved before any transaction starts, so an unknown URI throws without opening one.
        final TableUriType tableUriType = getTableUriType(uri);

        final Context context = getContext();
        SQLiteDatabase db = getDatabase(context);

        // optimization for bulk operation
        db.beginTransaction();
        int result;
        try {

            SQLiteStatement insert = null;
            // Counts the rows requested; a failing execute throws rather than returning, so a
            // normal return means every row was inserted, and an empty array returns 0.
            result = values.length;

            switch (tableUriType) {
                case D_BUSER:
                    // One compiled INSERT is reused for every row: bindValues fills its arguments
                    // from one ContentValues, and clearBindings resets them before the next row so
                    // no value carries over.
                    insert = db.compileStatement(MobileTicketContract.UserTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.UserTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    // Marked successful only after every row for this table has executed, so
                    // endTransaction commits them together.
                    db.setTransactionSuccessful();
                    break;
                case D_BTICKET:
                    // This case and those below differ only in which contract table supplies the
                    // insert SQL and the binder.
                    insert = db.compileStatement(MobileTicketContract.TicketTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.TicketTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                case D_BFEE_TYPE:
                    insert = db.compileStatement(MobileTicketContract.FeeTypeTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.FeeTypeTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                case D_BPRODUCT:
                    insert = db.compileStatement(MobileTicketContract.ProductTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.ProductTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                case D_BBUS_STOP:
                    insert = db.compileStatement(MobileTicketContract.BusStopTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.BusStopTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                case D_BLINE:
                    insert = db.compileStatement(MobileTicketContract.LineTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.LineTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                case D_BZONE:
                    insert = db.compileStatement(MobileTicketContract.ZoneTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.ZoneTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                case D_BCOUNTY:
                    insert = db.compileStatement(MobileTicketContract.CountyTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.CountyTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                case D_BNB_TIMETABLE:
                    insert = db.compileStatement(MobileTicketContract.TimetableTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.TimetableTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                case D_BIF_MODIFIED_SINCE:
                    insert = db.compileStatement(MobileTicketContract.ModifiedSinceTable.getInsertSql());

                    for (final ContentValues temp : values) {
                        MobileTicketContract.ModifiedSinceTable.bindValues(insert, temp);
                        insert.execute();
                        insert.clearBindings();
                    }
                    insert.close();
                    db.setTransactionSuccessful();
                    break;
                // The '/#' URIs also land here, and the finally block then ends the transaction
                // without committing.
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

        } finally {
            // Rolls back unless setTransactionSuccessful ran, for example when bindValues or
            // execute threw, which discards every row of the batch.
            db.endTransaction();
        }

        // One notification for the whole batch, sent only after a normal return from the
        // transaction.
        context.getContentResolver().notifyChange(uri, null);
        return result;

    }

    /**
     * Maps the uri to its table type; throws for uris the matcher does not know.
     */
    protected static TableUriType getTableUriType(final Uri uri) {
        // UriMatcher returns NO_MATCH (-1) for unknown URIs and otherwise the ordinal registered
        // by the enum constructor.
        final int uriMatcherCode = uriMatcher.match(uri);
        if (uriMatcherCode >= 0) { // If caller passed a recognized type
            // getEnumConstants lists constants in declaration order, so the index equals the
            // ordinal; a match on 'dBzone/#' yields code 13 and therefore D_BZONE_ID.
            return TableUriType.class.getEnumConstants()[uriMatcherCode]; // Find & return enum for
            // recognized type
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

}
