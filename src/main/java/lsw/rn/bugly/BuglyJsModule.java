/*
 * React Native module, visible to JavaScript as BuglyBridge, that forwards two calls to the
 * CrashReport library. startBugly initializes crash reporting with an app id, and setBuglyUserInfo
 * sets the user id attached to reports.
 */
package lsw.rn.bugly;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.bugly.crashreport.CrashReport;

public class BuglyJsModule extends ReactContextBaseJavaModule {

    ReactApplicationContext reactContext = null;
    public BuglyJsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }


    @Override
    public String getName() {
        return "BuglyBridge";
    }

    @ReactMethod
    public void startBugly(String appId){
        // Uses the application context of the React context kept since construction, and passes
        // false as the final flag of initCrashReport.
        CrashReport.initCrashReport(reactContext.getApplicationContext(), appId, false);
    }

    @ReactMethod
    public void setBuglyUserInfo(String userInfo){
        CrashReport.setUserId(userInfo);
    }

}
