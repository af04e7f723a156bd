/*
 * Builds request URLs for the passenger backend by appending a script path and query string to one
 * shared base address. Each method only concatenates strings, and numbers appear in Java's default
 * decimal form. Only place and city names are URL-encoded as UTF-8; user ids, phones, codes and
 * line ids go in as given. The methods that encode return an empty string if the charset is
 * rejected, so callers get no URL rather than an exception.
 */
package com.melvotra.fqpassengergd.util;

import com.amap.api.services.core.LatLonPoint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiUrls {
    public ApiUrls() {
    }

    /**
     * Every URL starts with this prefix. It ends in a slash, so the paths below are appended
     * without one.
     */
    private static final String baseUrl = "https://api.carpool.example/";

    public static String getPhoneUrl() {
        return baseUrl + "AdroidApi/passenger_get_phone.php";
    }

    public static String alongUrl(int id) {
        return baseUrl + "AdroidApi/passenger_along.php?id=" + id;
    }

    /**
     * The origin goes in lat/lng and the destination in lat1/lng1, together with the line id.
     * priceByCityUrl sends the same request keyed by city name instead.
     */
    public static String priceUrl(int type, double lat1, double lon1, double lat2, double lon2, String lineId) {
        return baseUrl + "AdroidApi/passenger_get_price.php?type=" + type + "&lat=" + lat1 + "&lng=" + lon1 + "&lat1=" + lat2 + "&lng1=" + lon2 + "&lid=" + lineId;
    }

    public static String listUrl(long companyId) {
        return baseUrl + "DBMS/API/list.php?mid=" + companyId;
    }

    /**
     * action=post is fixed here, so this URL is only for submitting a comment on the given id.
     */
    public static String commentsUrl(long id, String userId) {
        return baseUrl + "AdroidApi/passenger_comments.php?id=" + id + "&userid=" + userId + "&action=post";
    }

    /**
     * type=2 marks a booking without a line, while payJobWithLineUrl sends type=1 with a line and
     * a price. Place names are encoded because spaces, ampersands or non-ASCII text would
     * otherwise break the query.
     */
    public static String payJobUrl(LatLonPoint fromLocation, LatLonPoint toLocation, String fromPlace, String toPlace, int passengers, String userId) {
        try {
            fromPlace = URLEncoder.encode(fromPlace, "utf-8");
            toPlace = URLEncoder.encode(toPlace, "utf-8");
            return baseUrl + "AdroidApi/passenger_pay.job.php?type=2&from_lat=" + fromLocation.getLatitude() + "&from_lng=" + fromLocation.getLongitude() + "&to_lat=" + toLocation.getLatitude() + "&to_lng=" + toLocation.getLongitude() + "&from_place=" + fromPlace + "&to_place=" + toPlace + "&num=" + passengers + "&userid=" + userId;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Java requires every platform to support UTF-8, so this branch is not expected to
            // run; if it does, callers receive an empty string.
            return "";
        }
    }

    public static String payJobWithLineUrl(LatLonPoint fromLocation, LatLonPoint toLocation, String fromPlace, String toPlace, String lineId, int passengers, double pricePerPerson, String userId) {
        try {
            fromPlace = URLEncoder.encode(fromPlace, "utf-8");
            toPlace = URLEncoder.encode(toPlace, "utf-8");
            // The price is sent in hundredths, rounded. For example, 12.5 per person becomes 1250,
            // and 0.125 gives Math.round(12.5) = 13.
            return baseUrl + "AdroidApi/passenger_pay.job.php?type=1&from_lat=" + fromLocation.getLatitude() + "&from_lng=" + fromLocation.getLongitude() + "&to_lat=" + toLocation.getLatitude() + "&to_lng=" + toLocation.getLongitude() + "&from_place=" + fromPlace + "&to_place=" + toPlace + "&line=" + lineId + "&num=" + passengers + "&price=" + Math.round(100 * pricePerPerson) + "&userid=" + userId;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String cityIdUrl(String city) {
        try {
            // The city name is encoded so that non-ASCII names survive in the addr parameter.
            city = URLEncoder.encode(city, "UTF-8");
            return baseUrl + "AdroidApi/passenger_get_cityid.php?addr=" + city;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The phone and verification code are appended unencoded, so they must already be URL-safe.
     */
    public static String loginUrl(String phone, String code) {
        return baseUrl + "api/login.php?username=" + phone + "&yzm=" + code;
    }

    public static String itineraryUrl(String userId, int page) {
        return baseUrl + "AdroidApi/passenger_Itinerary.php?userid=" + userId + "&page=" + page;
    }

    public static String aboutUrl() {
        return baseUrl + "AppPassenger/about.php";
    }

    public static String priceByCityUrl(int type, double lat1, double lon1, double lat2, double lon2, String cityName) {
        try {
            cityName = URLEncoder.encode(cityName, "UTF-8");
            // Same script and coordinate layout as priceUrl, but the city name replaces the line
            // id.
            return baseUrl + "AdroidApi/passenger_get_price.php?type=" + type + "&lat=" + lat1 + "&lng=" + lon1 + "&lat1=" + lat2 + "&lng1=" + lon2 + "&cityname=" + cityName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String itineraryDetailUrl(long id) {
        return baseUrl + "AdroidApi/passenger_Itinerary_detail.php?id=" + id;
    }

    public static String toCityUrl(String fromCityId) {
        return baseUrl + "AdroidApi/passenger_GetToCity.php?from_city_id=" + fromCityId;
    }

    public static String fromCityListUrl() {
        return baseUrl + "AdroidApi/passenger_get_fromCity_list.php";
    }

    public static String tagUrl(long orderId) {
        return baseUrl + "AdroidApi/passenger_tag.php?id=" + orderId;
    }

    public static String smsCodeUrl(String phone) {
        return baseUrl + "api/sendyzm.php?mob=" + phone;
    }

    public static String menuUrl() {
        return baseUrl + "AdroidApi/Moudel/Menu.php";
    }

    public static String passengerInfoUrl(String userId) {
        return baseUrl + "AdroidApi/getPassengerInfo.php?userid=" + userId;
    }

    public static String carInfoUrl() {
        return baseUrl + "AdroidApi/passenger_carinfo.php";
    }

    public static String availableOrderUrl(String userId) {
        return baseUrl + "AdroidApi/passenger_get_available_order.php?userid=" + userId;
    }

    public static String versionUrl() {
        return baseUrl + "AdroidApi/passenger_version.php";
    }

    public static String cancelItineraryUrl(String itId) {
        return baseUrl + "AdroidApi/cancel_itinerary.php?itid=" + itId;
    }

    public static String orderUrl(String userId) {
        return baseUrl + "AdroidApi/passenger_get_order.php?userid=" + userId;
    }

    public static String accountsUrl(String userId) {
        return baseUrl + "AdroidApi/passenger_accounts.php?userid=" + userId;
    }

    /**
     * Same script as accountsUrl, told apart only by action=name.
     */
    public static String accountNameUrl(String userId) {
        return baseUrl + "AdroidApi/passenger_accounts.php?userid=" + userId + "&action=name";
    }

    public static String rentalUrl(String userId) {
        return baseUrl + "AdroidApi/passenger_rental.php?userid=" + userId;
    }

    public static String availableCommentUrl(String userId) {
        return baseUrl + "AdroidApi/passenger_get_available_comment.php?userid=" + userId;
    }
}
