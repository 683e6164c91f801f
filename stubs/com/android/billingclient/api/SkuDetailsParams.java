// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): the
// SKUs and the type a product details query asks for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {

    private final List<String> m_skusList;
    private final String m_skuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        m_skusList = skusList;
        m_skuType = skuType;
    }

    public List<String> getSkusList() {
        return m_skusList;
    }

    public String getSkuType() {
        return m_skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> m_skusList = new ArrayList<String>();
        private String m_skuType;

        public Builder setSkusList(List<String> skusList) {
            m_skusList = new ArrayList<String>(skusList);
            return this;
        }

        public Builder setType(String type) {
            m_skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(m_skusList, m_skuType);
        }
    }
}
