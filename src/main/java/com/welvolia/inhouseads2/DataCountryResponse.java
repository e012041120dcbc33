package com.welvolia.inhouseads2;

// The backend's answer to getCountry: the country of the device
public class DataCountryResponse {
    /**
     * Has no setter, so only reflective parsing can fill it.
     */
    private String dataReturn;

    public String getDataReturn() {
        return dataReturn;
    }
}
