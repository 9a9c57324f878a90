/*
 * Checks that launching the main activity starts the whole app: the application is the one kept in
 * MainApplication.app, its current React context is the one getReactContext returns and has the
 * activity as current, and each listed native module and the colour picker view manager are
 * registered.
 */
package com.selrara.chame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchingMainActivityStartsReactContextWithEveryPackage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertSame(RuntimeEnvironment.getApplication(), MainApplication.app);

        ReactContext context = MainApplication.app.getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext();
        assertSame(context, MainApplication.getReactContext());
        assertSame(activity, context.getCurrentActivity());
        // A missing module fails with its name as the message.
        for (String name : new String[]{"LSColorSense", "LSColorExtracta", "BuglyBridge",
                "QRScanReader", "ImagePickerAndroid", "JPushBridge"}) {
            assertNotNull(name, context.getNativeModule(name));
        }
        assertEquals("RCTColorPicker", context.getViewManager("RCTColorPicker").getName());
    }
}
