/*
 * Base React Native activity that, on creation, hands its launch intent to
 * EventHandler.registerApp, and installs MultiDex when its base context is attached so classes
 * beyond the primary dex can load.
 */
package com.selrara.chame;

import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.facebook.react.ReactActivity;
import com.selrara.chame.wxapi.EventHandler;

public class BaseActivity extends ReactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 将该app注册到微信
        EventHandler handler2weChat = new EventHandler(getApplicationContext());
        handler2weChat.registerApp(getIntent());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
