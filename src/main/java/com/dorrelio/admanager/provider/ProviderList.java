/*
 * Keeps providers in insertion order and allows duplicates.
 */
package com.dorrelio.admanager.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Providers in the order they were added.
 */
public class ProviderList {

    private final List<Provider> m_providers = new ArrayList<>();

    public void add(Provider provider) {
        m_providers.add(provider);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Provider> getProviders() {
        return m_providers;
    }
}
