/*
 * Downloads the full product catalogue and replaces the product table with it. The body from a
 * DataDroid NetworkConnection is parsed into Product models, the old rows and cached product
 * images are cleared, and the new rows are applied as one batch of insert operations. Every
 * checked failure, including the connection's own exceptions, is rewrapped as
 * CustomRequestException with the original message.
 */
package app.ticket.action;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import app.ticket.request2.ProductLoader;
import app.config.ApiUrls;
import app.data.mapping.ImageUtil;
import app.ticket.parse.ProductParser;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.network.NetworkConnection.ConnectionResult;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.ProductTable;

import org.json.JSONException;

public final class ProductSyncOperation implements Operation {
    @Override
    public Bundle execute(Context context, Request request) throws CustomRequestException {
        String url = ApiUrls.productQueryUrl;

        try {
            ContentResolver contentResolver = context.getContentResolver();

            NetworkConnection httpRequest = new NetworkConnection(context,url);
            httpRequest.setHeaderList(ProductLoader.getHeaders());
            ConnectionResult httpResult = httpRequest.execute();
            // Parsing comes before the delete, so a network or JSON failure throws here and leaves
            // the stored products and images as they were.
            ArrayList<Product> products = ProductParser.parseProducts(context, httpResult.body);
            // Errors while deleting rows or clearing images are only printed, so the sync goes on
            // to insert even if the old data was not fully removed.
            try {
                contentResolver.delete(ProductTable.PRODUCT_URI, null, null);
                // reload images from scratch
                ImageUtil.clearProductImages();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int count = products.size();
            // If the catalogue is empty, the table is left empty after the delete, and no batch is
            // applied.
            if (count > 0) {

                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                for (int i = 0; i < count; i++) {
                    Product product = products.get(i);
                    ContentProviderOperation op = ContentProviderOperation.newInsert(
                            ProductTable.PRODUCT_URI)
                                    .withValues(product.toContentValues()).build();
                    operations.add(op);
                }

                // Unlike the other syncs, the inserts go through applyBatch, which names the
                // provider authority directly instead of a table URI.
                contentResolver.applyBatch("no.dalletro.mobileticket.flybussen.tide.provider.MobileTicketProvider", operations);
            }
            return null;
        } catch (IllegalStateException exception) {
            throw new CustomRequestException(exception.getMessage(), exception) {};
        } catch (RemoteException exception) {
            throw new CustomRequestException(exception.getMessage(), exception) {};
        } catch (JSONException exception) {
            throw new CustomRequestException(exception.getMessage(), exception) {};
        } catch (OperationApplicationException exception) {
            throw new CustomRequestException(exception.getMessage(), exception) {};
        } catch (DataException exception) {
            throw new CustomRequestException(exception.getMessage(), exception) {};
        } catch (ConnectionException exception) {
            throw new CustomRequestException(exception.getMessage(), exception) {};
        }
    }
}
