/*
 * Exposes the game's platform operations (login, server list, dynamic updates, purchases, sharing,
 * progress reporting and notices) as public methods, most of which forward to an inherited method
 * of the same purpose. Every wrapper that checks isDebugMode() calls its target directly in debug
 * mode. Otherwise it posts the target through runOnUiThread on UnityPlayer.currentActivity, so the
 * target runs on that activity's UI thread. In debug mode, onCreate also inflates a test layout
 * whose buttons call these wrappers or the inherited methods with fixed arguments. The login and
 * purchase wrappers store their argument in the inherited helpStr1 before dispatching.
 */
package com.ixnevio.gamecenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

public class GameCenterActivity extends BaseMainActivity {
    /**
     * These button fields are assigned only inside the debug branch of onCreate and stay null
     * otherwise, so code outside that branch must not dereference them.
     */
    private Button accountCenterBtn;
    private Button dynamicupdateZip;
    private Button updatedownZip;

    private Button dynamicupdate;
    private Button updatedown;
    private Button serverBtn;
    private Button loginBtn;
    private Button quickLoginBtn;
    private Button paymentBtn;
    private Button maintainNoticeButton;

    private Button enterGameBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside debug mode nothing else happens here: no content view is set and no button is
        // looked up.
        if (isDebugMode()) {
            // The layout and every view ID are resolved from resource names at runtime, so
            // renaming a resource means updating the matching string here. setContentView must run
            // before each findViewById below, or the lookups return null and setOnClickListener
            // throws a NullPointerException.
            setContentView(ResourceUtils.getLayoutId(this, "ixnevio_z_game_center"));

            dynamicupdateZip = (Button) findViewById(ResourceUtils.getId(ctx, "dynamicupdate_zip"));
            dynamicupdateZip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDynamicUpdateZip("GameRes");
                }
            });

            updatedownZip = (Button) findViewById(ResourceUtils.getId(ctx, "updatedown_zip"));
            updatedownZip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAppInfo();
                }
            });

            dynamicupdate = (Button) findViewById(ResourceUtils.getId(ctx, "dynamicupdate"));
            dynamicupdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDynamicUpdate("InitRes");
                }
            });

            updatedown = (Button) findViewById(ResourceUtils.getId(ctx, "updatedown"));
            updatedown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downDynamicUpdate();
                }
            });


            serverBtn = (Button) findViewById(ResourceUtils.getId(ctx, "server"));
            serverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getServerList();
                }
            });

            loginBtn = (Button) findViewById(ResourceUtils.getId(ctx, "login"));
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This calls accountLogin directly rather than going through loginEx, so
                    // helpStr1 is not updated by this button.
                    accountLogin("13");
                }
            });

            quickLoginBtn = (Button) findViewById(ResourceUtils.getId(ctx, "quickLogin"));
            quickLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginServer("9");
                }
            });


            accountCenterBtn = (Button) findViewById(ResourceUtils.getId(ctx, "accountcenter"));
            accountCenterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sd = ctx.getFilesDir().getAbsolutePath() + "/share.png";
                    System.out.println("sd:" + sd);
                    String shareImagePath = "/data/user/0/com.ixnevio.sanguogo.ig/files/share.png";
                    mShare("标题", "内容", 2, shareImagePath);
                }
            });
            paymentBtn = (Button) findViewById(ResourceUtils.getId(ctx, "payment"));
            paymentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Role info is reported before buy. In debug mode both calls run synchronously
                    // in this order, so the purchase always follows the report.
                    gameRoleInfo("1", "1", "1", "1", "1", "1");
                    buy("sggo.gems.30.adr");
                }
            });


            enterGameBtn = (Button) findViewById(ResourceUtils.getId(ctx, "entergame"));
            enterGameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            maintainNoticeButton = (Button) findViewById(ResourceUtils.getId(ctx, "maintainNotice"));
            maintainNoticeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushNotification("ixnevio", 10, 1);
                }
            });

        }

    }


    /**
     * type is final so the anonymous Runnable can capture it; the same applies to every parameter
     * captured below.
     */
    public void getDynamicUpdateZip(final String type){
        if (isDebugMode()) {
            dynamicUpdateZip(type);
        } else {
            // runOnUiThread runs the Runnable at once if the caller is already on that activity's
            // UI thread, and otherwise queues it. In that case the wrapper returns before the work
            // has run, and callers must not expect a result on return.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dynamicUpdateZip(type);
                }
            });
        }
    }
    /**
     * Uses the same debug-or-post dispatch as getDynamicUpdateZip, but calls updateFilesZip, which
     * takes no argument.
     */
    public void downDynamicUpdateZip(){
        if (isDebugMode()) {
            updateFilesZip();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFilesZip();
                }
            });
        }
    }


    /**
     *  用户登录扩展接口.
     */
    public void loginEx(final String serverId, int flags) {
        // helpStr1 is written on the caller's thread before dispatch, so it already holds serverId
        // when the posted Runnable runs.
        this.helpStr1 = serverId;
        if (isDebugMode()) {
            accountLogin(serverId);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    accountLogin(serverId);
                }
            });
        }
    }


    /**
     * 登录服务器接口.
     */
    public void loginServer(final String serverId) {
        // As in loginEx, serverId is stored in helpStr1 before accountLoginServer is called or
        // posted.
        this.helpStr1 = serverId;
        if (isDebugMode()) {
            accountLoginServer(serverId);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    accountLoginServer(serverId);
                }
            });
        }
    }


    public void updateInfo() {

        if (isDebugMode()) {
            updateInfoBasic();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateInfoBasic();
                }
            });
        }

    }


    /**
     * 快速登录接口.
     */
    public void login(final String serverId) {
        // The same helpStr1 field is shared with loginEx, loginServer and buy, so whichever of
        // these ran last determines its value.
        this.helpStr1 = serverId;
        if (isDebugMode()) {

            quickLogin(serverId);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    quickLogin(serverId);
                }
            });
        }
    }

    /**
     * 切换账号接口.
     */
    public void loginout() {
        // Takes no argument and leaves helpStr1 untouched.
        if (isDebugMode()) {
            loginChange();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginChange();
                }
            });
        }
    }


    /**
     * 查看用户登录状态.
     */
    public void isLogin() {
        if (isDebugMode()) {
            checkLoginStatus();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkLoginStatus();
                }
            });
        }
    }

    /**
     * Debug-mode taps on the server button reach serverList through this wrapper, so both branches
     * are exercised.
     */
    public void getServerList() {
        if (isDebugMode()) {
            serverList();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serverList();
                }
            });
        }
    }

    public void getDynamicUpdate(final String type) {
        if (isDebugMode()) {
            dynamicUpdate(type);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dynamicUpdate(type);
                }
            });
        }
    }

    public void downDynamicUpdate() {
        if (isDebugMode()) {
            updateFiles();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFiles();
                }
            });
        }
    }

    public void buy(final String productId) {
        if (isDebugMode()) {
            buyCommodityById(productId);
        } else {
            // Only the non-debug path stores productId in helpStr1; in debug mode helpStr1 keeps
            // whatever a previous call left there.
            this.helpStr1 = productId;
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buyCommodityById(productId);
                }
            });
        }
    }

    public void enterSocial() {
        if (isDebugMode()) {
            showSocial();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSocial();
                }
            });
        }
    }

    /**
     * Unlike most wrappers there is no debug check, so this always goes through
     * UnityPlayer.currentActivity, even in debug mode.
     */
    public void getPlatform() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                platform();
            }
        });
    }

    /**
     * Like getPlatform, this always posts through UnityPlayer.currentActivity.
     */
    public void getPlatformUserId() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                platformUserId();
            }
        });
    }

    public void getGoodsList() {
        if (isDebugMode()) {
            getShopPropsList();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getShopPropsList();
                }
            });
        }
    }

    public void exit() {
        if (isDebugMode()) {
            exitPlatform();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitPlatform();
                }
            });
        }
    }

    /**
     * Empty: calling it has no effect.
     */
    public void startGame() {
    }

    /**
     * No debug check here either; ykEnterGame always runs through runOnUiThread on
     * UnityPlayer.currentActivity.
     */
    public void enterGame() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ykEnterGame();
            }
        });
    }

    /**
     * Empty: calling it has no effect.
     */
    public void createRole() {
    }

    /**
     * The argument order differs from mShare. num comes first here but is passed third, after
     * title and message. For example, sharePlatform(2, "t", "m", p) calls mShare("t", "m", 2, p).
     */
    public void sharePlatform(final int num, final String title, final String message, final String picpath) {
        if (isDebugMode()) {
            mShare(title, message, num, picpath);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mShare(title, message, num, picpath);
                }
            });
        }
    }


    /**
     * 上报游戏角色信息.
     */
    public void gameRoleInfo(String roleId, String roleName, String roleLevel, String zoneId, String zoneName, String extra) {
        // System.out output is written to logcat on Android, which marks each entry into this
        // method.
        System.out.println("enter gameRoleInfo");
        if (isDebugMode()) {
            ykGameRoleInfo(roleId, roleName, roleLevel, zoneId, zoneName, extra);
        } else {
            // The parameters are not declared final but are never reassigned, so the Runnable
            // captures them as effectively final. Assigning to any of them in this method would
            // stop it compiling.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ykGameRoleInfo(roleId, roleName, roleLevel, zoneId, zoneName, extra);
                }
            });
        }
    }


    /**
     * 上报支付相关的角色信息.
     */
    public void payGameRoleInfo(String money, String vip, String extraPay) {
        // Logs entry the same way gameRoleInfo does, before any dispatch.
        System.out.println("enter payGameRoleInfo");
        if (isDebugMode()) {
            ykPayGameRoleInfo(money, vip, extraPay);
        } else {
            // As in gameRoleInfo, money, vip and extraPay are captured as effectively final.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ykPayGameRoleInfo(money, vip, extraPay);
                }
            });
        }
    }

    /**
     * Single-argument form: only step is forwarded, to the one-argument stepInfo.
     */
    public void gameStepInfo(final String step) {
        if (isDebugMode()) {
            stepInfo(step);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stepInfo(step);
                }
            });
        }
    }

    /**
     * Two-argument overload: extra is forwarded alongside step to the two-argument stepInfo.
     */
    public void gameStepInfo(final String step, final String extra) {
        if (isDebugMode()) {
            stepInfo(step, extra);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stepInfo(step, extra);
                }
            });
        }
    }

    /**
     * Takes no argument and dispatches maintainNotice like the other wrappers.
     */
    public void getMaintainNotice() {
        if (isDebugMode()) {
            maintainNotice();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    maintainNotice();
                }
            });
        }
    }

    /**
     * url is handed unchanged to openUrl, either directly or from the posted Runnable.
     */
    public void openUrls(final String url) {
        if (isDebugMode()) {
            openUrl(url);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openUrl(url);
                }
            });
        }
    }

}
