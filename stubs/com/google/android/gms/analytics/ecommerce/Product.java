/*
 * Stand-in for Google Analytics' ecommerce Product (play-services-analytics, not served here):
 * nothing is recorded.
 */
package com.google.android.gms.analytics.ecommerce;

public class Product {

    public Product setId(String id) {
        return this;
    }

    public Product setName(String name) {
        return this;
    }

    public Product setCategory(String category) {
        return this;
    }

    public Product setPrice(double price) {
        return this;
    }

    public Product setQuantity(int quantity) {
        return this;
    }
}
