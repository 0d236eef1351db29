/*
 * Holds string constants naming outcomes and data events for login, payment, user data, sharing,
 * authorization, platform queries, dynamic updates, server lists, app info and maintenance
 * notices. Each value is a lowercase snake-case key. Code that passes or compares these keys
 * should use the constants, because several values differ from their names.
 */
package com.ixnevio.gamecenter.net;

public class Message {
	public static final String LOGIN_CANCLE = "login_cancle";
	public static final String LOGIN_FAILED = "login_failed";
	public static final String LOGIN_SUCCESS = "login_success";
	public static final String PAY_FAILED = "pay_failed";
	public static final String PAY_SUCCESS = "pay_success";
	public static final String USER_INFO = "user_info";
	public static final String USER_FRIENDS = "user_friends";
	public static final String USER_SESSION_ID = "user_session";
	public static final String PAY_GOODS_LIST = "pay_goods_list";
	public static final String SHARE_SUCCESS = "share_success";
	/**
	 * The value is "share_fail", not "share_failed", so any raw string compared against it must
	 * use this exact text.
	 */
	public static final String SHARE_FAILED = "share_fail";
	public static final String AUTH_STATUS = "auth_status";
	/**
	 * The value is spelled "auth_chage"; anything matching on raw strings must use this spelling.
	 */
	public static final String AUTH_CHANGE = "auth_chage";
	public static final String AUTH_CANCLE = "auth_cancle";
	public static final String AUTH_FAILED = "auth_failed";
	public static final String AUTH_SUCCESS = "auth_success";
	public static final String AUTH_LOGOUT = "auth_logout";
	
	public static final String GET_PLATFORM_SUCCESS = "get_platform_success";
	public static final String GET_PLATFORM_USERID_SUCCESS = "get_platform_userid_success";
	public static final String GET_CHANGE_ORDER = "get_change_order";
	
	/**
	 * Success, total size, per and failed form one set of update events. The _ZIP set below
	 * repeats it with a "_zip" suffix on each value.
	 */
	public static final String GET_DYNAMIC_UPDATE_SUCCESS = "get_dynamic_update_success";
	public static final String GET_DYNAMIC_UPDATE_TOTAL_SIZE = "get_dynamic_update_total_size";
	public static final String GET_DYNAMIC_UPDATE_PER = "get_dynamic_update_per";
	public static final String GET_DYNAMIC_UPDATE_FAILED = "get_dynamic_update_failed";
	
	public static final String GET_DYNAMIC_UPDATE_SUCCESS_ZIP = "get_dynamic_update_success_zip";
	public static final String GET_DYNAMIC_UPDATE_TOTAL_SIZE_ZIP = "get_dynamic_update_total_size_zip";
	public static final String GET_DYNAMIC_UPDATE_PER_ZIP = "get_dynamic_update_per_zip";
	public static final String GET_DYNAMIC_UPDATE_FAILED_ZIP = "get_dynamic_update_failed_zip";
	
	public static final String GET_SERVER_LIST_SUCCESS = "get_server_list_success";
	public static final String GET_SERVER_LIST_FAILED = "get_server_list_failed";
	
	public static final String GET_APP_INFO = "get_app_info";
	
	public static final String DATA_SUCCESS = "data_success";
	
	public static final String GET_MAINTAINNOTICE = "get_maintainnotice";
}
