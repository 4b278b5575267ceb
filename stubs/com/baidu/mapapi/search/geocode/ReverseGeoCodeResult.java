// Stand-in for the Baidu Map SDK's ReverseGeoCodeResult (geocoding server not rebuilt): the
// address parts found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    AddressComponent addressDetail;

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public static class AddressComponent {
        public String province, city, district, street, streetNumber;
    }
}
