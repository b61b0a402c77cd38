/*
 * Holds the preference file and key names, intent extra keys and request URLs shared by the
 * tracking code. Each URL is built once, when the class loads, from a base URL that the
 * talmedex.base_url system property can override.
 */
package com.talmedex;

public class Constants {
	public static final String ADMOBI_PREFERENCE = "admobi_install_tracker_preferences";
	public static final String SEND_DONE = "admobi_install_tracker_send_done";
	public static final String TRY_COUNT = "admobi_install_tracker_try_count";
	public static final String API_KEY = "admobi_install_tracker_api_key";
	public static final String SEND_URL = baseUrl() + "/cgi-bin/notify.pl?os=0";
	public static final String TAG = "TalmeDex";
	public static final String CUSTOM_EVENT = "event";
	public static final String CUSTOM_EVENT_NAME = "custom_event_name";
	public static final String GET_PROMO_URL = baseUrl() + "/cgi-bin/bonusenginegeturl.pl?sid=";
	public static final String GET_INVITED_URL = baseUrl() + "/cgi-bin/bonusenginegetinvitedinstalls.pl?sid=";
	public static final String INVITE_N = "invite_n";
	public static final String SID = "SID";
	public static final String SEND_EVENT_URL = baseUrl() + "/cgi-bin/customeventnotify.pl?";
	public final static int DEFAULT = 0;
	public static String SEND_ACTION = "send_action";
	public static final String EXTRA_MESSENGER = "service_messenger";

	/**
	 * Runs during static initialisation of the URL fields, so the property has to be set before
	 * the class first loads; changing it later does not change the URLs.
	 */
	private static String baseUrl() {
		return System.getProperty("talmedex.base_url", "https://attribution.example");
	}

	/**
	 * Tells TrackingSendService which request to run; it travels as a Serializable intent extra
	 * under SEND_ACTION.
	 */
	public enum Actions {
		DEFAULT,
		CUSTOM_EVENT,
		GET_PROMO,
		GET_INVITED
	}
}
