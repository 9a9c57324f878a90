/*
 * Starts the app process: it builds the React Native host with the app's package list, loads
 * native libraries, initializes ColorSense, configures MTA statistics and crash reporting, and
 * initializes JPush. The static app and reactContext fields are shared across the process so code
 * outside React, such as the push receiver, can emit device events to JavaScript through
 * sendEvent. sendEvent relies on onCreate having stored app, and until a React context exists,
 * events are dropped rather than queued.
 */
package com.selrara.chame;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.jay.ui.ImagePickerPackage;
import com.selrara.chame.react.AppPackage;
import com.selrara.chame.react.RNDeviceInfo;
import com.selrara.chame.tac.MTAPackage;
import com.fenbelix.colorpicker.ColorPickerPackage;
import com.fenbelix.colorsense.ColorSenseApplication;
import com.fenbelix.colorsense.ColorSenseReactPackage;
import com.fenbelix.wechat.WeChatPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnativecomponent.barcode.RCTCapturePackage;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashCallback;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import fr.greweb.reactnativeviewshot.RNViewShotPackage;

import java.util.Arrays;
import java.util.List;

import lsw.rn.aliyun.aliyunossPackage;
import lsw.rn.bugly.BuglyReactPackage;
import lsw.rn.qrcode.QRScanReaderPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

public class MainApplication extends MultiDexApplication implements ReactApplication {

    /**
     * Set in onCreate; sendEvent reads it to reach the host, so it is null until the application
     * has been created.
     */
    public static MainApplication app;
    public final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support follows the generated DEBUG flag, which is false in this release
            // build.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new BuglyReactPackage(),
                    new ColorPickerPackage(),
                    new WeChatPackage(),
                    new ImagePickerPackage(),
                    new aliyunossPackage(),
                    new VectorIconsPackage(),
                    new SplashScreenReactPackage(),
                    new RNDeviceInfo(),
                    new ColorSenseReactPackage(),
                    new MTAPackage(),
                    new RNViewShotPackage(),
                    new AppPackage(),
                    new QRScanReaderPackage(),
                    new RCTCapturePackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };
    /**
     * Cached current React context, refreshed by getReactNativeHost and filled lazily by
     * sendEvent; it stays null until the React instance has created a context.
     */
    public static ReactContext reactContext = null;

    public ReactNativeHost getReactNativeHost() {
        if (mReactNativeHost != null) {
            // Each call overwrites the cache with the current context, which is null before the
            // React instance has started, so the cache can go back to null.
            reactContext = mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
        }

        return mReactNativeHost;
    }

    public static ReactContext getReactContext() {
        return reactContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;
        // Native libraries must be loadable before the React instance starts, so SoLoader is
        // initialized early in onCreate.
        SoLoader.init(this, /* native exopackage */ false);
        ColorSenseApplication.init(getBaseContext());
        // MTA
        StatConfig.setDebugEnable(BuildConfig.DEBUG);
        setupOtherConfig(this);
        StatService.registerActivityLifecycleCallbacks(this);

        // JPush
        JPushInterface.setDebugMode(BuildConfig.DEBUG);
        JPushInterface.init(this);

    }

    /**
     * Emits eventName with a map payload on RCTDeviceEventEmitter. With no cached context it asks
     * the host for the current one; if that is still null, or app is unset, the exception is
     * caught and the event is dropped without notice.
     */
    public static void sendEvent(String eventName, WritableMap params) {
        try {
            if (reactContext == null) {
                reactContext =
                        app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            }
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {

        }
    }

    /**
     * Same path as the map overload but with a string payload; MyReceiver uses it to forward the
     * push data string.
     */
    public static void sendEvent(String eventName, String params) {
        try {
            if (reactContext == null) {
                reactContext =
                        app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            }

            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {

        }
    }

    /**
     * Emits the event with a null payload, using the same lazy lookup and silent drop as the other
     * overloads.
     */
    public static void sendEvent(String eventName) {
        try {
            if (reactContext == null) {
                reactContext =
                        app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            }

            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, null);
        } catch (Exception e) {

        }
    }

    private void setupOtherConfig(Context context) {
        StatConfig.setStatSendStrategy(StatReportStrategy.PERIOD);
        // With the PERIOD strategy and a one-minute period, collected statistics are batched and
        // sent every minute.
        StatConfig.setSendPeriodMinutes(1);
        // Enables both Java and native crash capture on the reporter, then adds a callback that
        // only logs each crash under the Test tag.
        StatCrashReporter.getStatCrashReporter(getApplicationContext()).setJavaCrashHandlerStatus(true);
        StatCrashReporter.getStatCrashReporter(getApplicationContext()).setJniNativeCrashStatus(true);
        StatCrashReporter.getStatCrashReporter(getApplicationContext()).addCrashCallback(new StatCrashCallback() {

            @Override
            public void onJniNativeCrash(String tombstoneMsg) {
                Log.d("Test", "Native crash happened, tombstone message:" + tombstoneMsg);
            }

            @Override
            public void onJavaCrash(Thread thread, Throwable throwable) {
                Log.d("Test", "Java crash happened, thread: " + thread + ",Throwable:" + throwable.toString());
            }
        });
    }
}
