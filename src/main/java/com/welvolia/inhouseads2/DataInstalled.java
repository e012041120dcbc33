package com.welvolia.inhouseads2;

// Body of the backend's addInstalled
public class DataInstalled {
    /**
     * Public fields, left null until the caller fills them.
     */
    public String adsID;
    public String bundleID;
    public String OS;
}
