/*
 * Fixed preference-file name and server endpoints the activity uses for registration, ad lookup
 * and its default page.
 */
package com.ixtania.constants;

public class Constants {

	public static final String SHARED_PREFERENCES = "ixtaniaPocAppPrefs";
	public static final String API_ADD_UPDATE_USER = "http://app.example/api/user/updateUser";
	public static final String API_GET_AD_DETAILS = "http://app.example/API/getAdsDetails.php";
	/**
	 * Loaded in the web view whenever the launching intent carries no usable WEB_URL.
	 */
	public static final String DEFAULT_URL = "http://app.example/API/landing.php";
}
