// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): the
// product a purchase flow sells.
package com.android.billingclient.api;

public class BillingFlowParams {

    private final SkuDetails m_skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        m_skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return m_skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails m_skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            m_skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(m_skuDetails);
        }
    }
}
