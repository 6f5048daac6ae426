/*
 * Preference key names, some with default values, used with the application's Preferences node.
 */
package com.dalvara.base.constants;

/**
 * Preferences constants
 */
public class PrefConstants {

	public static final String FEEDBACK_SENT = "feedbackSent";
	public static final boolean FEEDBACK_SENT_DEFAULT = false;

	public static final String USE_HTTP_PROXY = "useHTTPProxy";
	public static final boolean USE_HTTP_PROXY_DEFAULT = false;

	public static final String HTTP_PROXY_HOST = "HTTPProxyHost";

	public static final String HTTP_PROXY_PORT = "HTTPProxyPort";

	/**
	 * Starter.startApplication adds one to this before init; an unset key reads as 0.
	 */
	public static final String APPLICATION_STARTUP_COUNT = "applicationStartupCount";

}
