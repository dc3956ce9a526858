/*
 * Holds the OAuth redirect URL and the API key and secret as constants.
 */
package com.talderex.event.config;

public class DouOAuthConfig {
	public static final String kRedirectUrl="http://www.talderex.com/location/mobile";
	public static final String KApiKey = "YOUR_API_KEY";	
	public static final String KApiSecret = "YOUR_API_SECRET";	

}
