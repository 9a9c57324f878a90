/*
 * Static helpers that share no state. toVariableRGB quantizes a packed color. startConnectActivity
 * checks location permission, then Bluetooth presence, then whether Bluetooth is enabled, before
 * it opens ConnectActivity. saveBitmap writes a JPEG to shared storage and reports the outcome
 * through a React Native Promise. startConnectActivity reads the application Context through
 * ColorSenseApplication.getContext, while saveBitmap uses the Context it is given for its
 * media-scan broadcast.
 */
package com.fenbelix.colorsense.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.facebook.react.bridge.Promise;
import com.fenbelix.colorsense.ColorSenseApplication;
import com.fenbelix.colorsense.ConnectActivity;
import com.fenbelix.colorsense.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class AppUtils {
    /**
     * Drops the alpha byte and rounds each 8-bit channel down to a multiple of 8, so colors that
     * differ only in the low three bits of a channel map to one value. Example: 0x123456 gives r
     * 18→16, g 52→48, b 86→80, returning 0x103050.
     */
    public static int toVariableRGB(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        r = r / 8 * 8;
        g = g / 8 * 8;
        b = b / 8 * 8;

        // Addition binds tighter than shift, so this is ((r << 8) + g) << 8, then + b, which
        // equals r << 16 | g << 8 | b for channels below 256.
        return ((r << 8) + g << 8) + b;
    }

    public static void startConnectActivity(final Activity activity) {

        boolean hasAccessFineLocation = ContextCompat.checkSelfPermission(ColorSenseApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasAccessCoarseLocation = ContextCompat.checkSelfPermission(ColorSenseApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        //调用原生API请求定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !(hasAccessFineLocation && hasAccessCoarseLocation)) {
            // On API 23 and up, if either location permission is missing, both are requested under
            // request code 1000 and nothing else happens in this call. The Bluetooth steps run
            // only on a later call, once both are granted. Below API 23 this check is skipped.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
        } else {
            PackageManager pm = ColorSenseApplication.getContext().getPackageManager();

            // Bluetooth counts as available only when a default adapter exists and the package
            // manager reports classic or LE Bluetooth support; otherwise the compatibility dialog
            // is shown.
            if (BluetoothAdapter.getDefaultAdapter() != null &&
                    (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) ||
                            pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {

                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(activity, ConnectActivity.class);
                    // CONNECT_REQUEST_CODE marks the ConnectActivity result, and 2 marks the
                    // enable-Bluetooth prompt.
                    activity.startActivityForResult(intent, ConnectActivity.CONNECT_REQUEST_CODE);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    // With the adapter off, the system enable prompt opens instead of
                    // ConnectActivity.
                    activity.startActivityForResult(
                            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                            2);
                }
            } else {
                // The positive button has no listener, so tapping it only dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.bluetooth_compatibility_title)
                        .setMessage(R.string.bluetooth_compatibility_message)
                        .setPositiveButton(R.string.btn_positive, null)
                        .show();
            }


        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 under DCIM. The promise resolves "1" on success
     * and "0" when opening or writing the file fails. A null promise is allowed.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, Promise promise) {
        // A random UUID name keeps each saved image separate, so the exists-and-delete step below
        // only matters on a name collision.
        String bitName = UUID.randomUUID().toString() + ".jpg";

        String fileName = "";

        // The brand check picks DCIM/Camera for one manufacturer and DCIM directly for every other
        // brand; both paths sit under the external storage root.
        if (Build.BRAND.equals("Xiaomi")) { // 小米手机
            fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + bitName;
        } else { // 其他品牌
            fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + bitName;
        }

        File file = new File(fileName);

        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);

            // The inner finally closes the stream whether compression, the thrown IOException or
            // flush fails. Any close error also lands in the IOException handler below.
            try {
                // compress returns false rather than throwing when encoding fails, so that case is
                // turned into an IOException to reach the same failure path.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("JPEG compression failed");
                }
                out.flush();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass. Both branches return early, so no
            // media-scan broadcast is sent for a failed save.
            if (promise != null) {
                promise.resolve("0");
            }
            e.printStackTrace();
            return;
        } catch (IOException e) {
            if (promise != null) {
                promise.resolve("0");
            }
            e.printStackTrace();
            return;
        }


        if (promise != null) {
            promise.resolve("1");
        }

        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + fileName)));
    }
}
