// Stand-in for the dashboard's billing: a product is unpaid unless markPaid was called for it.
package o;

import java.util.HashMap;
import java.util.Map;

public final class Billing {

    private static final Map<String, String> paid = new HashMap<>();

    // For tests: the next buy of productId succeeds with this order id
    public static synchronized void markPaid(String productId, String orderId) {
        paid.put(productId, orderId);
    }

    // The order id when paid (the purchase is used up), null when unpaid
    public static synchronized String buy(String productId) {
        return paid.remove(productId);
    }
}
