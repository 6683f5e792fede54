package com.gp.android.shippingcost;

/**
 * Names the two USPS rate sources, domestic and international.
 */
public enum SearchProvider {
    UspsDomestic,
    UspsInternational
}
