/*
 * Parses a JSON array of products into Product models, fetching each product's image during the
 * loop and storing the URI that the image helper returns.
 */
package app.ticket.parse;

import android.content.Context;

import java.util.ArrayList;

import app.data.mapping.ImageUtil;
import no.dalletro.mobileticket.data.model.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductParser {
	public static ArrayList<Product> parseProducts(Context ctx, String products) throws JSONException {
		ArrayList<Product> ret = new ArrayList<Product>();
		JSONArray json = new JSONArray(products);
		
		final int len = json.length();
		
		for (int i = 0; i < len; ++i) {
			final JSONObject obj_product = json.getJSONObject(i);
			final Product product = new Product();
			
			// Every field is read with get*, so any missing key throws JSONException and no list
			// is returned at all.
			product.wsId = 				obj_product.getInt("id");
			product.modified = 			obj_product.getString("modified");
			product.wsProductTypeId = 	obj_product.getInt("product_type_id");
			product.typeCode = 			obj_product.getString("type_code");
			product.wsTopologyId = 		obj_product.getInt("topology_id");
			product.topologyName = 		obj_product.getString("topology_name");
			product.topologyType = 		obj_product.getString("topology_type");
			// The image is fetched during parsing, once per product, with typeCode passed along.
			product.imageUri =			ImageUtil.downloadFile(ctx, obj_product.getString("image_url"), product.typeCode);
			product.returnTicket =		obj_product.getInt("return_ticket");
			
			ret.add(product);
		}
		
		return ret;
	}
}
