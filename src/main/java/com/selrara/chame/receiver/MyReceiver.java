/*
 * Receives JPush broadcasts and routes them by action: custom messages and received notifications
 * are forwarded to JavaScript, opened notifications also bring up MainActivity when needed, and
 * the rest are only logged. Forwarding reads the data field from the push's JSON extra and emits
 * it through MainApplication.sendEvent from the shared Timer after a delay. Any exception in
 * onReceive, such as a broadcast with no extras, is caught and ignored.
 */
package com.selrara.chame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selrara.chame.MainActivity;
import com.selrara.chame.MainApplication;
import com.selrara.chame.utils.AppUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "Chame_JIGUANG";
    /**
     * One Timer per receiver instance runs every delayed emit on its single background thread.
     */
    Timer timer = new Timer();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // A registration broadcast only logs the registration id; nothing is stored.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.d(TAG, "接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                sendEvent(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "接收到推送下来的通知");
                sendEvent(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d(TAG, "用户点击打开了通知");
                sendClickEvent(context, bundle);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.d(TAG, "用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w(TAG, intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d(TAG, "Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {

        }
    }

    /// 极光推送发送事件（ 消息 ）
    private void sendEvent(Context context, Bundle bundle) {
        // Pushes with an empty or absent extra are skipped. The extra must be a JSON object
        // holding a data string, e.g. {"data":"abc"} emits abc; a missing data key throws
        // JSONException, which is only logged.
        if (!TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
            JSONObject extraJson;
            try {
                extraJson = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                final String data = extraJson.getString("data");
                // The 500 ms delay moves the emit off the broadcast thread; arriving messages
                // always use JPushEventForward, with no check of the app state.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "收到push  sendEvent:" + data);
                        MainApplication.sendEvent("JPushEventForward", data);
                    }
                }, 500);

            } catch (JSONException e) {
                Log.e(TAG, "Get message extra JSON error!");
            }
        }
    }

    // 点击通知发送事件
    private void sendClickEvent(Context context, Bundle bundle) {

        if (!TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
            JSONObject extraJson;
            try {
                extraJson = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                final String data = extraJson.getString("data");
                Log.d(TAG, "data:" + data);
                // Three cases pick the event and delay: in the foreground it emits
                // JPushEventForward after 500 ms; running in the background it starts MainActivity
                // and emits JPushEvent after 1000 ms; not running, it starts MainActivity and
                // waits 4500 ms.
                if (AppUtil.isForeground(context)) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.d(TAG, "isRunning: 前台");
                            MainApplication.sendEvent("JPushEventForward", data);
                        }
                    }, 500);
                } else if (AppUtil.isRunning(context)) {
                    Intent launch = new Intent(context, MainActivity.class);
                    // NEW_TASK is required because the activity is started from a receiver context
                    // rather than from an activity.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.d(TAG, "isRunning: 后台");
                            MainApplication.sendEvent("JPushEvent", data);
                        }
                    }, 1000);
                } else {
                    Intent launch = new Intent(context, MainActivity.class);
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);

                    // The longer wait covers the React context being created from scratch; if
                    // sendEvent still finds no context, the event is dropped.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.d(TAG, "isRunning: false");
                            MainApplication.sendEvent("JPushEvent", data);
                        }
                    }, 4500);
                }

            } catch (JSONException e) {
                Log.e(TAG, "Get message extra JSON error!");
            }
        }
    }
}
