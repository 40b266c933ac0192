/*
 * Holds one list of addresses behind a getter and setter; the list is kept as given, so it may be
 * null.
 */
package com.galnenor.iot.lilly.data_module;

import java.util.List;

/**
 * The e-mail addresses a report was last sent to, kept as JSON in Prefs.
 */
public class EmailAddress {
    private List<String> addressList;

    public List<String> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<String> addressList) {
        this.addressList = addressList;
    }
}
