/*
 * Supplies the PayClient that PayController obtains once, inside initClient.
 */
package com.zenletia.internal.sdk.pay;

public interface PayClientProvider {
    PayClient getPayClient();
}
