/*
 * Checks how the app works with its push, crash-report and statistics libraries and an SDK that
 * logs under MicroMsg tags. The tests act as the push service, sending broadcasts, and as
 * JavaScript, calling native modules and reading emitted events. Each test launches the main
 * activity first, so the application and its React context are running. Results are read from
 * library getters, from Robolectric's captured log lines through logged, and from the activities
 * the application starts. Push events arrive after a delay, so push sleeps in real time and then
 * polls.
 */
package com.selrara.chame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.ReactContext;
import com.selrara.chame.react.JPushReactModule;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import java.util.Collections;
import java.util.List;

import lsw.rn.bugly.BuglyJsModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The test plays the outside services (the push service's broadcasts) and JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private MainActivity activity;
    private ReactContext context;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        context = MainApplication.getReactContext();
    }

    /**
     * True if any captured log line under the tag begins with the given text; ShadowLog keeps
     * lines written through android.util.Log.
     */
    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registerAliasGivesThePushServiceTheLastAlias() {
        JPushReactModule push = (JPushReactModule) context.getNativeModule("JPushBridge");
        push.registerAlias("alice", new JavaScriptSide());
        JavaScriptSide registered = new JavaScriptSide();
        // Two aliases in a row: the push library must end up with the later one, and the second
        // call must settle its promise.
        push.registerAlias("bob", registered);
        assertEquals("bob", JPushInterface.getAlias(activity.getApplication()));
        assertTrue(registered.settled);
    }

    /**
     * Sends what the push service would, and gives the data of each push event that reached
     * JavaScript after the wait.
     */
    private List<Object> push(String action, String extra, long waitMillis, String event) throws Exception {
        // The action gets the push library's intent prefix, and both category and package are set
        // to the app's own, so only the app's receiver gets the broadcast; the JSON payload goes
        // in as the extra.
        Intent intent = new Intent("cn.jpush.android.intent." + action).addCategory(activity.getPackageName())
                .setPackage(activity.getPackageName()).putExtra("cn.jpush.android.EXTRA", extra);
        // Counts earlier events, so that only new ones are returned.
        int before = JavaScriptSide.events(context, event).size();
        activity.sendBroadcast(intent);
        // Runs the broadcast receiver, which is dispatched on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // With waitMillis 500 this sleeps 300 ms and then expects no event yet, so the event must
        // come later than that; the loop below then waits at most 40 × 50 = 2000 ms more. A
        // waitMillis under 200 makes the sleep negative, which Thread.sleep rejects.
        Thread.sleep(waitMillis - 200);
        assertEquals(before, JavaScriptSide.events(context, event).size());
        for (int i = 0; i < 40 && JavaScriptSide.events(context, event).size() == before; i++) {
            Thread.sleep(50);
        }
        List<Object> events = JavaScriptSide.events(context, event);
        return events.subList(before, events.size());
    }

    @Test
    public void pushMessagesReachJavaScript() throws Exception {
        // Each of the three actions forwards the JSON's data field to JavaScript as a
        // JPushEventForward event.
        assertEquals(Collections.singletonList("hello"),
                push("MESSAGE_RECEIVED", "{\"data\":\"hello\"}", 500, "JPushEventForward"));
        assertEquals(Collections.singletonList("news"),
                push("NOTIFICATION_RECEIVED", "{\"data\":\"news\"}", 500, "JPushEventForward"));
        assertEquals(Collections.singletonList("open"),
                push("NOTIFICATION_OPENED", "{\"data\":\"open\"}", 500, "JPushEventForward"));
        // With the app in front, none of them starts an activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // A payload without a data field, and a connection broadcast, both send nothing.
        assertTrue(push("MESSAGE_RECEIVED", "{\"other\":1}", 500, "JPushEventForward").isEmpty());
        assertTrue(push("CONNECTION", "{\"data\":\"x\"}", 500, "JPushEventForward").isEmpty());
    }

    @Test
    public void openedNotificationStartsTheAppWhenNotInFront() throws Exception {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's own process, marked cached, so the app does not count as in front.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 0, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(Collections.singletonList(background));
        // In this case the event is named JPushEvent, and none may arrive within the first 800 ms.
        assertEquals(Collections.singletonList("later"),
                push("NOTIFICATION_OPENED", "{\"data\":\"later\"}", 1000, "JPushEvent"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The main activity must start in a new task, the flag Android requires when an activity
        // is started from outside an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With no process listed at all, no event may come within 4300 ms, and the main activity
        // is again expected to start.
        shadowOf(manager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        assertEquals(Collections.singletonList("cold"),
                push("NOTIFICATION_OPENED", "{\"data\":\"cold\"}", 4500, "JPushEvent"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashReportsGetTheAppIdAndTheLastUser() {
        BuglyJsModule bugly = (BuglyJsModule) context.getNativeModule("BuglyBridge");
        CrashReport.setServerUrl("http://127.0.0.1:9/");  // reports go to this machine
        // An app id followed by two users in a row: the library must keep the id and only the
        // later user.
        bugly.startBugly("900012345");
        bugly.setBuglyUserInfo("first");
        bugly.setBuglyUserInfo("second");
        assertEquals("900012345", CrashReport.getAppID());
        assertEquals("second", CrashReport.getUserId());
    }

    @Test
    public void launchRegistersTheAppWithWeChat() {
        // The app id comes from the app's resources, and launch is expected to log it when
        // creating the SDK's API object.
        String appId = activity.getString(R.string.wechat_app_id);
        assertTrue(logged("MicroMsg.PaySdk.WXFactory", "createWXAPI, appId = " + appId + ","));
        // The test expects the SDK to log failures for both register and intent handling, which
        // shows that launch made both calls.
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "register app failed"));
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "handleIntent fail, intent not from weixin"));
    }

    @Test
    public void statisticsAreSetUpAndJavaCrashesReachTheCallback() throws Exception {
        // Launch is expected to set periodic sending every minute, switch on both the Java and the
        // native crash handlers, and record the main activity as a visited page.
        assertEquals(StatReportStrategy.PERIOD, StatConfig.getStatSendStrategy());
        assertEquals(1, StatConfig.getSendPeriodMinutes());
        StatCrashReporter reporter = StatCrashReporter.getStatCrashReporter(activity);
        assertTrue(reporter.getJavaCrashHandlerStatus() && reporter.getJniNativeCrashStatus());
        assertTrue(StatService.getVisitedPages().contains(MainActivity.class.getName()));

        // The exception goes uncaught to the thread's default handler, and join waits for that to
        // finish; the test then expects a log line "Java crash happened" under the tag Test.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertTrue(logged("Test", "Java crash happened"));
    }
}
