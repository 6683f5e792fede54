package com.gp.android.shippingcost;

/**
 * Mutable holder for one parsed rate. It keeps a provider label, a service name that may contain
 * HTML, and a cost that the adapter sorts by and formats.
 */
public class SearchResult {
    private String mProvider;
    private String mServiceName;
    private Double mCost;

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String p) {
        mProvider = p;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String s) {
        mServiceName = s;
    }

    public Double getCost() {
        return mCost;
    }

    public void setCost(Double c) {
        mCost = c;
    }
}
