/*
 * Checks the app's content provider and table helpers against a Robolectric application. A product
 * written through the resolver is read back via its mapper, the product URIs must report dir and
 * item MIME types, the if-modified-since table must upgrade from older schema versions, and a fee
 * bulk-inserted through the provider is read by column index. The resolver is shared by the
 * class's tests, while the upgrade test works on its own in-memory database instead of the
 * provider's.
 */
package no.dalletro.mobileticket;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.data.mapping.DbMappers;

import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.FeeTypeTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.ModifiedSinceTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.ProductTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider declared in the manifest, as the app's mappers write and read it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * The Robolectric application's resolver, so inserts and queries reach the provider registered
     * for these URIs.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void productRowReadsBackThroughTheContract() {
        Product product = new Product();
        product.wsId = 7;
        product.typeCode = "single_ticket";
        product.topologyType = "stop_stop";
        product.imageUri = "http://localhost/7.png";
        // Inserted as content values and read back below by its ws_id of 7.
        resolver.insert(ProductTable.PRODUCT_URI, product.toContentValues());

        Product read = DbMappers.ProductMapper.queryByWsId(RuntimeEnvironment.getApplication(), 7);
        assertEquals("single_ticket", read.typeCode);
        assertEquals("stop_stop", read.topologyType);
        // The collection URI gives the dir type; a URI with a row id appended gives the item type.
        assertEquals("vnd.android.cursor.dir/mobileticket-dbproduct", resolver.getType(ProductTable.PRODUCT_URI));
        assertEquals("vnd.android.cursor.item/mobileticket-dbproduct", resolver.getType(Uri.withAppendedPath(ProductTable.PRODUCT_URI, "1")));
    }

    @Test
    public void theIfModifiedSinceTableOfOlderVersionsIsUpgraded() {
        String olderTable = "CREATE TABLE dBif_modified_since (_id integer PRIMARY KEY AUTOINCREMENT, if_modified_since text)";
        // Passing null gives an in-memory database, separate from the provider's.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(olderTable);
        // First case: an empty table in the old form, upgraded from version 7 to 13, must not
        // throw.
        ModifiedSinceTable.upgrade(db, 7, 13);

        // The table is rebuilt in its old form with one stored row, so the second upgrade starts
        // from version 9 with data.
        db.execSQL("DROP TABLE dBif_modified_since");
        db.execSQL(olderTable);
        db.execSQL("INSERT INTO dBif_modified_since (if_modified_since) VALUES ('Tue, 01 Dec 2026 08:00:00 GMT')");
        // The stored value must survive the upgrade unchanged.
        ModifiedSinceTable.upgrade(db, 9, 13);
        try (Cursor cursor = db.rawQuery("SELECT if_modified_since FROM dBif_modified_since", null)) {
            cursor.moveToFirst();
            assertEquals("Tue, 01 Dec 2026 08:00:00 GMT", cursor.getString(0));
        }
    }

    @Test
    public void feesReadBackWithTheirOwnPricesThroughTheProjection() {
        Fee fee = new Fee();
        fee.wsId = 3;
        fee.feeTypeId = 2;
        fee.name = "adult";
        fee.price = 16000;
        fee.price_roundtrip = 30000;
        fee.routeId = 1;
        fee.lineWsId = 4;
        fee.productWsId = 7;
        // The 1 and 4 passed here match the fee's routeId and lineWsId set above.
        resolver.bulkInsert(FeeTypeTable.FEE_TYPE_URI, new ContentValues[] { DbMappers.FeeMapper.toContentValues(fee, 1, 4) });

        // Columns are read by each enum's getIndex, so the projection order must match those
        // indexes.
        try (Cursor cursor = resolver.query(FeeTypeTable.FEE_TYPE_URI, DbMappers.FeeMapper.PROJECTION, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(FeeTypeTable.FeeTypeColumns.FEE_TYPE_ID.getIndex()));
            assertEquals(16000, cursor.getInt(FeeTypeTable.FeeTypeColumns.PRICE.getIndex()));
            // Round-trip and single prices differ, so reading the wrong column for either would
            // fail.
            assertEquals(30000, cursor.getInt(FeeTypeTable.FeeTypeColumns.PRICE_ROUNDTRIP.getIndex()));
        }
    }
}
