/*
 * Stand-in for Google Analytics' ecommerce ProductAction (play-services-analytics, not served here):
 * nothing is recorded.
 */
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {

    public ProductAction(String action) {
    }

    /**
     * Returns the action unchanged in this stub; Google Analytics keeps the id for the hit.
     */
    public ProductAction setTransactionId(String transactionId) {
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return this;
    }
}
