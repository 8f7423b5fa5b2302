/*
 * Holds callbacks waiting on orders, keyed by a local id, and settles them once an order ends with
 * either a paid PayOrder or an error message. Both settleOrder overloads select the entries whose
 * order id and product id match, notify each entry not yet notified, and then remove the selected
 * entries from the map. Both overloads clear and reuse the same pendingBuffer as their scratch
 * list.
 */
package com.zenletia.internal.sdk.pay;

import android.text.TextUtils;

import com.zenletia.internal.sdk.pay.bean.PayOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingOrderManager {
    /**
     * Created lazily by getInstance.
     */
    public static PendingOrderManager instance;
    /**
     * Keyed by each entry's localId, which is the key the settle methods remove by.
     */
    public Map<Long, PendingOrder> pendingById = new HashMap<Long, PendingOrder>();
    public final List<PendingOrder> pendingBuffer = new ArrayList<PendingOrder>();

    public static PendingOrderManager getInstance() {
        if (instance == null) {
            synchronized (PendingOrderManager.class) {
                if (instance == null) {
                    instance = new PendingOrderManager();
                }
            }
        }
        return instance;
    }

    /**
     * TextUtils.equals treats two nulls as equal. Example: with entries (7,"a"), (7,"b") and
     * (8,"a"), settleOrder("a", 7, msg) fails and removes only the first.
     */
    public void settleOrder(String pid, long orderId, String errorMsg) {
        pendingBuffer.clear();
        for (PendingOrder pending : pendingById.values()) {
            if (pending.orderId == orderId && TextUtils.equals(pid, pending.productId)) {
                pendingBuffer.add(pending);
                // The notified flag ensures an entry's callback fires at most once.
                if (!pending.notified) {
                    pending.notified = true;
                    pending.callback.onFailure(errorMsg);
                }
            }
        }
        // Removal waits until after the loop, because removing from a HashMap while iterating its
        // values throws ConcurrentModificationException.
        for (PendingOrder pending : pendingBuffer) {
            pendingById.remove(pending.localId);
        }
        pendingBuffer.clear();
    }

    public void settleOrder(String pid, PayOrder result) {
        pendingBuffer.clear();
        for (PendingOrder pending : pendingById.values()) {
            // Matches on the result's id, so a success settles only the entries registered for
            // that order and product.
            if (pending.orderId == result.id && TextUtils.equals(pid, pending.productId)) {
                pendingBuffer.add(pending);
                if (!pending.notified) {
                    pending.notified = true;
                    pending.callback.onSuccess(result);
                }
            }
        }
        for (PendingOrder pending : pendingBuffer) {
            pendingById.remove(pending.localId);
        }
        pendingBuffer.clear();
    }

    public static class PendingOrder {
        public long localId;
        public long orderId;
        public String productId;
        public OrderCallback callback;
        public boolean notified;
    }
}
