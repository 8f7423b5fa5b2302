/*
 * Immutable product record. id is found by getProductById and payId by getProductByPayId. The
 * price stays the String it was given, and type is an int code that ProductType.parse turns into a
 * kind such as NO_AD.
 */
package com.zenletia.sdk.pay.bean;

public class ProductInfo {
	public final String id;
	public final String payId;
	public final String icon;
	public final String name;
	public final String price;
	public final int gold;
	public final String desc;
	public final int type;
	public final int priority;

	public ProductInfo(String id, String payId, String icon, String name, String price, int gold, String desc,
			int type, int priority) {
		this.id = id;
		this.payId = payId;
		this.icon = icon;
		this.name = name;
		this.price = price;
		this.gold = gold;
		this.desc = desc;
		this.type = type;
		this.priority = priority;
	}

	public String getId() {
		return id;
	}

	public String getPayId() {
		return payId;
	}

	public int getType() {
		return type;
	}
}
