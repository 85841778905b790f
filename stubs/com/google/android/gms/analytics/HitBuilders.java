/*
 * Stand-in for Google Analytics' hit builders (play-services-analytics, not served here): the hits
 * it builds are empty, as the stand-in Tracker sends nothing.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public ScreenViewBuilder addProduct(Product product) {
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
