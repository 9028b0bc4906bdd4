/*
 * Wraps the WeChat SDK for login. The constructor creates and registers an API object for APP_ID.
 * login sends an auth request for the user-info scope, or toasts when WeChat is not installed.
 */
package com.velvefen.customer.wxapi;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxApiHelper {

    // 微信开放平台的AppID：发布前填入本应用的值
    public static final String APP_ID = "wx0000000000000000";

    private final Activity activity;
    private final IWXAPI api;

    public WxApiHelper(Activity activity) {
        this.activity = activity;
        api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
    }

    public void login() {
        if (!isWXAppInstalled()) {
            // runOnUiThread lets login be called from a thread other than the main one.
            activity.runOnUiThread(() -> Toast.makeText(activity, "您还未安装微信客户端", Toast.LENGTH_SHORT).show());
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_login";
        api.sendReq(req);
    }

    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }
}
