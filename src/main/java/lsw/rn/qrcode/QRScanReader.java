package lsw.rn.qrcode;

import android.graphics.Bitmap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import lsw.rn.qrcode.activity.CodeUtils;

/**
 * 二维码图片识别工具类
 */
public class QRScanReader extends ReactContextBaseJavaModule {


    public QRScanReader(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "QRScanReader";
    }

    /**
     * Decodes a QR code from the image at fileUrl. The promise resolves with the text, rejects
     * with code "404" when no code is found, or with the error's message when reading fails.
     */
    @ReactMethod
    public void readerQR(String fileUrl, final Promise promise) {
        try {
            CodeUtils.analyzeBitmap(fileUrl.replace("file://", ""), new CodeUtils.AnalyzeCallback() {
                @Override
                public void onAnalyzeSuccess(Bitmap bitmap, String result) {
                    promise.resolve(result);
                }

                @Override
                public void onAnalyzeFailed() {
                    promise.reject("404", "没有相关的二维码");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e.getMessage());
        }
    }
}
