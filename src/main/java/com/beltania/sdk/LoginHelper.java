/*
 * Runs the SDK's login activity. handleLogin first compares the installed version code with the
 * server's cached version and may offer an update. It then collects the auth platforms from
 * IGAuthManager, and either connects one platform directly or builds the full login screen. The
 * screen's buttons call the Facebook, device, email and Google platforms, and every outcome comes
 * back through onConnected, which returns an IGLoginResult via setResult and finish or shows an
 * error toast. screen_depth records which form is showing so onBackPressed can step back;
 * releaseTimestamp blocks login clicks for 30 seconds after certain failures.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beltania.common.app.StaticHolder;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.Res;
import com.beltania.common.util.Util;
import com.beltania.sdk.auth.EmailPlatform;
import com.beltania.sdk.auth.IGAuthPlatform;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.model.IGLogin;
import com.beltania.sdk.model.IGLoginResult;
import com.beltania.sdk.widget.IGSplashView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the IGAuthManagerCallback for every platform it starts, so all connect, bind and
 * register attempts finish in onConnected.
 */
class LoginHelper implements IGAuthManagerCallback {

	/**
	 * The four login forms swapped in and out of one layout; they stay null unless prepareLoginUI
	 * ran, which onStart and onStop check before logging screen analytics.
	 */
	private View form_login = null;
	private View form_email = null;
	private View form_register = null;
	private View form_forgot = null;
	private View background_1 = null;
	private View background_2 = null;

	/**
	 * Chooses between connect and bind, and between register and registerBind, in the email
	 * handlers.
	 */
	private boolean bind = false;
	/**
	 * 0 is the main login form, 1 the email form, 2 register, 3 password recovery, 4 a splash
	 * chosen from several URLs. onBackPressed has no branch for 4, so back presses do nothing
	 * while it holds.
	 */
	private int screen_depth = 0;
	/**
	 * Records which toggle was opened last: false for the "other" button, true for contact-us.
	 * syncButtons reads it to decide which of the two to close.
	 */
	private boolean buttonSyncStatus = false;

	/**
	 * Its dismiss listener re-enables the buttons that showLoading disabled, so every dismiss
	 * undoes a show.
	 */
	private ProgressDialog loading = null;
	private IGHelperActivity context = null;

	private IGAuthPlatform facebook = null;
	private IGAuthPlatform google = null;
	private EmailPlatform email = null;
	private IGAuthPlatform device = null;
	private String ig_sdk_facebook_gmId = null;
	private String ig_sdk_contactus_email = null;
	private String passOnUserName = null;
	private String passOnPassword = null;
	Date date = new Date();
	private IGSplashView splash = null;

	/**
	 * Name of the last pressed control; onConnected reads it to tell a failed registration from a
	 * failed login when status -3021 arrives.
	 */
	private String lastClickButton = "";
	/**
	 * Epoch milliseconds until which login buttons refuse to act; 0 means no block has ever been
	 * set, and the handlers use that to decide whether to show the blocked message.
	 */
	private long releaseTimestamp = 0;
	/**
	 * Set by the update dialog's OK button so its dismiss listener can tell acceptance from
	 * cancellation.
	 */
	private boolean updateAccepted = false;

	/**
	 * Builds the indeterminate progress dialog once; showLoading reuses it for every request.
	 */
	public LoginHelper(IGHelperActivity activity) {
		context = activity;
		loading = new ProgressDialog(context);
		loading.setMessage(Res.getString(Res.ig_sdk_text_msg_loading));
		loading.setIndeterminate(true);
		loading.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface paramDialogInterface) {
				enableBtn();
			}
		});
	}

	/**
	 * Offers the device's Google accounts in a picker and connects the chosen one. The label array
	 * is one longer than the account list, so its last slot stays null and is ignored on click.
	 */
	private void showGoogleList(final IGAuthPlatform google) {
		List<String> acc = google.getAccountList();
		final CharSequence[] lable = new CharSequence[acc.size() + 1];
		for (int i = 0; i < acc.size(); i++) {
			lable[i] = acc.get(i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(lable, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// the trailing entry holds no account
				if (lable[which] == null) {
					return;
				}
				google.connect(lable[which].toString());
			}
		});
		builder.show();
	}

	/**
	 * Paired with onStop so the login screen is timed in analytics only while the full UI exists.
	 */
	void onStart() {
		if (form_login != null) {
			SDK.analytic_screenStart(context, "SDK_LOGIN_V1.1");
		}
	}

	void onStop() {

		if (form_login != null) {
			SDK.analytic_screenEnd(context, "SDK_LOGIN_V1.1");
		}
	}

	/**
	 * Steps back one form. At depth 0 it returns status -3008 with no platform or session and
	 * closes the activity; at depths 2 and 3 it returns to the email form, depth 1.
	 */
	void onBackPressed() {
		Console.d(screen_depth);
		if (screen_depth == 0) {
			IGLoginResult rtv = new IGLoginResult();
			rtv.platform = null;
			rtv.sessionid = null;
			rtv.status = -3008;
			rtv.newuser = null;

			Intent data = new Intent();
			data.putExtra("result", rtv);
			context.setResult(Activity.RESULT_OK, data);
			finish();
		} else if (screen_depth == 1) {
			// Leaving the email form also swaps the two background images.
			Util.switchView(background_1, background_2);
			Util.switchView(form_login, form_email);
			screen_depth = 0;
		} else if (screen_depth == 2) {
			Util.switchView(form_email, form_register);
			screen_depth = 1;
		} else if (screen_depth == 3) {
			Util.switchView(form_email, form_forgot);
			screen_depth = 1;
		}
	}

	/**
	 * Dismissing here keeps the progress dialog from outliving its activity window.
	 */
	void onDestroy() {
		if (loading != null) {
			loading.dismiss();
		}
	}

	private void returnError(int status, SDK.LOGIN_PLATFORM platform) {
		returnError(status, platform, null);
	}

	/**
	 * Sends the status back inside an IGLoginResult rather than through the result code, which is
	 * always RESULT_OK; newuser is never set here.
	 */
	private void returnError(int status, SDK.LOGIN_PLATFORM platform,
			String sessionid) {
		IGLoginResult rtv = new IGLoginResult();
		rtv.platform = platform;
		rtv.sessionid = sessionid;
		rtv.status = status;

		Intent data = new Intent();
		data.putExtra("result", rtv);
		context.setResult(Activity.RESULT_OK, data);
		finish();
	}
	

	/**
	 * Reads the IGLogin from the "params" extra and dispatches on its platform. The extras must
	 * hold it, or the cast and switch fail.
	 */
	void handleLogin(Intent intent) {
		try {
			int app_version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			int server_version = CacheVariable.getVersionNumber();
			Boolean fileExists = CacheVariable.getBoolean(
					CacheVariable.KEY_ALTERNATE_FALSE_FILE_EXISTS, false);
			// Example: installed versionCode 12 against a server version 13 shows the update
			// dialog. show() does not block, so the platform dispatch below still runs.
			if (app_version < server_version) {

				AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(context)
						.setTitle(Res.ig_sdk_text_update)
						.setMessage(Res.ig_sdk_text_update_message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Set before the dialog dismisses so the dismiss listener
										// skips the cancel analytic.
										updateAccepted = true;
										String url = CacheVariable.getString(
												CacheVariable.KEY_APK_URL, "");
										// A URL starting with "http", in any case, is downloaded
										// directly; anything else, including the empty default,
										// opens the store page for this package.
										if (url != null
												&& url.toLowerCase().startsWith(
														"http")) {
											StaticHolder.downloadAPK(url);
										} else {
											try {
												Intent update_intent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("market://details?id="
																+ context.getPackageName()));
												context.startActivity(update_intent);
												returnError(
														-3008,
														null, null);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
				AlertDialog updateDialog = updateDialogBuilder.create();
				updateDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Runs on every dismiss, after OK or otherwise; it only returns
								// -3008 if the activity is not already finishing.
								if (!updateAccepted)
									SDK.analytic_screenStart(context,
											"FORCE_UPDATE_USER_CANCEL");
								if (!context.isFinishing())
									returnError(-3008, null, null);
							}
						});
						updateDialog.show();

			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		IGAuthManager manager = context.sdk.getAuthManager(this);
		ArrayList<IGAuthPlatform> platforms = manager.getPlatformList();

		// A later platform of the same type overwrites an earlier one. The email platform is cast
		// to EmailPlatform because only that type offers register, bind and recover.
		for (IGAuthPlatform platform : platforms) {
			if (platform.getPlatform() == SDK.LOGIN_PLATFORM.fb) {
				facebook = platform;
			}
			if (platform.getPlatform() == SDK.LOGIN_PLATFORM.device) {
				device = platform;
			}
			if (platform.getPlatform() == SDK.LOGIN_PLATFORM.email) {
				email = (EmailPlatform) platform;
			}
			if (platform.getPlatform() == SDK.LOGIN_PLATFORM.google) {
				google = platform;
			}
		}

		IGLogin params = (IGLogin) intent.getExtras().get("params");
		// Each single-platform case returns -3020 when that platform is missing from the manager's
		// list; "all" builds the full screen instead.
		switch (params.platform) {
		case all:
			prepareLoginUI();
			break;
		case device:
			if (device != null) {
				device.connect();
			} else {
				returnError(-3020, params.platform);
			}
			break;
		case email:
			if (email != null) {
				email.connect(params.account, params.account_info);
			} else {
				returnError(-3020, params.platform);
			}
			break;
		case fb:
			if (facebook != null) {
				facebook.connect();
			} else {
				returnError(-3020, params.platform);
			}
			break;
		case google:
			if (google != null) {
				// With no account given: zero accounts calls connect() without one, exactly one
				// account connects it, and two or more open the picker.
				if (params.account == null) {

					if (google.getAccountList().size() == 0) {
						google.connect();
						break;
					}
					if (google.getAccountList().size() == 1) {
						google.connect(google.getAccountList().get(0));
						break;
					}
					showGoogleList(google);
				} else {
					google.connect(params.account);
				}
			} else {
				returnError(-3020, params.platform);
			}
			break;
		default:
			// Passes a null platform with status -3010. onConnected only dereferences the platform
			// in the lockout, -3021 and -3004 branches, and -3010 reaches none of them.
			onConnected(null, null, -3010, null);
			break;
		}
	}

	/**
	 * Gets every platform's outcome. Status 1 returns the session to the caller and finishes; any
	 * other status keeps the activity open and shows a message.
	 */
	@Override
	public void onConnected(IGAuthPlatform platform, String sessionid,
			int status, Boolean newuser) {

		// Dismissing here also fires the dismiss listener, which re-enables the buttons.
		if (loading != null) {
			loading.dismiss();
		}
		if (status == 1) {
			IGLoginResult rtv = new IGLoginResult();
			rtv.platform = platform.getPlatform();
			rtv.sessionid = sessionid;
			rtv.status = status;
			rtv.newuser = newuser;

			SDK.analytic_screenStart(context, "LOGIN_PLATFORM_" + rtv.platform
					+ "_STATUS_" + rtv.status);

			Intent data = new Intent();
			data.putExtra("result", rtv);
			context.setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			// These statuses start a 30-second block. Example: status -3005 at time 1,000,000 ms
			// sets releaseTimestamp to 1,030,000, and until then each login button shows the 3024
			// message instead of acting. The web image slider opens as well.
			if (status == -3024
					|| status == -3005
					|| status == -3004
					|| status == -3999
					|| status == -30241
					|| status == -30242
					|| status == -30243
					|| status == -30244
					|| status == -30245
					|| status == -30246) {
				SDK.analytic_screenStart(context, "LOGIN_PLATFORM_"
						+ platform.getPlatform() + "_STATUS_" + status);
				releaseTimestamp = System.currentTimeMillis() + 30000L;
				SDK.webImageSliderSDK(context);
			}
			// The first if is not part of this chain, so a locking status such as -3024 then falls
			// through to the connection check and showErrorMessage.
			if (status == -3021) {
				SDK.analytic_screenStart(context, "LOGIN_PLATFORM_"
						+ platform.getPlatform() + "_STATUS_" + status);

				// The same status gets a different message depending on whether the register
				// button sent the request.
				if (lastClickButton.equals("ig_sdk_registar_register")) {
					Toast.makeText(context,
							Res.getString(Res.ig_sdk_text_msg_err_3023),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context,
							Res.getString(Res.ig_sdk_text_msg_invalid_email_password),
							Toast.LENGTH_LONG).show();
				}
			} else if (status == -3004) {
				SDK.analytic_screenStart(context, "LOGIN_PLATFORM_"
						+ platform.getPlatform() + "_STATUS_" + status);

				if (!Util.hasConnection()) {
					Toast.makeText(context,
							Res.getString(Res.ig_sdk_text_msg_nointernet),
							Toast.LENGTH_LONG).show();
				} else {
					showErrorMessage(status);
				}

			} else if (status == -3011) {
				Toast.makeText(context,
						Res.getString(Res.ig_sdk_text_msg_err_3023),
						Toast.LENGTH_LONG).show();
			} else if (!Util.hasConnection()) {
				Toast.makeText(context,
						Res.getString(Res.ig_sdk_text_msg_nointernet),
						Toast.LENGTH_LONG).show();
			} else {
				showErrorMessage(status);
			}
		}
	}

	/**
	 * Looks up a string named after the absolute status. Example: -3024 becomes
	 * "ig_sdk_text_msg_err_3024". With no such resource (id 0), it formats the generic error-code
	 * text with the signed status instead.
	 */
	private void showErrorMessage(int status) {
		String resname = "ig_sdk_text_msg_err_" + Math.abs(status);
		Console.d("Error Message " + status);
		Console.d("Error Message " + resname);
		int resid = Res.getResid(resname, Res.Type.string);
		if (resid != 0) {
			Toast.makeText(context, resid, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					context,
					StaticHolder
							.getContext()
							.getResources()
							.getString(Res.ig_sdk_text_msg_error_code, status),
					Toast.LENGTH_LONG).show();
		}
	}

	private void finish() {
		context.finish();
	}

	/**
	 * Validates both fields before stopping, so each invalid field shows its own error at once.
	 */
	private void email_login() {
		boolean proceed = true;
		EditText email = (EditText) context
				.findViewById(Res.ig_sdk_input_email);
		EditText password = (EditText) context
				.findViewById(Res.ig_sdk_input_password);

		// validate
		if (!Patterns.EMAIL_ADDRESS.matcher(Util.getStringFromEditText(email)
				.trim()).matches()) {
			email.setError(Res.getString(Res.ig_sdk_text_msg_email_invalid));
			proceed = false;
		}
		// The length is measured after trimming. Example: "  abc12 " trims to "abc12", five
		// characters, and is rejected.
		if (Util.getStringFromEditText(password).trim().length() < 6) {
			password.setError(Res
					.getString(Res.ig_sdk_text_msg_password_length));
			proceed = false;
		}

		// Both validation and an expired block are required. The analytic event is only sent when
		// a request actually goes out.
		if (proceed && (System.currentTimeMillis() > releaseTimestamp)) {
			if (loading != null)
				showLoading();
			if (bind == false) {
				this.email.connect(Util.getStringFromEditText(email).trim(),
						Util.getStringFromEditText(password).trim());
			} else {
				this.email.bind(Util.getStringFromEditText(email).trim(),
						Util.getStringFromEditText(password).trim());
			}
			SDK.analytic_event((Activity) email.getContext(), "LOGIN", "CLICK",
					"EMAIL", 1l);
		} else {
			// With no connection the no-internet toast wins. The blocked message only shows when a
			// block was ever set and the fields were valid; otherwise only the field errors
			// remain.
			if (!Util.hasConnection()) {
				Toast.makeText(context,
						Res.getString(Res.ig_sdk_text_msg_nointernet),
						Toast.LENGTH_LONG).show();
			} else if (releaseTimestamp != 0 && proceed) {
				showErrorMessage(-3024);
				SDK.webImageSliderSDK(context);
			}

		}
	}

	/**
	 * Follows the same validate, block-check and send steps as email_login, using the register
	 * form's fields and a confirmation check.
	 */
	private void email_register() {
		boolean proceed = true;
		EditText email = (EditText) context
				.findViewById(Res.ig_sdk_input_register_email);
		EditText password = (EditText) context
				.findViewById(Res.ig_sdk_register_password);
		EditText password2 = (EditText) context
				.findViewById(Res.ig_sdk_register_password_2);

		// validate
		if (!Patterns.EMAIL_ADDRESS.matcher(Util.getStringFromEditText(email)
				.trim()).matches()) {
			email.setError(Res.getString(Res.ig_sdk_text_msg_email_invalid));
			proceed = false;
		}
		if (Util.getStringFromEditText(password).trim().length() < 6) {
			password.setError(Res
					.getString(Res.ig_sdk_text_msg_password_length));
			proceed = false;
		}
		// The match compares the raw text while the length check trims, so "abc123 " and "abc123"
		// count as different.
		if (!Util.getStringFromEditText(password).equals(
				Util.getStringFromEditText(password2))) {
			password2.setError(Res
					.getString(Res.ig_sdk_text_msg_password_not_match));

			proceed = false;
		}
		// Unlike email_login, no analytic event is sent here.
		if (proceed && (System.currentTimeMillis() > releaseTimestamp)) {

			if (loading != null)
				showLoading();
			if (bind == false) {
				this.email.register(Util.getStringFromEditText(email).trim(),
						Util.getStringFromEditText(password).trim());
			} else {
				this.email.registerBind(
						Util.getStringFromEditText(email).trim(),
						Util.getStringFromEditText(password).trim());
			}
		} else {
			if (!Util.hasConnection()) {
				Toast.makeText(context,
						Res.getString(Res.ig_sdk_text_msg_nointernet),
						Toast.LENGTH_LONG).show();
			} else if (releaseTimestamp != 0 && proceed) {
				showErrorMessage(-3024);
				SDK.webImageSliderSDK(context);
			}
		}

	}

	// send email to recover password
	private void email_recover() {
		boolean proceed = true;
		EditText email = (EditText) context
				.findViewById(Res.ig_sdk_recover_email);
		// validate
		if (!Patterns.EMAIL_ADDRESS.matcher(Util.getStringFromEditText(email)
				.trim()).matches()) {
			email.setError(Res.getString(Res.ig_sdk_text_msg_email_invalid));
			proceed = false;
		}

		// The success toast is shown right after recover is called, without checking any result,
		// and quotes the email as typed, untrimmed.
		if (proceed && (System.currentTimeMillis() > releaseTimestamp)) {
			if ((Util.hasConnection())) {
				this.email.recover(Util.getStringFromEditText(email).trim());
				Toast.makeText(context,
						StaticHolder
								.getContext()
								.getResources()
								.getString(
										Res.ig_sdk_text_msg_recovery_email_success,
										Util.getStringFromEditText(email)),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "No Connection", Toast.LENGTH_LONG)
						.show();
			}

		} else {
			if (!Util.hasConnection()) {
				Toast.makeText(context,
						Res.getString(Res.ig_sdk_text_msg_nointernet),
						Toast.LENGTH_LONG).show();
			} else if (releaseTimestamp != 0 && proceed) {
				showErrorMessage(-3024);
				SDK.webImageSliderSDK(context);
			}
		}

	}

	/**
	 * Builds the full login screen: it sets the theme before the content view, caches the form
	 * views, and wires every button. The splash check runs last.
	 */
	private void prepareLoginUI() {
		context.setTheme(Res.IGHelperActivityLogin);

		Date date2 = new Date();

		// mainpage
		context.setContentView(Res.ig_login_layout);
		form_login = context.findViewById(Res.ig_sdk_login_form);
		form_email = context.findViewById(Res.ig_sdk_email_form);
		form_register = context.findViewById(Res.ig_sdk_email_register_form);
		form_forgot = context.findViewById(Res.ig_sdk_recover_form);

		background_1 = context.findViewById(Res.ig_sdk_background_image);
		background_2 = context.findViewById(Res.ig_sdk_background_image_2);

		Console.d("Check guest account : has="
				+ CacheVariable.getHasGuestAccount() + ", tie="
				+ CacheVariable.getHasTie());
		// A guest who has not tied an account sees the Facebook tie button, and the email tie
		// button is hidden.
		if (CacheVariable.getHasGuestAccount() && !CacheVariable.getHasTie()) {
			context.findViewById(Res.ig_sdk_button_facebook_tie)
					.setVisibility(View.VISIBLE);
			context.findViewById(Res.ig_sdk_button_email_tie)
					.setVisibility(View.INVISIBLE);
		}

		visibleScreens();

		context.findViewById(Res.ig_sdk_button_other)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lastClickButton = "ig_sdk_button_other";
						Button b = (Button) view;

						// Toggles between the Facebook form and the "other" form. Opening it
						// records false in buttonSyncStatus so syncButtons closes contact-us if
						// that is also open.
						if (view.isSelected()) {
							Util.switchView(
									context.findViewById(Res.ig_sdk_login_form_other),
									context.findViewById(Res.ig_sdk_login_form_facebook));
							view.setPressed(false);
							view.setSelected(false);
							b.setText(Res.ig_sdk_text_button_other);

						} else {
							buttonSyncStatus = false;
							Util.switchView(
									context.findViewById(Res.ig_sdk_login_form_facebook),
									context.findViewById(Res.ig_sdk_login_form_other));
							view.setPressed(true);
							view.setSelected(true);
							b.setText(Res.ig_sdk_text_button_other_selected);
							syncButtons();
						}
					}
				});

		context.findViewById(Res.ig_sdk_button_contact_us)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Button button = (Button) view;
						lastClickButton = "ig_sdk_button_contact_us";

						// The mirror of the "other" toggle; opening it records true so syncButtons
						// closes the "other" form instead.
						if (view.isSelected()) {
							Util.switchView(
									context.findViewById(Res.ig_sdk_login_form_other),
									context.findViewById(Res.ig_sdk_form_contact_us));
							view.setPressed(false);
							view.setSelected(false);
							button.setText(Res.ig_sdk_button_contact_alt);

						} else {
							buttonSyncStatus = true;
							Util.switchView(
									context.findViewById(Res.ig_sdk_form_contact_us),
									context.findViewById(Res.ig_sdk_login_form_other));
							view.setPressed(true);
							view.setSelected(true);
							button.setText(Res.ig_sdk_text_button_other_selected);
							syncButtons();
						}
					}
				});

		context.findViewById(Res.ig_sdk_button_contact_email)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						// Uses the address cached by visibleScreens; the button is hidden when
						// there is none.
						SDK.sendEmail(context, ig_sdk_contactus_email);
					}
				});

		context.findViewById(Res.ig_sdk_button_messenger).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						SDK.messenger(context, ig_sdk_facebook_gmId);
					}
				});

		// Prefills the login email with the last used one, skipping null and empty values.
		if (CacheVariable.getLastUseEmail() != null
				&& !"".equals(CacheVariable.getLastUseEmail())) {
			EditText email = (EditText) context
					.findViewById(Res.ig_sdk_input_email);
			email.setText(CacheVariable.getLastUseEmail());
		}

		// recover password function click
		context.findViewById(Res.ig_sdk_recover_recover)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lastClickButton = "ig_sdk_recover_recover";
						email_recover();
					}
				});

		// register function click
		context.findViewById(Res.ig_sdk_registar_register)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lastClickButton = "ig_sdk_registar_register";
						email_register();
					}
				});

		// email form function click
		context.findViewById(Res.ig_sdk_button_email_login)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lastClickButton = "ig_sdk_button_email_login";
						email_login();
					}
				});

		// Opens the register form at depth 2 and copies whatever was typed on the login form, so
		// the user need not retype it.
		context.findViewById(Res.ig_sdk_button_email_register)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lastClickButton = "ig_sdk_button_email_register";

						Util.switchView(form_register, form_email);
						screen_depth = 2;

						EditText prevEmail = (EditText) context
								.findViewById(Res.ig_sdk_input_email);
						EditText prevPass = (EditText) context
								.findViewById(Res.ig_sdk_input_password);

						String passedEmail = prevEmail.getText().toString();
						String passedPassword = prevPass.getText().toString();
						Console.d("The passed email is " + passedEmail);

						EditText email = (EditText) context
								.findViewById(Res.ig_sdk_input_register_email);
						EditText password = (EditText) context
								.findViewById(Res.ig_sdk_register_password);

						email.setText(passedEmail);
						password.setText(passedPassword);
					}
				});

		// forget email
		context.findViewById(Res.ig_sdk_button_email_forgot)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lastClickButton = "ig_sdk_button_email_forgot";

						Util.switchView(form_forgot, form_email);
						screen_depth = 3;
					}
				});

		// email click
		context.findViewById(Res.ig_sdk_button_email)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lastClickButton = "ig_sdk_button_email";
						Util.switchView(form_email, form_login);
						screen_depth = 1;
					}
				});

		context.findViewById(Res.ig_sdk_button_facebook)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// lastClickButton is only updated when the click acts. This path shows no
						// loading dialog, unlike the tie and play-now buttons.
						if (System.currentTimeMillis() > releaseTimestamp) {
							lastClickButton = "ig_sdk_button_facebook";
							facebook.connect();
							SDK.analytic_event((Activity) view.getContext(),
									"LOGIN", "CLICK", "FACEBOOK", 1l);
						} else {
							if (!Util.hasConnection()) {
								Toast.makeText(
										context,
										Res.getString(Res.ig_sdk_text_msg_nointernet),
										Toast.LENGTH_LONG).show();
							} else {
								showErrorMessage(-3024);
								SDK.webImageSliderSDK(context);
							}
						}
					}
				});

		context.findViewById(Res.ig_sdk_button_facebook_tie)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Binds the current guest session to Facebook and disables the buttons
						// until the result comes back.
						if (System.currentTimeMillis() > releaseTimestamp) {
							lastClickButton = "ig_sdk_button_facebook_tie";
							if (loading != null)
								showLoading();
							facebook.bind();
							SDK.analytic_event((Activity) view.getContext(),
									"LOGIN", "CLICK", "FACEBOOK_TIE", 1l);
						} else {
							if (!Util.hasConnection()) {
								Toast.makeText(
										context,
										Res.getString(Res.ig_sdk_text_msg_nointernet),
										Toast.LENGTH_LONG).show();
							} else {
								SDK.webImageSliderSDK(context);
								showErrorMessage(-3024);
							}

						}
					}
				});

		context.findViewById(Res.ig_sdk_button_playnow)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (System.currentTimeMillis() > releaseTimestamp) {
							lastClickButton = "ig_sdk_button_playnow";

							if (loading != null)
								showLoading();
							// Marks that a guest account exists before connecting, which is what
							// later makes prepareLoginUI offer the Facebook tie button.
							CacheVariable.setHasGuestAccount();
							device.connect();
							SDK.analytic_event((Activity) view.getContext(),
									"LOGIN", "CLICK", "PLAYNOW", 1l);

							Bundle params = new Bundle();
							params.putString("login_platform", "Guest");
							params.putString("Count", "1");
						} else {
							if (!Util.hasConnection()) {
								Toast.makeText(
										context,
										Res.getString(Res.ig_sdk_text_msg_nointernet),
										Toast.LENGTH_LONG).show();
							} else {
								SDK.webImageSliderSDK(context);
								showErrorMessage(-3024);
								Console.d("Key mantain ad is"
										+ CacheVariable
												.getBoolean(
														CacheVariable.KEY_MAINTENANCE_AD,
														false)
										+ "and url is "
										+ CacheVariable
												.getString(
														CacheVariable.KEY_MAINTENANCE_AD_INFO,
														null));

							}

						}
					}
				});

		// Setup Website button behavior
		setupFanpageButton();

		// Setup Help button behavior
		setupHelpButton();

		// Setup splash screen
		showSplashScreen();
	}

	/**
	 * An empty cached URL hides the button with INVISIBLE, which keeps its space in the layout.
	 */
	private void setupFanpageButton() {
		String url = CacheVariable.getString(CacheVariable.KEY_WEBSITE_URL, "");
		if (url.equals("")) {
			context.findViewById(Res.ig_sdk_button_website)
					.setVisibility(View.INVISIBLE);
		} else {
			context.findViewById(Res.ig_sdk_button_website).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								SDK.analytic_event((Activity) view.getContext(),
										"LOGIN", "CLICK", "WEBSITE_BUTTON", 1l);
								lastClickButton = "ig_sdk_button_website";
								// The URL is read again at click time with a fallback. NEW_TASK
								// lets the start succeed from a context that is not an Activity,
								// and a failure to launch is caught and only printed.
								Intent intent = new Intent(
										"android.intent.action.VIEW");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(Uri
										.parse(CacheVariable
												.getString(
														CacheVariable.KEY_WEBSITE_URL,
														"http://www.gamesite.example")));
								StaticHolder.getContext().startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Works like setupFanpageButton, using the help URL key and the help button.
	 */
	private void setupHelpButton() {
		String url = CacheVariable.getString(CacheVariable.KEY_HELP_URL, "");
		if (url.equals("")) {
			context.findViewById(Res.ig_sdk_button_help)
					.setVisibility(View.INVISIBLE);
		} else {
			context.findViewById(Res.ig_sdk_button_help).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								SDK.analytic_event((Activity) view.getContext(),
										"LOGIN", "CLICK", "HELP_BUTTON", 1l);
								lastClickButton = "ig_sdk_button_help";
								Intent intent = new Intent(
										"android.intent.action.VIEW");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(Uri
										.parse(CacheVariable.getString(
												CacheVariable.KEY_HELP_URL,
												"http://www.gamesite.example")));
								StaticHolder.getContext().startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Shows a splash only when the cached JSON list is non-empty and the login count is above 2
	 * and a multiple of the splash number. Example: count 6 with number 3 shows one; count 7 does
	 * not. Only the multi-URL path sets screen_depth to 4.
	 */
	private void showSplashScreen() {
		String urls = CacheVariable.getSplashUrlList();
		if (urls != null && urls.length() > 0) {
			try {
				JSONArray ary_urls = new JSONArray(urls);
				if (ary_urls.length() > 0) {
					int login_count = CacheVariable.getLoginCount();
					int splash_number = CacheVariable.getSplashNumber();

					if (login_count > 2 && login_count % splash_number == 0) {
						splash = new IGSplashView(context, "splash_screen");
						if (ary_urls.length() == 1) {
							splash.show(ary_urls.getString(0), "splash_screen");
						} else {
							Random randomizer = new Random();
							screen_depth = 4;
							splash.show(
									ary_urls.getString(randomizer
											.nextInt(ary_urls.length())),
									"splash_screen");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Runs whether or not a splash was shown or the JSON parsed.
		CacheVariable.setLoginCount();
	}
	
	/**
	 * The null check matters because onConnected dismisses the dialog even on direct platform
	 * logins, where no login layout exists and these lookups return null.
	 */
	private void enableBtn() {
		final int btn_ids[] = { Res.ig_sdk_button_playnow,
				Res.ig_sdk_button_facebook, Res.ig_sdk_button_email,
				Res.ig_sdk_button_other, Res.ig_sdk_button_help,
				Res.ig_sdk_button_website, Res.ig_sdk_button_email_forgot,
				Res.ig_sdk_button_email_login, Res.ig_sdk_recover_recover,
				Res.ig_sdk_button_contact_us, Res.ig_sdk_button_contact_email,
				Res.ig_sdk_button_messenger };
		for (int id : btn_ids) {
			View v = context.findViewById(id);
			if (v != null) {
				v.setEnabled(true);
			}
		}
	}
	
	/**
	 * Disables the same buttons that enableBtn re-enables, so a second request cannot start while
	 * one is pending.
	 */
	private void showLoading() {
		loading.show();
		final int btn_ids[] = { Res.ig_sdk_button_playnow,
				Res.ig_sdk_button_facebook, Res.ig_sdk_button_email,
				Res.ig_sdk_button_other, Res.ig_sdk_button_help,
				Res.ig_sdk_button_website, Res.ig_sdk_button_email_forgot,
				Res.ig_sdk_button_email_login, Res.ig_sdk_recover_recover,
				Res.ig_sdk_button_contact_us, Res.ig_sdk_button_contact_email,
				Res.ig_sdk_button_messenger };
		for (int id : btn_ids) {
			View v = context.findViewById(id);
			if (v != null) {
				v.setEnabled(false);
			}
		}
	}

	/**
	 * When both toggles end up selected, closes the one not opened last. Example: opening "other"
	 * while contact-us is open sets the flag false, so contact-us is deselected and its label
	 * reset.
	 */
	private void syncButtons() {
		View otherView = context.findViewById(Res.ig_sdk_button_other);
		View contactUsView = context
				.findViewById(Res.ig_sdk_button_contact_us);
		Button otherButton = (Button) otherView;
		Button contactUsButton = (Button) contactUsView;

		if (otherView.isSelected() && contactUsView.isSelected()
				&& !buttonSyncStatus) {

			contactUsView.setPressed(false);
			contactUsView.setSelected(false);
			Util.switchView(
					context.findViewById(Res.ig_sdk_login_form_facebook),
					context.findViewById(Res.ig_sdk_form_contact_us));
			contactUsButton.setText(Res.ig_sdk_button_contact_alt);

		} else if (otherView.isSelected() && contactUsView.isSelected()
				&& buttonSyncStatus) {

			otherView.setPressed(false);
			otherView.setSelected(false);
			Util.switchView(
					context.findViewById(Res.ig_sdk_form_contact_us),
					context.findViewById(Res.ig_sdk_login_form_facebook));
			otherButton.setText(Res.ig_sdk_text_button_other);
		}
	}

	/**
	 * Caches the messenger id and contact email only when they are non-empty. It hides whichever
	 * contact option is missing and gives the remaining one a centred weight-1 layout.
	 */
	public void visibleScreens() {
		final ImageView contactEmailButton = (ImageView) context
				.findViewById(Res.ig_sdk_button_contact_email);
		final ImageView messengerButton = (ImageView) context
				.findViewById(Res.ig_sdk_button_messenger);
		final View contactUsButton = context
				.findViewById(Res.ig_sdk_button_contact_us);

		if (CacheVariable.getFacebookGmId() != null
				&& !"".equals(CacheVariable.getFacebookGmId())) {
			ig_sdk_facebook_gmId = CacheVariable.getFacebookGmId();
		}
		if (CacheVariable.getContactusEmail() != null
				&& !"".equals(CacheVariable.getContactusEmail())) {
			ig_sdk_contactus_email = CacheVariable.getContactusEmail();
		}

		if (ig_sdk_contactus_email == null || ig_sdk_contactus_email.equals("")) {
			contactEmailButton.setVisibility(View.GONE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			layoutParams.gravity = Gravity.CENTER;
			messengerButton.setLayoutParams(layoutParams);
		}
		if (ig_sdk_facebook_gmId == null || ig_sdk_facebook_gmId.equals("")) {
			messengerButton.setVisibility(View.GONE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			layoutParams.gravity = Gravity.CENTER;
			contactEmailButton.setLayoutParams(layoutParams);
		}

		// With neither option available, the contact-us toggle itself is hidden.
		if ((ig_sdk_facebook_gmId == null || ig_sdk_facebook_gmId.equals(""))
				&& (ig_sdk_contactus_email == null || ig_sdk_contactus_email
						.equals(""))) {
			contactUsButton.setVisibility(View.GONE);
		}

	}
}
