/* Stand-in for Google Play Billing (not available here): the products a details query asks for. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Every setter here drops its argument, whereas Play Billing's params keep the products and
     * types asked for.
     */
    public static class Builder {
        public Builder setProductList(List<Product> products) {
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams();
        }
    }

    public static class Product {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setProductId(String id) {
                return this;
            }

            public Builder setProductType(String type) {
                return this;
            }

            public Product build() {
                return new Product();
            }
        }
    }
}
