/*
 * Drives the SDK's login flow end to end under Robolectric. Start.launch brings up the game, and
 * Start.step presses a named button or runs a named call. Each test then checks the views of the
 * front activity, the result IGHelperActivity returns, the messages Start.unity collects and the
 * requests the local SDK server recorded. Both servers are stopped after every test. The helpers
 * at the bottom look up views on whatever activity is in front when they are called, so they
 * follow each screen change.
 */
package com.beltania.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Res;
import com.beltania.sdk.model.IGLoginResult;
import com.beltania.sdk.widget.IGSplashView;
import com.facebook.internal.CallbackManagerImpl;
import com.ixnevio.gamecenter.Start;
import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * last() compares the newest message with these exactly, so in these flows nothing follows the
     * bar.
     */
    private static final String SUCCESS = "GameCenter.OnMessage: login_success|";
    private static final String FAILED = "GameCenter.OnMessage: login_failed|";

    @After
    public void stopServers() {
        GameServer.stop();
        SdkServer.stop();
    }

    @Test
    public void launchFetchesConfigThatLoginScreenAndFanPageUse() throws Exception {
        Start.launch();
        // The server records calls as path?query with no leading slash, and the config fetch is
        // the first of them.
        assertTrue(SdkServer.calls().get(0).startsWith("config?game=sggo&device=android"));
        Start.step("login");
        Activity helper = Start.front();
        assertEquals(View.VISIBLE, view(Res.ig_sdk_button_contact_us).getVisibility());
        assertEquals(View.VISIBLE, view(Res.ig_sdk_button_messenger).getVisibility());
        view(Res.ig_sdk_button_contact_email).performClick();
        // The email button starts a chooser; the mail intent sits in its EXTRA_INTENT, and the
        // address is the scheme-specific part of that intent's data.
        Intent mail = shadowOf(helper).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@gamesite.example", mail.getData().getSchemeSpecificPart());
        view(Res.ig_sdk_button_website).performClick();
        assertEquals("http://www.gamesite.example/",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        SDK.toFanPage(helper);
        assertEquals("http://www.gamesite.example/", shadowOf(helper).getNextStartedActivity().getDataString());

        // without a contact email or GM id the next start hides contact-us
        SdkServer.setConfig("contactus_email", "");
        SdkServer.setConfig("facebook_gm_id", "");
        helper.finish();
        // Calling onCreate again makes the application read the changed config as a fresh start
        // would; settle waits until that is done.
        RuntimeEnvironment.getApplication().onCreate();
        Start.settle();
        Start.step("login");
        assertEquals(View.GONE, view(Res.ig_sdk_button_contact_us).getVisibility());
    }

    @Test
    public void guestLogsInAndIsKnownOnTheSameDevice() throws Exception {
        Start.launch();
        // Two play-now logins on one device: the first creates the guest (true), the second finds
        // it (false).
        Boolean[] newuser = new Boolean[2];
        for (int i = 0; i < 2; i++) {
            Start.step("login");
            Activity helper = Start.front();
            Start.step("ig_sdk_button_playnow");
            assertEquals(SUCCESS, last());
            newuser[i] = result(helper).newuser;
            // The SDK must keep the session id of the last login, the same one the helper
            // returned.
            assertEquals(result(helper).sessionid, SDK.getSessionID());
        }
        assertArrayEquals(new Boolean[] {true, false}, newuser);
    }

    @Test
    public void emailLoginChecksFieldsBeforeSendingAndRejectsWrongPassword() throws Exception {
        Start.launch();
        Start.step("login");
        view(Res.ig_sdk_button_email).performClick();
        // Both fields are invalid, the email having no at sign and the password carrying spaces,
        // so this click only sets field errors.
        type(Res.ig_sdk_input_email, "ann.example.com");
        type(Res.ig_sdk_input_password, " 12345 ");
        view(Res.ig_sdk_button_email_login).performClick();
        assertNotNull(((EditText) view(Res.ig_sdk_input_email)).getError());
        assertNotNull(((EditText) view(Res.ig_sdk_input_password)).getError());
        type(Res.ig_sdk_input_email, "ann@example.com");
        type(Res.ig_sdk_input_password, "secret1");
        Start.step("ig_sdk_button_email_login");
        // posts counts only calls on the login path, so the earlier invalid click sent nothing.
        assertEquals(1, posts("login"));
        // The server refuses this password for the email, and the toast shows the invalid email or
        // password text.
        assertEquals(Res.getString(Res.ig_sdk_text_msg_invalid_email_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerRefusesDifferingPasswordsAndTakenEmailAndLogsInANewOne() throws Exception {
        Start.launch();
        // The same email is registered twice: the first round registers and logs in, the second is
        // refused because the email is taken.
        for (int i = 0; i < 2; i++) {
            Start.step("login");
            view(Res.ig_sdk_button_email).performClick();
            type(Res.ig_sdk_input_email, "ann@example.com");
            type(Res.ig_sdk_input_password, "secret1");
            view(Res.ig_sdk_button_email_register).performClick();
            type(Res.ig_sdk_register_password_2, "secret2");
            view(Res.ig_sdk_registar_register).performClick();
            assertNotNull(((EditText) view(Res.ig_sdk_register_password_2)).getError());
            // The mismatched confirmation is caught on the device, so the register count still
            // equals the number of finished rounds (0, then 1).
            assertEquals(i, posts("register"));
            type(Res.ig_sdk_register_password_2, "secret1");
            Start.step("ig_sdk_registar_register");
        }
        // After the second round the server's taken-email error is the latest toast.
        assertEquals(Res.getString(Res.ig_sdk_text_msg_err_3023), ShadowToast.getTextOfLatestToast());

        // a login after the refused register goes to the login url and succeeds
        Start.step("back");
        // Back returns to the email login form with the email still in place, so only the password
        // is typed again.
        type(Res.ig_sdk_input_password, "secret1");
        Start.step("ig_sdk_button_email_login");
        assertEquals(2, posts("register"));
        assertEquals(1, posts("login"));
        // Two successes in all: the first register round and this login.
        assertEquals(2, Start.unity().stream().filter(SUCCESS::equals).count());
    }

    @Test
    public void recoverSendsTheEmailToTheServer() throws Exception {
        Start.launch();
        Start.step("login");
        view(Res.ig_sdk_button_email).performClick();
        view(Res.ig_sdk_button_email_forgot).performClick();
        type(Res.ig_sdk_recover_email, "ann@");
        view(Res.ig_sdk_recover_recover).performClick();
        assertNotNull(((EditText) view(Res.ig_sdk_recover_email)).getError());
        type(Res.ig_sdk_recover_email, "ann@example.com");
        Start.step("ig_sdk_recover_recover");
        assertTrue(SdkServer.calls().contains("recover?game=sggo&email=ann@example.com"));
        assertEquals("A recovery email was sent to ann@example.com.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookTiesTheGuestThenLogsInThroughItsScreen() throws Exception {
        Start.launch();
        Start.step("login");
        // The tie button stays hidden until a guest session exists.
        assertEquals(View.GONE, view(Res.ig_sdk_button_facebook_tie).getVisibility());
        Start.step("ig_sdk_button_playnow");
        // The first pass ties the guest through the tie button and the second logs in with the
        // plain Facebook button; only the first sees the tie button.
        String[] buttons = {"ig_sdk_button_facebook_tie", "ig_sdk_button_facebook"};
        for (String button : buttons) {
            Start.step("login");
            assertEquals(button.endsWith("tie") ? View.VISIBLE : View.GONE,
                    view(Res.ig_sdk_button_facebook_tie).getVisibility());
            Activity helper = Start.front();
            Start.step(button);
            assertEquals(SUCCESS, last());
            assertEquals(SDK.LOGIN_PLATFORM.fb, result(helper).platform);
            assertFalse(result(helper).newuser);
        }
        List<String> calls = SdkServer.calls();
        // The call two from the end must be a Facebook login that carries a token and bind=true.
        assertTrue(calls.get(calls.size() - 2).matches("login\\?game=sggo&platform=fb&info=fbtoken-.*&bind=true&recipientid="));
    }

    @Test
    public void googleLogsInThroughItsScreen() throws Exception {
        Start.launch();
        // The google platform starts the helper with request code 6254 for the game.
        Start.step("SDK.startActivityForLogin(x,6254,google)");
        assertEquals(SUCCESS, last());
        // Exactly one login request carries a Google token.
        assertEquals(1, SdkServer.calls().stream().filter(c -> c.contains("platform=google&info=gidtoken-")).count());
    }

    @Test
    public void cancelledOrFailedGoogleAndFacebookSignInShowsTheFailure() throws Exception {
        Activity game = Start.launch();
        // Request code under which the Facebook login answer reaches the helper.
        int fb = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        // Each row gives platform, answering request code, result code and data: a cancelled
        // Google sign-in, a cancelled Facebook one, and a Facebook one that returns OK with an
        // error extra. All three must end in the same -3008 toast.
        Object[][] answers = {{SDK.LOGIN_PLATFORM.google, 5467, Activity.RESULT_CANCELED, null},
                {SDK.LOGIN_PLATFORM.fb, fb, Activity.RESULT_CANCELED, null},
                {SDK.LOGIN_PLATFORM.fb, fb, Activity.RESULT_OK, new Intent().putExtra("error", "denied")}};
        for (Object[] answer : answers) {
            // Reset, so the toast read below is the one this row produced.
            ShadowToast.reset();
            SDK.startActivityForLogin(game, 6254, (SDK.LOGIN_PLATFORM) answer[0]);
            // Robolectric only records the started intent, so the helper is built from it and set
            // up by hand.
            Activity helper = Robolectric.buildActivity(IGHelperActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            shadowOf(helper).callOnActivityResult((Integer) answer[1], (Integer) answer[2], (Intent) answer[3]);
            assertEquals(RuntimeEnvironment.getApplication().getString(Res.ig_sdk_text_msg_error_code, -3008),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backOnFirstScreenOrUnknownSessionFailsTheLogin() throws Exception {
        Activity game = Start.launch();
        Start.step("login");
        Activity helper = Start.front();
        view(Res.ig_sdk_button_email).performClick();
        Start.step("back");
        // The first back leaves the email form for the first login screen; the second back on that
        // screen fails the login with -3008.
        assertEquals(View.VISIBLE, view(Res.ig_sdk_login_form).getVisibility());
        Start.step("back");
        assertEquals(-3008, result(helper).status);
        assertEquals(FAILED, last());

        // A made-up OK result whose session the server does not know also ends in login_failed,
        // which makes two in all.
        IGLoginResult made = new IGLoginResult();
        made.status = 1;
        made.sessionid = "nosuchsession";
        shadowOf(game).callOnActivityResult(6254, Activity.RESULT_OK, new Intent().putExtra("result", made));
        Start.settle();
        assertEquals(2, Start.unity().stream().filter(FAILED::equals).count());
    }

    @Test
    public void newerServerVersionShowsTheUpdateDialog() throws Exception {
        // A config version above the app's makes login show the update dialog; onCreate makes the
        // application take the new config.
        SdkServer.setConfig("version_number", 2);
        RuntimeEnvironment.getApplication().onCreate();
        Start.launch();
        Start.step("login");
        assertEquals(Res.getString(Res.ig_sdk_text_update), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // button1 is the dialog's positive button, and pressing it fails the login.
        Start.step("button1");
        assertEquals(FAILED, last());
    }

    @Test
    public void splashShowsOnCountedLogins() throws Exception {
        SdkServer.setConfig("splash_urls", List.of("http://127.0.0.1:18081/splash"));
        RuntimeEnvironment.getApplication().onCreate();
        Start.launch();
        // setLoginCount runs twice first; of the three logins that follow, only the second shows
        // the splash, as the final assertion records.
        CacheVariable.setLoginCount();
        CacheVariable.setLoginCount();
        boolean[] shown = new boolean[3];
        for (int i = 0; i < shown.length; i++) {
            Start.step("login");
            Dialog dialog = ShadowDialog.getLatestDialog();
            shown[i] = dialog instanceof IGSplashView && dialog.isShowing();
            if (shown[i]) {
                // a link no installed app opens leaves the splash up
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
                // The splash WebView sits two levels below the dialog's content view.
                WebView page = (WebView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
                // checkActivities(true) makes Robolectric throw when no activity handles an
                // intent, so true here means the client dealt with the link itself and the splash
                // stays open.
                assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nosuchapp://open"));
                dialog.dismiss();
            }
            // Back closes the login screen, so the next round starts a new login.
            Start.step("back");
        }
        assertArrayEquals(new boolean[] {false, true, false}, shown);
    }

    /**
     * Reads Start.front() on every call, so a view is never taken from a screen that has already
     * left the front.
     */
    private static View view(int id) {
        return Start.front().findViewById(id);
    }

    private static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Newest message; an empty list throws.
     */
    private static String last() {
        List<String> messages = Start.unity();
        return messages.get(messages.size() - 1);
    }

    private static IGLoginResult result(Activity helper) {
        // Needs the helper to have set its result intent, which holds the serialized
        // IGLoginResult.
        return (IGLoginResult) shadowOf(helper).getResultIntent().getSerializableExtra("result");
    }

    private static long posts(String path) {
        // Matches the path followed by ?, so "login?game=..." counts while a longer path that only
        // begins with login does not.
        return SdkServer.calls().stream().filter(c -> c.startsWith(path + "?")).count();
    }
}
