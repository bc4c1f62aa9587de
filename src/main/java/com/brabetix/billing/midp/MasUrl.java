/*
 * Holds trial-billing settings: launch and date expiration limits, a billing descriptor, an active
 * flag, and base URLs with try counts for the preload, over-times and over-days cases. It also
 * holds OTA notification, display message and client-timed texts, plus an activation URL. The
 * class has no methods; every field is public, static and non-final, so any code can read or
 * reassign it.
 */
package com.brabetix.billing.midp;

public class MasUrl
{
	public static int MAS_EXPIRATION_LAUNCHES = 1;
	/**
	 * The date limit is a long, unlike the int launch and try counts, and it starts at -1.
	 */
	public static long MAS_EXPIRATION_DATE = -1;
	public static String BILLING_DESC = "ONE_TIME_DOWNLOAD#10.0%0";
	public static int  IS_ACTIVE = 1;
	
	public static String MAS_PACKET_BASE_BILLING_URL = null;
	public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
	
	/**
	 * 预装url 
	 */
	public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
	public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
	
	/**
	 * 次数溢出url
	 */
	public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
	public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
	
	/**
	 * 天数溢出url
	 */
	public static String MAS_OVERSTEP_DOWNLOAD_BY_DAYS_BILLING_URL = null;
	public static int MAS_OVERSTEP_DOWNLOAD_BY_DAYS_TRY_DAYS = -1;
	
	/**
	 * OTA alert
	 */
	public static String OTA_NOTIFICATION_RECORD_STORE = null;
	public static String OTA_NOTIFICATION_URL = null;
	
	/**
	 * 计费提示信息
	 */
	public static String DISPLAY_MESSAGE = null;
	
	/**
	 * MAS Client Timed support
	 */
	public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
	/**
	 * These fields start null, like the default response message above, and hold no value until
	 * assigned.
	 */
	public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
	public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
	public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
	/**
	 *  正版软件下载激活URL
	 */
	public static String MAS_ACTIVERUN_URL = "http://mbox.monternet.com/4g/w?d=NokiaNGageQD&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DTrialActiveRun%26key%3DYOUR_KEY%26appid%3DYOUR_APP_ID";
	
	
}
