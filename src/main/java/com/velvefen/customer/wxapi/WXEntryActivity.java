/*
 * Receives WeChat's reply intent and hands it to the SDK, which calls back onResp, then finishes
 * straight away. The code from a successful login response goes to whichever main screen still has
 * a page, checking the X5 one first.
 */
package com.velvefen.customer.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;

// 微信回调：登录成功后把code交给页面
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, WxApiHelper.APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Errors, cancellations and responses of other kinds are dropped without notice.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            String code = ((SendAuth.Resp) resp).code;
            // A non-null static page marks the screen in use; when neither screen has one, the
            // code goes nowhere.
            if (MainX5Activity.mainWebView != null) {
                MainX5Activity.sendWxBackToWeb(code);
            } else if (MainNoX5Activity.mainWebView != null) {
                MainNoX5Activity.sendWxBackToWeb(code);
            }
        }
    }
}
