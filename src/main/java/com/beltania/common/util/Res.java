/*
 * Resolves Android resource ids by name at run time through Resources.getIdentifier, using the
 * Context held by StaticHolder for both the Resources and the package name. Every public int
 * constant is filled by getResid when the class is first initialized. StaticHolder must therefore
 * already hold a Context before any member of Res is touched. A name that the app's resources lack
 * leaves its constant at 0 instead of failing. The helper methods look names up the same way, and
 * the overloads that take a default return it when the lookup gives 0.
 */
package com.beltania.common.util;

import com.beltania.common.app.StaticHolder;

/**
 * Has no state beyond the constants, and all lookups are static, so the class is used through its
 * static members.
 */
public class Res {

	//Theme
	public static final int IGHelperActivityLogin=getResid("IGHelperActivityLogin",Type.style);
	
	
	//Layout
	public static final int ig_login_layout=getResid("ig_login_layout", Type.layout);
	/**
	 * getIdentifier does not throw for an unknown name, so a layout missing from the app only
	 * surfaces later, when the 0 id is used.
	 */
	public static final int fade_in_layout=getResid("fade_in_layout", Type.layout);
	public static final int ig_sms_digi=getResid("ig_sms_digi", Type.layout);
	public static final int ig_sms_maxis=getResid("ig_sms_maxis", Type.layout);
	

	// Assets

	public static final int SDK_FBAPPID=getResid("_SDK_FBAPPID_",Type.string);

	/**
	 * String constants resolve under the string type and can be passed to getString(int) or
	 * getString(int, String) for the text.
	 */
	public static final int ig_sdk_text_msg_loading=getResid("ig_sdk_text_msg_loading", Type.string);
	public static final int ig_sdk_text_update=getResid("ig_sdk_text_update", Type.string);
	public static final int ig_sdk_text_update_message=getResid("ig_sdk_text_update_message", Type.string);
	public static final int ig_sdk_text_msg_err_3023=getResid("ig_sdk_text_msg_err_3023", Type.string);
	public static final int ig_sdk_text_msg_invalid_email_password=getResid("ig_sdk_text_msg_invalid_email_password", Type.string);
	public static final int ig_sdk_text_msg_error_code=getResid("ig_sdk_text_msg_error_code", Type.string);
	public static final int ig_sdk_text_msg_email_invalid=getResid("ig_sdk_text_msg_email_invalid", Type.string);
	public static final int ig_sdk_text_msg_password_length=getResid("ig_sdk_text_msg_password_length", Type.string);
	public static final int ig_sdk_text_msg_password_not_match=getResid("ig_sdk_text_msg_password_not_match", Type.string);
	public static final int ig_sdk_text_msg_recovery_email_success=getResid("ig_sdk_text_msg_recovery_email_success", Type.string);
	public static final int ig_sdk_text_button_other=getResid("ig_sdk_text_button_other",Type.string);
	public static final int ig_sdk_text_button_other_selected=getResid("ig_sdk_text_button_other_selected",Type.string);
	/**
	 * The field name and the looked-up resource name differ here: the constant holds the id of
	 * ig_sdk_text_msg_err_nointernet, so a rename must change the string literal, not the field.
	 */
	public static final int ig_sdk_text_msg_nointernet=getResid("ig_sdk_text_msg_err_nointernet",Type.string);
	
	public static final int ig_sdk_button_contact_alt=getResid("ig_sdk_button_contact_alt",Type.string);
	public static final int ig_sdk_email_title=getResid("ig_sdk_email_title",Type.string);
	public static final int ig_sdk_email_body=getResid("ig_sdk_email_body",Type.string);

	/**
	 * Constants of type id identify views inside the layouts above; each is 0 when no view or id
	 * resource of that name exists in the package.
	 */
	public static final int ig_sdk_button_contact_us=getResid("ig_sdk_button_contact_us",Type.id);

	public static final int ig_sdk_input_email=getResid("ig_sdk_input_email",Type.id);
	public static final int ig_sdk_input_password=getResid("ig_sdk_input_password",Type.id);
	
	public static final int ig_sdk_input_register_email=getResid("ig_sdk_input_register_email",Type.id);
	public static final int ig_sdk_register_password=getResid("ig_sdk_register_password",Type.id);
	public static final int ig_sdk_register_password_2=getResid("ig_sdk_register_password_2",Type.id);
	
	public static final int ig_sdk_recover_email=getResid("ig_sdk_recover_email",Type.id);
	
	public static final int ig_sdk_email_register_form=getResid("ig_sdk_email_register_form",Type.id);
	public static final int ig_sdk_button_email_register=getResid("ig_sdk_button_email_register",Type.id);
	
	public static final int ig_sdk_email_form=getResid("ig_sdk_email_form",Type.id);
	
	public static final int ig_sdk_login_form=getResid("ig_sdk_login_form",Type.id);
	public static final int ig_sdk_recover_form=getResid("ig_sdk_recover_form",Type.id);
	public static final int ig_sdk_background_image=getResid("ig_sdk_background_image",Type.id);
	public static final int ig_sdk_background_image_2=getResid("ig_sdk_background_image_2",Type.id);

	
	public static final int ig_sdk_button_email_forgot=getResid("ig_sdk_button_email_forgot",Type.id);
	public static final int ig_sdk_button_email_login=getResid("ig_sdk_button_email_login",Type.id);
	public static final int ig_sdk_recover_recover=getResid("ig_sdk_recover_recover",Type.id);
	public static final int ig_sdk_registar_register=getResid("ig_sdk_registar_register",Type.id);

	public static final int ig_sdk_button_email=getResid("ig_sdk_button_email",Type.id);
	public static final int ig_sdk_button_contact_email=getResid("ig_sdk_button_contact_email",Type.id);

	public static final int ig_sdk_button_email_tie=getResid("ig_sdk_button_email_tie",Type.id);
	public static final int ig_sdk_button_facebook=getResid("ig_sdk_button_facebook",Type.id);
	public static final int ig_sdk_button_google=getResid("ig_sdk_button_google",Type.id);
	public static final int ig_sdk_button_messenger=getResid("ig_sdk_button_messenger",Type.id);
	
	public static final int ig_sdk_button_facebook_tie=getResid("ig_sdk_button_facebook_tie",Type.id);
	public static final int ig_sdk_button_playnow=getResid("ig_sdk_button_playnow",Type.id);
	public static final int ig_sdk_button_other=getResid("ig_sdk_button_other",Type.id);
	public static final int ig_sdk_button_help=getResid("ig_sdk_button_help",Type.id);
	public static final int ig_sdk_button_website=getResid("ig_sdk_button_website",Type.id);
	
	public static final int ig_sdk_login_form_other=getResid("ig_sdk_login_form_other",Type.id);
	public static final int ig_sdk_login_form_facebook=getResid("ig_sdk_login_form_facebook",Type.id);
	
	public static final int ig_sdk_form_contact_us=getResid("ig_sdk_form_contact_us",Type.id);
	public static final int ig_sdk_options_menu=getResid("ig_sdk_options_menu",Type.id);
	public static final int ig_sdk_button_cancel_layout=getResid("ig_sdk_button_cancel_layout",Type.id);
	
	public static final int ig_sdk_form_contact_us_ingame=getResid("ig_sdk_form_contact_us_ingame",Type.id);
	public static final int ig_sdk_button_fanPage_ingame=getResid("ig_sdk_button_fanPage_ingame",Type.id);
	public static final int ig_sdk_button_messenger_ingame=getResid("ig_sdk_button_messenger_ingame",Type.id);
	public static final int ig_sdk_button_contact_email_ingame=getResid("ig_sdk_button_contact_email_ingame",Type.id);
	/**
	 * Drawable ids, like every constant here, depend on the exact resource file name, so renaming
	 * a drawable without updating the literal leaves the constant at 0.
	 */
	public static final int ig_sdk_res_close=getResid("ig_sdk_res_close",Type.drawable);
	public static final int ig_sdk_res_close_l13=getResid("ig_sdk_res_close_l13",Type.drawable);
	
	//PAYMENT SMS DIGI
	public static final int ig_sms_processing_message=getResid("ig_sms_processing_message",Type.id);
	public static final int ig_sms_close = getResid("ig_sms_close",Type.id);
	public static final int ig_sms_processing_message_container=getResid("ig_sms_processing_message_container",Type.id);
	public static final int ig_sms_warning_message=getResid("ig_sms_warning_message",Type.id);
	public static final int ig_sms_button_container=getResid("ig_sms_button_container",Type.id);
	public static final int ig_sms_btn_no=getResid("ig_sms_btn_no",Type.id);
	public static final int ig_sms_btn_yes=getResid("ig_sms_btn_yes",Type.id);
	
	public static final int ig_sms_progress_image=getResid("ig_sms_progress_image",Type.id);
	public static final int ig_sms_charge_message=getResid("ig_sms_charge_message",Type.id);
	
	/**
	 * The six numbered progress bar drawables are looked up one by one and are meant to be used in
	 * order 1 to 6.
	 */
	public static final int ig_sms_progress_bar_1=getResid("ig_sms_progress_bar_1",Type.drawable);
	public static final int ig_sms_progress_bar_2=getResid("ig_sms_progress_bar_2",Type.drawable);
	public static final int ig_sms_progress_bar_3=getResid("ig_sms_progress_bar_3",Type.drawable);
	public static final int ig_sms_progress_bar_4=getResid("ig_sms_progress_bar_4",Type.drawable);
	public static final int ig_sms_progress_bar_5=getResid("ig_sms_progress_bar_5",Type.drawable);
	public static final int ig_sms_progress_bar_6=getResid("ig_sms_progress_bar_6",Type.drawable);
	public static final int ig_sdk_sms_confirm=getResid("ig_sdk_sms_confirm",Type.string);
	public static final int ig_sdk_sms_processing=getResid("ig_sdk_sms_processing",Type.string);
	public static final int ig_sdk_sms_sending=getResid("ig_sdk_sms_sending",Type.string);
	public static final int ig_sdk_sms_waiting=getResid("ig_sdk_sms_waiting",Type.string);
	
	/**
	 * Resolves the same string name as SDK_FBAPPID, so both constants always hold the same id.
	 */
	public static final int _SDK_FBAPPID_ = getResid("_SDK_FBAPPID_",Type.string);
	public static final int _SDK_LOBBY_ID = getResid("_SDK_LOBBY_ID",Type.string);
	
	//PAYMENT SMS MAXIS
	public static final int ig_sms_maxis_progress_bar_1=getResid("ig_sms_maxis_progress_bar_1",Type.drawable);
	public static final int ig_sms_maxis_progress_bar_2=getResid("ig_sms_maxis_progress_bar_2",Type.drawable);
	public static final int ig_sms_maxis_progress_bar_3=getResid("ig_sms_maxis_progress_bar_3",Type.drawable);
	public static final int ig_sms_maxis_progress_bar_4=getResid("ig_sms_maxis_progress_bar_4",Type.drawable);
	public static final int ig_sms_maxis_progress_bar_5=getResid("ig_sms_maxis_progress_bar_5",Type.drawable);
	public static final int ig_sms_maxis_progress_bar_6=getResid("ig_sms_maxis_progress_bar_6",Type.drawable);
	public static final int ig_sdk_sms_maxis_confirm=getResid("ig_sdk_sms_maxis_confirm",Type.string);
	public static final int ig_sdk_sms_maxis_sending=getResid("ig_sdk_sms_maxis_sending",Type.string);
	public static final int ig_sdk_sms_maxis_waiting=getResid("ig_sdk_sms_maxis_waiting",Type.string);
	

	public static final int ig_ig_sdk_res_button_fanpage = getResid("ig_ig_sdk_res_button_fanpage", Type.drawable);
	public static final int ig_sdk_res_button_askgm_drawable = getResid("ig_sdk_res_button_askgm_drawable", Type.drawable);
	public static final int ig_sdk_res_button_emailus_drawable = getResid("ig_sdk_res_button_emailus_drawable", Type.drawable);
	
	
	
	
	/**
	 * The constant names are lower case because type.toString() returns the constant name, which
	 * getResid passes as the defType argument, so each must spell an Android resource type
	 * exactly; renaming one would make every lookup of that type return 0.
	 */
	public enum Type {string,id,drawable,layout,styleable,color,dimen,array,bool,style}
	
	/**
	 * Does nothing; all members are static, so an instance is never needed for a lookup.
	 */
	public Res(){
		
	}
	
	/**
	 * Returns def when the name resolves to 0, so a missing bool resource reads as the caller's
	 * default, for example getBoolean("x", true) gives true when no bool named x exists.
	 */
	public static boolean getBoolean(String name,boolean def){
		int resid=getResid(name,Type.bool);
		if(resid!=0){	
			return StaticHolder.getContext().getResources().getBoolean(resid);
		}else{
			return def;
		}		
	}

	/**
	 * Resolves the name first, then delegates to getString(int, String), so the 0 check lives in
	 * one place.
	 */
	public static String getString(String name,String def){
		int resid=getResid(name,Type.string);
		return getString(resid,def);	
	}
	
	/**
	 * Passes null as the default, so an id of 0 yields null rather than an exception.
	 */
	public static String getString(int resid){
		return getString(resid,null);
	}
	
	/**
	 * Only a resid of 0 selects def; any non-zero id is handed to Resources.getString, which
	 * throws Resources.NotFoundException if the id does not exist.
	 */
	public static String getString(int resid,String def){
		return resid!=0? StaticHolder.getContext().getResources().getString(resid):def;
	}
	
	
	/**
	 * Yields null when no string resource of that name exists.
	 */
	public static String getString(String name){
		return getString(name,null);
	}


	/**
	 * Builds the lookup from name, the enum constant's name as the resource type and the Context's
	 * package name; getIdentifier returns 0 when nothing matches.
	 */
	public static int getResid(String name, Type type){
		return StaticHolder.getContext().getResources().getIdentifier(name, type.toString(), StaticHolder.getContext().getPackageName());					
	}
	
	/**
	 * Has no default, so a 0 id from the lookup goes straight to getIntArray, which throws
	 * Resources.NotFoundException.
	 */
	public static int[] getStyleableIntArray(String name)
	{
		return StaticHolder.getContext().getResources().getIntArray(getResid(name, Type.styleable));
	}
	
	
	/**
	 * Returns def when the array name is unknown; otherwise returns the string array from
	 * Resources.
	 */
	public static String[] getStringArray(String name,String[] def){
		int resid=getResid(name,Type.array);
		return resid!=0?StaticHolder.getContext().getResources().getStringArray(resid):def;
	}


	/**
	 * Unlike the overload with a default, a missing name passes id 0 to getStringArray, which
	 * throws Resources.NotFoundException.
	 */
	public static String[] getStringArray(String name) {
		return StaticHolder.getContext().getResources().getStringArray(getResid(name, Type.array));
	}



}
