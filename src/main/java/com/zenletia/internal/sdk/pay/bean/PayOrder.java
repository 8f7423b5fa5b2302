/*
 * Row class for one purchase, mapped by DbTable: long and int fields become INTEGER columns and
 * String fields TEXT, and the implicit no-argument constructor lets DbTable create rows.
 */
package com.zenletia.internal.sdk.pay.bean;

/**
 * One purchase as PayOrderCache keeps it: a column per field, id the primary key.
 */
public class PayOrder {
	/**
	 * DbTable.insert leaves this out, so SQLite assigns it.
	 */
	public long id;
	public String pid;
	public int pidType;
	public String productId;
	public String serviceProductId;
	public int productType;
	public String payId;
	public String payOrderId;
	public String payToken;
	public int payState;
	public String serviceOrderId;
	public int servicePayState;
	public int deliveryState;
	public int apiRequestCount;
	public int payPlatform;
	public long creTime;
	public long modTime;
}
