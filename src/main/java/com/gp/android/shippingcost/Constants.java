/*
 * String keys that MainFragment uses to save and restore its form fields in a Bundle, plus the
 * Intent extra key under which a SearchCriteria travels from MainFragment to ResultActivity.
 */
package com.gp.android.shippingcost;

public class Constants {
    public static String SearchCriteria = "SearchCriteria";

    public static String FromZipVisibility = "FromZipVisibilty";
    public static String CountryVisibility = "CountryVisibilty";
    public static String FromZip = "FromZip";
    public static String ToZip = "ToZip";

    public static String Country = "Country";
    public static String IsDomestic = "IsDomestic";

    public static String Lbs = "Lbs";
    public static String Oz = "Oz";
    public static String Length = "Length";
    public static String Height = "Height";
    public static String Width = "Width";

    public static String ShowDisclaimer = "ShowDisclaimer";
}
