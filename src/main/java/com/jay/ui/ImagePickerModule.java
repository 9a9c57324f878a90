/*
 * Exposes a React Native module that checks runtime permissions, opens a photo picker activity,
 * and settles a JavaScript promise with the file URLs of the chosen images, shrinking large ones
 * first when asked to. openPicker stores the promise and the compression settings in fields, and
 * onActivityResult reads them later, so a result is only delivered if openPicker ran first. Each
 * picked path goes through callCompress, which re-encodes files over 1 MB into the app cache and
 * otherwise passes the path on unchanged. The format, quality and side-length settings persist
 * between calls when options omit them, but the compress flag resets to true on every call.
 */
package com.jay.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  /**
   * Ties the picker launch to its result; onActivityResult answers only this code.
   */
  private static final int REQUEST_CODE_IMAGE_PICKER = 703;
  private final ReactApplicationContext mReactContext;
  /**
   * Held from openPicker until the picker returns; it is never cleared, so a later result settles
   * the most recent promise.
   */
  private Promise mPromise;
  private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
  private int mCompressQuality = 100;
  /**
   * Target longest side in pixels, used both to choose the sample size and to decide on the extra
   * halving.
   */
  private double mCompressSizeSide = 1028;
  private boolean mIsNeedCompress;

  public ImagePickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
    // Registering here routes every activity result in the app through onActivityResult.
    reactContext.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return "ImagePickerAndroid";
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Results for other request codes are ignored here; a cancelled picker rejects.
    if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_IMAGE_PICKER) {
      // The key must match the one the picker activity writes its selected paths under; a null
      // intent counts as no selection.
      ArrayList<String> images = data == null ? null : data
        .getStringArrayListExtra("default_select_array");

      // An empty or missing selection, or no data at all, rejects rather than resolving an empty
      // array.
      if (null == images || images.size() <= 0) {
        if (null != mPromise) {
          mPromise.reject("没有选择任何图片");
        }
        return;
      }
      WritableArray writableArray = Arguments.createArray();
      for (String image : images) {
        WritableMap map = Arguments.createMap();
        String compressPath = callCompress(image);
        // Paths coming out of callCompress are plain file paths, so the scheme is added for the
        // JavaScript side.
        map.putString("url", "file://" + compressPath);
        writableArray.pushMap(map);
      }
      if (null != mPromise) {
        mPromise.resolve(writableArray);
      }
    } else if (requestCode == REQUEST_CODE_IMAGE_PICKER && null != mPromise) {
      mPromise.reject("没有选择任何图片");
    }


  }

  private String callCompress(String image) {
    // A file is re-encoded only when the caller allowed compression and it is larger than 1 MB.
    boolean needCompress = mIsNeedCompress && checkIsNeedCompress(image);
    if (needCompress) {
      String dirPath = mReactContext.getCacheDir().getAbsolutePath() + "/image/";
      File file = new File(dirPath);
      // mkdir creates only the final image folder; if it neither exists nor can be made, the
      // original path is returned uncompressed.
      if (file.exists() || file.mkdir()) {
        // The extension is the enum name, e.g. JPEG, and the millisecond timestamp keeps
        // successive outputs apart.
        String compressSavePath =
          mReactContext.getCacheDir().getAbsolutePath() + "/image/img_" + System
            .currentTimeMillis() + "." + mCompressFormat.name();
        return compressFromFile(image, compressSavePath, mCompressSizeSide, mCompressFormat,
          mCompressQuality);
      }
    }
    return image;
  }

  @Override
  public void onNewIntent(Intent intent) {

  }


  private static boolean checkIsNeedCompress(String image) {
    File file = new File(image);
    // A missing file has length 0, so it is never compressed.
    return file.length() > 1024 * 1024;
  }

  private static String compressFromFile(String filePath, String compressSavePath, double sizeSide,
                                         Bitmap.CompressFormat format, int quality) {
    if (null == filePath || quality < 0 || quality > 100) {
      return filePath;
    }
    filePath = filePath.replace("file://", "");
    String result = filePath;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first decode reads only the dimensions into options, allocating no pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);

    options.inSampleSize = calculateInSampleSize(options, sizeSide);
    options.inJustDecodeBounds = false;

    Bitmap tempBitmap = BitmapFactory.decodeFile(filePath, options);
    if (null == tempBitmap) {
      return result;
    }
    //若采样后依然很大， 则进行进一步采样
    int bitmapSize = tempBitmap.getByteCount() / 1024 / 1024;
    int sideLen = Math.max(tempBitmap.getWidth(), tempBitmap.getHeight());
    if (bitmapSize > 1.5 && sideLen > sizeSide) {
      options.inSampleSize *= 2;    //继续采样两倍
      options.inJustDecodeBounds = false;
      tempBitmap = BitmapFactory.decodeFile(filePath, options);
    }

    // If the output file cannot be opened, result keeps the source path and the caller still gets
    // a usable URL.
    try {
      FileOutputStream out = new FileOutputStream(compressSavePath);
      tempBitmap.compress(format, quality, out);
      if (!tempBitmap.isRecycled()) {
        tempBitmap.recycle();
      }
      try {
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      result = compressSavePath;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return result;
  }

  private static int calculateInSampleSize(BitmapFactory.Options options, double sizeSide) {
    int inSampleSize = 1;
    final int height = options.outHeight;
    final int width = options.outWidth;

    // Example with side 1028 and a 4000x3000 image: halves are 2000 and 1500; at size 1 both
    // exceed 1028 so it becomes 2; 1000 does not, so 2 is returned and the decode is 2000x1500.
    // The loop stops once either half fits, so the shorter side never drops below the limit.
    if (height > sizeSide || width > sizeSide) {

      int heightHalf = height / 2;
      int widthHalf = width / 2;

      while ((heightHalf / inSampleSize) > sizeSide
        && (widthHalf / inSampleSize) > sizeSide) {

        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  /**
   * Returns src itself when sizes already match or scaling fails, and recycles src only when a new
   * bitmap replaced it.
   */
  private static Bitmap createScaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
    if (null == src) {
      return null;
    }
    int originWidth = src.getWidth();
    int originHeight = src.getHeight();

    if (originWidth == dstWidth && originHeight == dstHeight) {
      return src;
    }

    // Filtering is on only when neither dimension shrinks.
    Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight,
      !(originWidth > dstWidth || originHeight > dstHeight));
    if (null == dst) {
      return src;
    }

    if (src != dst) {
      src.recycle();
    }

    return dst;
  }

  @ReactMethod
  public void openPicker(ReadableMap options, final Promise promise) {

    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // If any permission is missing the request is made and the call returns without starting the
    // picker or settling the promise; the caller must call again after granting.
    List<String> deniedPermissions = new ArrayList<>();
    for (int i = 0; i < permissions.length; i++) {
      if (ContextCompat.checkSelfPermission(this.getReactApplicationContext().getApplicationContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
        deniedPermissions.add(permissions[i]);
      }
    }
    if (!deniedPermissions.isEmpty()) {
      ActivityCompat.requestPermissions(getCurrentActivity(),
        deniedPermissions.toArray(new String[deniedPermissions.size()]), 111);
      return;
    }
    mPromise = promise;
    boolean isMultiSelect = true;
    int maxSelectSize = 1;
    boolean allowCrop = false;
    mIsNeedCompress = true;
    if (null != options) {
      if (options.hasKey("maxFiles")) {
        maxSelectSize = options.getInt("maxFiles");
      }
      // A single-file limit always forces single selection, whatever isMultiSelect says.
      if (maxSelectSize != 1) {
        if (options.hasKey("isMultiSelect")) {
          isMultiSelect = options.getBoolean("isMultiSelect");
        }
      } else {
        isMultiSelect = false;
      }
      if (options.hasKey("allowCrop")) {
        // allowCrop is read as an integer flag, where only 1 enables cropping.
        allowCrop = options.getInt("allowCrop") == 1;
      }


      if (options.hasKey("isNeedCompress")) {
        mIsNeedCompress = options.getBoolean("isNeedCompress");
      }
      String format = "jpg";
      if (options.hasKey("compressFormat")) {
        format = options.getString("compressFormat");
      }
      // An unknown format leaves the previous format in place.
      switch (format) {
        case "jpg":
          mCompressFormat = Bitmap.CompressFormat.JPEG;
          break;
        case "png":
          mCompressFormat = Bitmap.CompressFormat.PNG;
          break;
        case "webp":
          mCompressFormat = Bitmap.CompressFormat.WEBP;
          break;
        default:
          break;
      }

      if (options.hasKey("compressQuality")) {
        mCompressQuality = options.getInt("compressQuality");
      }
      if (options.hasKey("compressSizeSide")) {
        mCompressSizeSide = options.getDouble("compressSizeSide");
      }

    }

    try {
      Activity currentActivity = getCurrentActivity();
      Intent intent = new Intent(currentActivity, PhotoPickerActivity.class);

      Bundle bundle = new Bundle();
      // These bundle keys are the contract read by the picker activity.
      bundle.putBoolean("is_multi_select", isMultiSelect);
      bundle.putInt("max_select_size", maxSelectSize);
      bundle.putBoolean("allowCrop", allowCrop);
      intent.putExtras(bundle);
      assert currentActivity != null;
      currentActivity.startActivityForResult(intent, REQUEST_CODE_IMAGE_PICKER);
    } catch (Exception e) {
      // A failure to start the activity, such as having no current activity, rejects with the
      // exception message.
      promise.reject(e.getMessage());
    }

  }
}
