/*
 * Loads the product catalogue from a JSON asset named in the app's manifest meta-data and serves
 * lookups by position, product id or pay id. loadProducts must run before any getter, since it
 * creates the list and both maps that the getters read.
 */
package com.zenletia.internal.sdk.pay;

import android.content.Context;
import android.text.TextUtils;

import com.zenletia.sdk.base.util.JsonDecoder;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.base.util.MetaData;
import com.zenletia.sdk.base.util.StreamUtils;
import com.zenletia.sdk.pay.ProductRegistry;
import com.zenletia.sdk.pay.bean.ProductInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductManager extends ProductRegistry {

	public Logger logger = new Logger("ProductManager");

	public Map<String, ProductInfo> productsByPayId;
	public Map<String, ProductInfo> productsById;
	public List<ProductInfo> productList;


	/**
	 * Each call replaces all three collections, so a reload drops earlier products; if the
	 * meta-data entry is missing, they stay empty.
	 */
	public void loadProducts(Context context) {
		productsByPayId = new HashMap<String, ProductInfo>();
		productsById = new HashMap<String, ProductInfo>();
		productList = new ArrayList<ProductInfo>();
		// The meta-data value names the asset file to open.
		String assetName = MetaData.getString(context, "com.zenletia.sdk.pay.products");
		if (assetName != null) {
			InputStream in = null;
			try {
				in = context.getAssets().open(assetName);
				StreamUtils utils = new StreamUtils();
				String json = utils.readText(in);
				// The text goes through JsonDecoder before parsing, and the products are read from
				// the root's data array.
				JsonNode root = JsonNode.parse(JsonDecoder.decode(json));
				JsonNode list = root.get("data");
				for (int i = 0; i < list.size(); i++) {
					JsonNode item = list.get(i);
					String id = item.get("goods_id").asString();
					String payId = item.get("pay_id").asString();
					// Entries lacking a goods_id or pay_id are skipped and appear in none of the
					// collections.
					if (TextUtils.isEmpty(id) || TextUtils.isEmpty(payId)) continue;

					String icon = item.get("goods_pic").asString();
					String name = item.get("goods_name").asString();
					String price = item.get("goods_money").asString();
					// The numeric fields fall back to 0 through asInt(0).
					int gold = item.get("goods_gold").asInt(0);
					String desc = item.get("goods_dec").asString();
					int type = item.get("type").asInt(0);
					int priority = item.get("priority").asInt(0);

					ProductInfo pi = new ProductInfo(id, payId, icon, name, price, gold, desc, type, priority);
					// A repeated id or pay id replaces the earlier entry in that map while the
					// list keeps both; two items with one pay_id give a count of 2, and the pay-id
					// lookup returns the second.
					productsByPayId.put(payId, pi);
					productsById.put(id, pi);
					productList.add(pi);
				}
			} catch (Exception e) {
				// Any failure is logged and loading stops, keeping the products read so far.
				logger.error("load products failed.", e);
			} finally {
				// Closes the stream in every case, including when open failed and in is still
				// null.
				StreamUtils.close(in);
			}
		}

	}

	@Override
	public int getProductCount() {
		return productList.size();
	}

	@Override
	public ProductInfo getProductAt(int index) {
		// An index outside 0 to getProductCount() - 1 throws IndexOutOfBoundsException.
		return productList.get(index);
	}
	@Override
	public ProductInfo getProductById(String id) {
		// Returns null for an unknown id.
		return productsById.get(id);
	}
	@Override
	public ProductInfo getProductByPayId(String payId) {
		return productsByPayId.get(payId);
	}
}
