package com.welvolia.inhouseads2;

// Body of the backend's getCountry
public class DataCountry {
    /**
     * Left null until the caller sets it.
     */
    public String ip_address;
}
