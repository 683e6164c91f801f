// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): which
// purchase to consume, by its token.
package com.android.billingclient.api;

public class ConsumeParams {

    private final String m_purchaseToken;

    private ConsumeParams(String purchaseToken) {
        m_purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return m_purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String m_purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            m_purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(m_purchaseToken);
        }
    }
}
