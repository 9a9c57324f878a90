/*
 * The constructor reads the app id from resources and builds the SDK API object with it.
 * registerApp then registers that id and passes the given intent to handleIntent with this object
 * as handler, which is how onReq and onResp get called. Both callbacks, and the two results of
 * registerApp, are only logged.
 */
package com.selrara.chame.wxapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrara.chame.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Registers the app with WeChat under the app id of the string resource wechat_app_id, and
 * handles what WeChat sends back in an intent.
 */
public class EventHandler implements IWXAPIEventHandler {

    private static final String TAG = "Chame_WeChat";
    private final IWXAPI api;
    private final String appId;

    public EventHandler(Context context) {
        appId = context.getString(R.string.wechat_app_id);
        api = WXAPIFactory.createWXAPI(context, appId, true);
    }

    public void registerApp(Intent intent) {
        // Registration comes before handleIntent, so the API holds the app id when it handles the
        // intent.
        boolean registered = api.registerApp(appId);
        boolean handled = api.handleIntent(intent, this);
        Log.d(TAG, "registerApp " + appId + ": " + registered + ", handleIntent: " + handled);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq: " + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp: " + resp.getType() + ", errCode " + resp.errCode);
    }
}
