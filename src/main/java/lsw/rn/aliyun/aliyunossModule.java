package lsw.rn.aliyun;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * A native module that registers with React Native under the name "aliyunossModule" and declares
 * no methods of its own for JavaScript.
 */
public class aliyunossModule extends ReactContextBaseJavaModule {

    public aliyunossModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "aliyunossModule";
    }
}
