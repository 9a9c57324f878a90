/*
 * React Native package that registers one aliyunossModule for the given ReactApplicationContext
 * and registers no view managers.
 */
package lsw.rn.aliyun;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * 阿里OSS的初始化
 */
public class aliyunossPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new aliyunossModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Wrapping a zero-length array gives an empty, fixed-size list.
        return Arrays.asList(new ViewManager[0]);
    }
}
