/*
 * Turns a reverse-geocoding result into one string of tagged fields for province, city, district,
 * township and street address.
 */
package com.melvotra.fqpassengergd.util;

import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;

public class AddressFormatter {
    public AddressFormatter() {
    }

    // Builds a tagged string: province, city, district, township and the address after the city part
    public static synchronized String formatAddress(RegeocodeResult result) {
        StringBuffer addrBuf = new StringBuffer();
        RegeocodeAddress address = result.getRegeocodeAddress();
        addrBuf.append("@sheng@").append(address.getProvince()).append("@shi@")
               .append(address.getCity()).append("@qu@").append(address.getDistrict())
               .append("@zhen@").append(address.getTownship()).append("@addr@");
        String addr = address.getFormatAddress();
        // Keeps the text after the first '市' character. If there is none, indexOf returns -1, so
        // substring(0) keeps the whole formatted address.
        return addrBuf.append(addr.substring(addr.indexOf("市") + 1)).toString();
    }
}
