/*
 * Plays the phone under Robolectric. The constructor registers one back camera and a fixed
 * ANDROID_ID, launch builds DemoActivity and finds its CameraDemoFragment, and the helpers then
 * drive frames, permission answers, taps and clicks. Work is split between the fragment's camera
 * looper and the main looper, and nothing moves until a helper idles them, camera looper first.
 * The camera is registered in the constructor, so it already exists when the app looks for cameras
 * at launch.
 */
package com.privitia.ondevid;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP;
import static android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.util.Range;
import android.util.Size;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the device the app runs on: its ANDROID_ID, a back camera with a stream map, the user
 * answering permission requests, and camera frames handed to the readers' listeners.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<DemoActivity> controller;
    DemoActivity activity;
    CameraDemoFragment fragment;

    Device() {
        // AsyncTasks run on the thread that starts them; their results still wait for the main
        // looper, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As on a device, a file that is no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A fixed ANDROID_ID, so anything the app derives from it is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "A1B2C3D4E5F60789");
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A back-facing camera with its sensor turned 90 degrees, offering two auto-exposure
        // ranges.
        shadowOf(camera).set(LENS_FACING, LENS_FACING_BACK);
        shadowOf(camera).set(SENSOR_ORIENTATION, 90);
        shadowOf(camera).set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        // The stream map lists one JPEG size and two further sizes given without a format; any
        // output size the app picks must come from these.
        shadowOf(camera).set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* BLOB, the camera's JPEG */, new Size(4032, 3024))
                .addOutputSize(new Size(1440, 1080)).addOutputSize(new Size(640, 480)).build());
        // Registered under id 0, as the only camera the CameraManager reports.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
    }

    Device launch() {
        // setup runs create, start, post-create, resume and visible, so the fragment exists and
        // its views are laid out before idle runs.
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        activity = controller.get();
        fragment = (CameraDemoFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        idle();
        return this;
    }

    /** Launches with the camera granted earlier, and brings up the preview surface. */
    Device launchWithCamera() {
        // Granted before launch, so the app finds the permission already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        launch();
        surfaceAvailable();
        return this;
    }

    void surfaceAvailable() {
        TextureView texture = view(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The listener is called by hand with a 1080 by 1440 surface; this is the step after which
        // the tests find the camera open.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1440);
        idle();
    }

    /** Answers the app's open permission requests as the user would; returns the requested names. */
    List<String> answerPermissions(boolean grant) {
        List<String> asked = new ArrayList<>();
        ShadowActivity.IntentForResult request;
        // Each permission request shows up as an intent started for a result, and the loop drains
        // every pending one.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String[] names = request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            // 0 and -1 are PackageManager's granted and denied codes, one per requested name.
            Arrays.fill(results, grant ? 0 : -1);
            // The grant is also recorded on the application, so later permission checks agree with
            // the answer.
            if (grant) shadowOf(app).grantPermissions(names);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            asked.addAll(Arrays.asList(names));
        }
        // Idling lets the app's reactions, such as a dialog or opening the camera, run before the
        // caller looks.
        idle();
        return asked;
    }

    void idle() {
        // The camera looper runs first, because work there posts its results to the main looper,
        // which is idled second so those results land in the same call. The camera looper is
        // skipped when the fragment has no camera handler.
        if (fragment.backgroundHandler != null) shadowOf(fragment.backgroundHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the frame to a reader's listener on the camera thread, as the camera does. */
    void deliver(String listenerField, Frame frame) {
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(fragment, listenerField);
        // A mock reader whose acquireLatestImage returns this frame, so the listener reads it as
        // it would a camera reader.
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(frame);
        fragment.backgroundHandler.post(() -> listener.onImageAvailable(reader));
        // Only the camera looper runs, so results posted to the main looper wait and a test can
        // look at the app mid-frame.
        shadowOf(fragment.backgroundHandler.getLooper()).idle();
    }

    /** Delivers the frame and lets the app show its result; returns the prediction text. */
    String frame(String listenerField, Frame frame) {
        deliver(listenerField, frame);
        idle();
        // The text is read after both loopers are idle, so it already holds this frame's result if
        // the frame was processed.
        return this.<TextView>view(R.id.textview_pred).getText().toString();
    }

    MenuItem menuItem(int id) {
        return this.<Toolbar>view(R.id.app_toolbar).getMenu().findItem(id);
    }

    /** Taps an item of the options menu, as on the toolbar. */
    void tap(int menuItemId) {
        // performIdentifierAction dispatches the item as a tap does, through the activity's menu
        // handling.
        this.<Toolbar>view(R.id.app_toolbar).getMenu().performIdentifierAction(menuItemId, 0);
        idle();
    }

    void click(int viewId) {
        view(viewId).performClick();
        idle();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Whether the view's text, drawn over white, has the 4.5:1 contrast of readable text. */
    static boolean readsOnWhite(View text) {
        // Compositing over white first folds in the alpha of the text colour; half-transparent
        // black, for example, becomes a mid-grey before the ratio is taken.
        int color = ColorUtils.compositeColors(((TextView) text).getCurrentTextColor(), Color.WHITE);
        return ColorUtils.calculateContrast(color, Color.WHITE) >= 4.5;
    }

    /** A YUV_420_888 frame: the given Y plane, U and V mid-grey. */
    static final class Frame extends Image {
        final int width;
        final int height;
        final Plane[] planes;
        boolean closed;

        Frame(int width, int height, byte[] luma) {
            this.width = width;
            this.height = height;
            // Chroma is subsampled both ways: at 640 by 480, each of U and V holds 320 by 240
            // samples, 76800 bytes with a 320-byte row stride.
            byte[] chroma = new byte[width * height / 4];
            Arrays.fill(chroma, (byte) 128);
            // V gets its own array, so writing one chroma plane never changes the other.
            planes = new Plane[] {plane(luma, width), plane(chroma, width / 2), plane(chroma.clone(), width / 2)};
        }

        /** A frame of one brightness, with the given rectangles (left, top, right, bottom) white. */
        static Frame of(int width, int height, int brightness, int[]... whiteRects) {
            // The luma array holds exactly width times height bytes, which is what the Y plane's
            // row stride of width assumes.
            byte[] luma = new byte[width * height];
            Arrays.fill(luma, (byte) brightness);
            for (int[] r : whiteRects)
                for (int y = r[1]; y < r[3]; y++) Arrays.fill(luma, y * width + r[0], y * width + r[2], (byte) 255);
            return new Frame(width, height, luma);
        }

        private static Plane plane(byte[] bytes, int rowStride) {
            // One buffer per plane is returned on every call, so a position that a reader advances
            // stays advanced.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                // A pixel stride of 1 makes each plane fully planar, with no interleaved samples.
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return 35; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Only records the call, for the tests that check closed.
         */
        @Override public void close() { closed = true; }
    }
}
