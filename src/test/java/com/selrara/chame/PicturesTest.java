/*
 * Drives the app's picture features on Robolectric, with each test acting as JavaScript by passing
 * maps and JavaScriptSide promises to native modules and then reading their results or emitted
 * events. Helpers write PNG and QR files into the activity's files folder. A small in-memory
 * content provider serves as the media store that the photo picker lists. Each test begins with
 * launch, which registers the provider before the main activity starts and then takes the React
 * context the application holds. Picker tests chain openPicker, choose and confirm, so the
 * picker's result flows back to the main activity and settles the module's promise.
 */
package com.selrara.chame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.fenbelix.colorpicker.ColorPickerModules;
import com.fenbelix.colorpicker.ColorPickerRCTView;
import com.fenbelix.colorpicker.ColorPickerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jay.ui.ImagePickerModule;
import com.jay.ui.PhotoPickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lsw.rn.qrcode.QRScanReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The test makes the pictures and plays JavaScript and the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    /**
     * The activity launched for each test: pictures are written under its files folder, and picker
     * results are delivered back to it.
     */
    private MainActivity activity;
    private ReactContext context;

    @Before
    public void launch() {
        // Registered before the activity starts, so any query on MediaStore.AUTHORITY during or
        // after launch reaches PhoneMediaStore; each test's launch registers a fresh instance, so
        // pictures added in one test don't carry over.
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        activity = Robolectric.setupActivity(MainActivity.class);
        context = MainApplication.getReactContext();
    }

    /**
     * A PNG of equal vertical stripes, one a colour, with padding after it to reach at least
     * minimumBytes.
     */
    private File png(String name, int width, int height, int minimumBytes, int... colours) throws Exception {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i lies in column i % width, and multiplying by colours.length before dividing
            // by width picks its stripe; for width 100 and two colours, columns 0 to 49 give 0 to
            // 98/100, which is 0, and columns 50 to 99 give 1, so each stripe is 50 wide.
            pixels[i] = colours[(i % width) * colours.length / width];
        }
        // ARGB_8888 keeps full 8-bit channels, so the colours read back are exactly the ones
        // passed in.
        return save(name, Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), minimumBytes);
    }

    private File qr(String name, String text) throws Exception {
        // Encodes the text into a 200 by 200 module matrix; the loop copies it row by row, pixel i
        // being column i % 200 of row i / 200, with set modules black on white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE;
        }
        // No padding: a QR picture only has to decode.
        return save(name, Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888), 0);
    }

    /**
     * Writes the bitmap as lossless PNG, which ignores the quality value, then pads a file shorter
     * than minimumBytes with zero bytes up to exactly that length; for example 1100 * 1024 gives
     * 1,126,400 bytes. The PNG bytes stay first, and the tests rely on the padded file still
     * decoding as the same picture. A minimum of zero, or one below the written size, leaves the
     * file as written.
     */
    private File save(String name, Bitmap bitmap, int minimumBytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (file.length() < minimumBytes) {
            // Append mode keeps the PNG bytes; the padding length is minimumBytes minus the
            // current file length.
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(new byte[minimumBytes - (int) file.length()]);
            }
        }
        return file;
    }

    /**
     * Builds a React map from alternating keys and values; keys must be Strings, and an odd count
     * throws when reading the missing last value. Whole numbers stay Integer, matching the colours
     * the modules emit, while picker options pass doubles such as 2.0, the form JavaScript numbers
     * take over the bridge.
     */
    private static JavaOnlyMap map(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A tap: a down and then an up at the same point, both at event time 0, so the view sees a
     * complete press with no move.
     */
    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void colorPickerEmitsTheColourUnderEachTouch() throws Exception {
        ColorPickerRCTView manager = (ColorPickerRCTView) context.getViewManager("RCTColorPicker");
        // A themed context over the React context and the activity, as the renderer would use to
        // create the view.
        ColorPickerView view = manager.createView(new ThemedReactContext((ReactApplicationContext) context, activity));
        // 100 by 50 picture: the first colour fills columns 0 to 49 and the second fills columns
        // 50 to 99.
        File picture = png("two-colours.png", 100, 50, 0, Color.rgb(200, 30, 40), Color.rgb(10, 120, 250));
        manager.setBackgroundImage(view, "file://" + picture.getPath());
        // Laid out at 200 by 100, twice the picture's size each way; the assertions expect the tap
        // at x 50 to hit the left stripe and the tap at x 150 the right.
        view.layout(0, 0, 200, 100);
        // Robolectric's legacy ImageDecoder, which Drawable.createFromPath uses, keeps no pixels: the
        // shown bitmap gets the picture's pixels, as a phone's decoder gives them.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[100 * 50];
        BitmapFactory.decodeFile(picture.getPath()).getPixels(pixels, 0, 100, 0, 0, 100, 50);
        // setPixels throws on an immutable bitmap, so the shown bitmap is made mutable before the
        // picture's pixels are copied in.
        shadowOf(shown).setMutable(true);
        shown.setPixels(pixels, 0, 100, 0, 0, 100, 50);
        touch(view, 50, 50);
        touch(view, 150, 50);
        // Events are kept in emission order, so index 0 belongs to the first tap.
        List<Object> events = JavaScriptSide.events(context, "onColorSelected");
        assertEquals(map("r", 200, "g", 30, "b", 40), events.get(0));
        assertEquals(map("r", 10, "g", 120, "b", 250), events.get(1));
        assertEquals(2, events.size());

        // Clearing the image must leave the view with no drawable, and a later tap must emit
        // nothing, so the count stays at the two earlier events.
        manager.setBackgroundImage(view, null);
        touch(view, 50, 50);
        assertEquals(null, view.getDrawable());
        assertEquals(2, JavaScriptSide.events(context, "onColorSelected").size());
    }

    @Test
    public void colorExtractaResolvesTheAverageColour() throws Exception {
        ColorPickerModules module = (ColorPickerModules) context.getNativeModule("LSColorExtracta");
        JavaScriptSide red = new JavaScriptSide();
        module.colorExtracta(map("url", "file://" + png("red.png", 10, 10, 0, Color.RED).getPath()), red);
        assertEquals(map("r", 255, "g", 0, "b", 0), red.value);
        JavaScriptSide mixed = new JavaScriptSide();
        module.colorExtracta(map("url", png("mixed.png", 10, 10, 0, Color.BLUE, Color.WHITE).getPath()), mixed);
        // Five blue columns (0, 0, 255) and five white ones (255, 255, 255) give red and green
        // averages of (5*0 + 5*255) / 10 = 127.5; the expected 127 shows the average is cut down
        // to an integer. Blue stays 255.
        assertEquals(map("r", 127, "g", 127, "b", 255), mixed.value);

        JavaScriptSide noUrl = new JavaScriptSide();
        // Without a url the promise must be rejected with a code rather than resolved.
        module.colorExtracta(map(), noUrl);
        assertTrue(noUrl.settled && noUrl.code != null);
        File text = new File(activity.getFilesDir(), "note.txt");
        // An empty file, which holds no picture.
        new FileOutputStream(text).close();
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // as a phone's decoder
        JavaScriptSide noPicture = new JavaScriptSide();
        // With invalid data no longer accepted, decoding the empty file gives no bitmap, and the
        // module must reject.
        module.colorExtracta(map("url", text.getPath()), noPicture);
        assertTrue(noPicture.settled && noPicture.code != null);
    }

    @Test
    public void readerQRResolvesEachCodeOrRejects404() throws Exception {
        QRScanReader reader = (QRScanReader) context.getNativeModule("QRScanReader");
        JavaScriptSide first = new JavaScriptSide();
        reader.readerQR("file://" + qr("first.png", "https://example.com/first").getPath(), first);
        JavaScriptSide second = new JavaScriptSide();
        reader.readerQR(qr("second.png", "colour 42").getPath(), second);
        assertEquals("https://example.com/first", first.value);
        assertEquals("colour 42", second.value);

        JavaScriptSide none = new JavaScriptSide();
        // A plain grey picture holds no code, and the module is expected to reject with the code
        // "404".
        reader.readerQR(png("plain.png", 50, 50, 0, Color.GRAY).getPath(), none);
        assertEquals("404", none.code);

        JavaScriptSide noPath = new JavaScriptSide();
        // A null path must still settle the promise, leaving no resolved value.
        reader.readerQR(null, noPath);
        assertTrue(noPath.settled && noPath.value == null);
    }

    /**
     * The phone's MediaStore, holding the pictures that a test adds. Robolectric's own keeps its rows
     * in SQLite, which its native runtime gives on x86 Linux only.
     */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Paths in insertion order; query returns them in this same order.
         */
        final List<String> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the projection, selection, arguments, sort order and uri: every query
            // returns all pictures as rows of a single DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String picture : pictures) {
                cursor.addRow(new Object[]{picture});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the DATA value of the inserted row is kept, and the given uri is returned as-is
            // rather than a uri for a new row.
            pictures.add(values.getAsString(MediaStore.Images.Media.DATA));
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Returns the path so a test can match the same string against picker list items and result
     * urls.
     */
    private String addToMediaStore(File picture) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, picture.getPath());
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return picture.getPath();
    }

    private ActivityController<PhotoPickerActivity> openPicker(ImagePickerModule module, JavaOnlyMap options,
                                                               JavaScriptSide promise) {
        // The module starts the picker from the main activity for a result. Robolectric only
        // records that start, so the picker is built from the recorded intent, and setup runs its
        // create, start and resume. getNextStartedActivityForResult also takes that record off the
        // queue, so each call gets the latest start.
        module.openPicker(options, promise);
        return Robolectric.buildActivity(PhotoPickerActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
    }

    /**
     * For each photo in the given order, clicks every list row whose item equals its path; the
     * click order decides which photos the picker keeps once maxFiles is reached. A path that is
     * not in the list is skipped without error.
     */
    private static void choose(ListView list, String... photos) {
        for (String photo : photos) {
            for (int i = 0; i < list.getCount(); i++) {
                if (photo.equals(list.getItemAtPosition(i))) {
                    // The clicked view is null, and the position and id are both the row index.
                    list.performItemClick(null, i, i);
                }
            }
        }
    }

    private void confirm(ActivityController<PhotoPickerActivity> picker) {
        // Pressing confirm makes the picker set its result. receiveResult then hands that code and
        // intent to the main activity as the answer to the picker's own intent, which is what
        // settles the module's promise; without this step the promise stays open.
        picker.get().findViewById(R.id.btn_confirm).performClick();
        shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
    }

    @Test
    public void openPickerResolvesTheChosenPictures() throws Exception {
        ImagePickerModule module = (ImagePickerModule) context.getNativeModule("ImagePickerAndroid");
        JavaScriptSide unsettled = new JavaScriptSide();
        module.openPicker(map(), unsettled);
        // With no permissions granted yet, the call is expected to start an activity for result
        // under request code 111 and leave the promise open.
        assertEquals(111, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(unsettled.settled);

        // Granted only after that first call, so the next openPicker goes on to the picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String small = addToMediaStore(png("small.png", 20, 20, 0, Color.GREEN));
        String other = addToMediaStore(png("other.png", 20, 20, 0, Color.CYAN));
        // Its padding makes the file larger than 1100 KiB while it is still a 400 by 400 picture;
        // the other two stay small 20 by 20 files.
        String large = addToMediaStore(png("large.png", 400, 400, 1100 * 1024, Color.MAGENTA));
        JavaScriptSide chosen = new JavaScriptSide();
        // maxFiles and allowCrop are doubles, as JavaScript numbers arrive; the two asserts expect
        // a limit of 2 to open the picker in multi-select mode and allowCrop 1.0 to reach the
        // picker as true.
        ActivityController<PhotoPickerActivity> picker = openPicker(module,
                map("maxFiles", 2.0, "allowCrop", 1.0, "compressFormat", "png", "compressSizeSide", 100.0), chosen);
        assertTrue(picker.getIntent().getBooleanExtra("is_multi_select", false));
        assertTrue(picker.getIntent().getBooleanExtra("allowCrop", false));
        ListView list = picker.get().findViewById(R.id.photo_list);
        choose(list, small, large, other);  // the third is past max_select_size
        confirm(picker);

        // Results follow click order: small first, then large.
        List<?> pictures = (List<?>) chosen.value;
        assertEquals(2, pictures.size());
        assertEquals("file://" + small, ((Map<?, ?>) pictures.get(0)).get("url"));
        String compressed = ((String) ((Map<?, ?>) pictures.get(1)).get("url")).replace("file://", "");
        // The large one comes back as a new file under the cache folder's image directory, named
        // with img_ and ending in an upper-case .PNG for compressFormat png.
        assertTrue(compressed.startsWith(activity.getCacheDir() + "/image/img_") && compressed.endsWith(".PNG"));
        // For side 100 on 400 by 400, the halves of 200 are over 100, so the sample size becomes
        // 2; at 2 the halves are 100, not over 100, so it stays 2, and the width is 400 / 2 = 200.
        assertEquals(200, BitmapFactory.decodeFile(compressed).getWidth());

        JavaScriptSide asTheyAre = new JavaScriptSide();
        // With isNeedCompress false, the large file is returned at its own path rather than as a
        // compressed copy.
        picker = openPicker(module, map("isNeedCompress", false), asTheyAre);
        choose(picker.get().findViewById(R.id.photo_list), large);
        confirm(picker);
        assertEquals("file://" + large, ((Map<?, ?>) ((List<?>) asTheyAre.value).get(0)).get("url"));
    }

    @Test
    public void openPickerWithOneFileTakesOneAndRejectsNone() throws Exception {
        // Permissions first, so each openPicker here goes straight to the picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImagePickerModule module = (ImagePickerModule) context.getNativeModule("ImagePickerAndroid");
        String first = addToMediaStore(png("first.png", 20, 20, 0, Color.RED));
        String second = addToMediaStore(png("second.png", 20, 20, 0, Color.BLUE));
        JavaScriptSide one = new JavaScriptSide();
        ActivityController<PhotoPickerActivity> picker = openPicker(module, map("maxFiles", 1.0), one);
        // With maxFiles 1 the second click is expected to take the place of the first, so only
        // second comes back.
        choose(picker.get().findViewById(R.id.photo_list), first, second);
        confirm(picker);
        assertEquals(1, ((List<?>) one.value).size());
        assertEquals("file://" + second, ((Map<?, ?>) ((List<?>) one.value).get(0)).get("url"));

        JavaScriptSide none = new JavaScriptSide();
        // Confirming with nothing chosen must still settle the promise, with no value.
        confirm(openPicker(module, map(), none));
        assertTrue(none.settled && none.value == null);

        JavaScriptSide cancelled = new JavaScriptSide();
        // A cancelled result is delivered without confirming; the promise must still settle, with
        // no value.
        shadowOf(activity).receiveResult(openPicker(module, map(), cancelled).getIntent(),
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.settled && cancelled.value == null);
    }

    @Test
    public void sampleSizeHalvesWhileBothHalvesStayOverTheSideAndLargeDecodesHalveAgain() throws Exception {
        // calculateInSampleSize is private and static, so it is reached by reflection and invoked
        // with a null target.
        Method calculate = ImagePickerModule.class.getDeclaredMethod(
                "calculateInSampleSize", BitmapFactory.Options.class, double.class);
        calculate.setAccessible(true);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // For 4000 by 3000 with side 1028: halves of 2000 and 1500 are both over 1028, so the size
        // becomes 2; at 2 the height half is 750, under 1028, so it stops at 2.
        assertEquals(2, calculate.invoke(null, options, 1028.0));
        // With side 700: 1500 and then 750 are over 700, giving 2 and then 4; at 4 the height half
        // is 375, so the result is 4.
        assertEquals(4, calculate.invoke(null, options, 700.0));
        options.outHeight = 1000;
        // A height of 1000 gives a half of 500, already under 1028, so no halving happens and the
        // result is 1.
        assertEquals(1, calculate.invoke(null, options, 1028.0));

        // compressFromFile is private and static as well; it takes source path, destination path,
        // side, format and quality, and returns the path of the picture to use.
        Method compress = ImagePickerModule.class.getDeclaredMethod("compressFromFile", String.class,
                String.class, double.class, Bitmap.CompressFormat.class, int.class);
        compress.setAccessible(true);
        String picture = png("big.png", 1000, 1000, 0, Color.YELLOW).getPath();
        String saved = new File(activity.getCacheDir(), "out.png").getPath();
        assertEquals(saved, compress.invoke(null, picture, saved, 900.0, Bitmap.CompressFormat.PNG, 100));
        // For 1000 by 1000 with side 900, halves of 500 are not over 900, so the sample size is 1,
        // yet the saved width is expected to be 500: the further halving the test's name gives for
        // large decodes.
        assertEquals(500, BitmapFactory.decodeFile(saved).getWidth());
        // Quality 101 is outside the 0 to 100 range that Bitmap.compress accepts, and the source
        // path is expected back instead of the destination.
        assertEquals(picture, compress.invoke(null, picture, saved, 900.0, Bitmap.CompressFormat.PNG, 101));
    }
}
