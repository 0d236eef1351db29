/*
 * Shows the login layout reduced to an in-game contact screen: the menu, play-now and Facebook
 * buttons are hidden, and the cancel bar and contact form are shown. Cancel returns RESULT_OK with
 * a true "result" extra. The fan page button is always wired, while the messenger and email
 * buttons get handlers only when the cached GM ID or contact email is non-empty.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.Res;

public class InGameContactUs extends Activity {

    /**
     * Copied from CacheVariable when non-empty, and read later by the messenger and email click
     * handlers.
     */
    private String ig_sdk_facebook_gmId_inGame = null;
    private String ig_sdk_contactus_email_inGame = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be removed before setContentView, since Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(Res.ig_login_layout);
        findViewById(Res.ig_sdk_options_menu).setVisibility(View.GONE);
        findViewById(Res.ig_sdk_button_playnow).setVisibility(View.GONE);
        findViewById(Res.ig_sdk_button_facebook).setVisibility(View.GONE);
        findViewById(Res.ig_sdk_button_cancel_layout).setVisibility(View.VISIBLE);
        findViewById(Res.ig_sdk_form_contact_us_ingame).setVisibility(View.VISIBLE);

        findViewById(Res.ig_sdk_button_cancel_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("result", true);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(Res.ig_sdk_button_fanPage_ingame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDK.toFanPage(InGameContactUs.this);
            }
        });
        // With no GM ID cached, the messenger button gets no click handler here.
        if (CacheVariable.getFacebookGmId() != null && !"".equals(CacheVariable.getFacebookGmId())) {
            this.ig_sdk_facebook_gmId_inGame = CacheVariable.getFacebookGmId();
            Console.d("Your facebook GM Id is " + CacheVariable.getFacebookGmId());
            findViewById(Res.ig_sdk_button_messenger_ingame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SDK.messenger(InGameContactUs.this, ig_sdk_facebook_gmId_inGame);
                }
            });
        }
        // The same rule applies to the email button and the cached contact email.
        if (CacheVariable.getContactusEmail() != null && !"".equals(CacheVariable.getContactusEmail())) {
            this.ig_sdk_contactus_email_inGame = CacheVariable.getContactusEmail();
            Console.d("Your Contact us Email id is " + CacheVariable.getContactusEmail());
            findViewById(Res.ig_sdk_button_contact_email_ingame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SDK.sendEmail(InGameContactUs.this, ig_sdk_contactus_email_inGame);
                }
            });
        }
    }
}
