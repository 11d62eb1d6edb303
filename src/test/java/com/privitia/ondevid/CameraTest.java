/*
 * Robolectric tests of the live camera screen, driven through Device. Each test launches
 * DemoActivity with a fake back camera, pushes synthetic frames into the fragment's image-reader
 * listeners, and checks the prediction text, overlay boxes, menu items and camera state. Frames
 * are plain Y planes, so a test steers recognition by brightness and white rectangles alone.
 * Results travel from the camera thread to the main looper before the views change, which is why
 * the helpers idle both loopers after each step.
 */
package com.privitia.ondevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * These are the field names of the fragment's listeners, read by reflection in Device.deliver;
     * renaming those fields breaks every test here.
     */
    private static final String SMALL = "smallImageListener";
    private static final String LARGE = "largeImageListener";
    /**
     * Matches one prediction line: a letter A to E, a dot, the label, then an optional percentage
     * with one decimal. MULTILINE lets ^ and $ match at each line.
     */
    private static final Pattern LABEL = Pattern.compile("^[A-E]\\. (\\S+)( \\(\\d+\\.\\d%\\))?$", Pattern.MULTILINE);

    /**
     * A 640 by 480 frame at brightness 30 with no white areas, the filler frame most tests use.
     */
    private static Device.Frame dark() {
        return Device.Frame.of(640, 480, 30);
    }

    /** The labels of a prediction text, in order. */
    private static List<String> labels(String text) {
        List<String> labels = new ArrayList<>();
        // For "A. dog\nB. cat (12.5%)" this yields [dog, cat]; lines of any other shape are
        // skipped.
        for (Matcher m = LABEL.matcher(text); m.find(); ) labels.add(m.group(1));
        return labels;
    }

    @Test
    public void liveRecognitionShowsEachFramesLabelsAndRates() {
        Device device = new Device().launchWithCamera();
        CaptureRequest request = device.fragment.previewRequest;
        assertNotNull(device.fragment.cameraDevice);
        // The preview asks for the fixed 30 to 30 range, one of the two ranges Device advertises,
        // rather than 15 to 30.
        assertEquals(new Range<>(30, 30), request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(3, (int) request.get(CaptureRequest.CONTROL_AF_MODE));

        String first = device.frame(SMALL, dark());
        // Rows 0 to 239 of this frame are white and the rest dark, so its labels must differ from
        // those of the all-dark first frame.
        String second = device.frame(SMALL, Device.Frame.of(640, 480, 30, new int[] {0, 0, 640, 240}));
        // %d takes the frame number; the rest asks for at least one lettered lowercase label and
        // both rate lines.
        String text = "Frame %d\n\n(?:[A-E]\\. [a-z]+\n)+\nAvg AI time: \\d+ ms \\(\\S+ fps\\)\nCamera capture: \\S+ fps";
        assertTrue(first, first.matches(String.format(text, 1)));
        assertTrue(second, second.matches(String.format(text, 2)));
        assertNotEquals(labels(first), labels(second));
    }

    @Test
    public void framesAreTakenOneAtATimeAndOnlyByTheirMode() {
        Device device = new Device().launchWithCamera();
        Device.Frame first = dark();
        Device.Frame whileBusy = dark();
        // deliver runs only the camera looper, so the result still waits on the main looper and
        // the first frame stays open and marked busy.
        device.deliver(SMALL, first);
        assertTrue(device.activity.isProcessing);
        // A frame that arrives while another is in progress is closed at once and never counted.
        device.deliver(SMALL, whileBusy);
        assertTrue(whileBusy.closed);
        assertFalse(first.closed);
        device.idle();
        assertTrue(first.closed);
        assertFalse(device.activity.isProcessing);

        Device.Frame large = Device.Frame.of(1280, 720, 30);
        // In this mode the large reader's frame is closed without being counted: the text still
        // shows the small frame's number 1, and the next small frame becomes number 2.
        assertTrue(device.frame(LARGE, large).startsWith("Frame 1\n"));
        assertTrue(large.closed);
        assertTrue(device.frame(SMALL, dark()).startsWith("Frame 2\n"));
    }

    @Test
    public void refusedCameraPermissionEndsTheActivityAfterTheRationale() {
        Device device = new Device();
        // With the rationale flag set, the app explains itself before it requests the camera.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        device.launch();
        // Grants any requests made during launch, so the only request left later is the camera's.
        device.answerPermissions(true);
        device.surfaceAvailable();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(device.activity.getString(R.string.request_permission), ((ShadowAlertDialog) shadowOf(rationale)).getMessage());
        // Accepting the rationale issues the camera request that is refused below.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();

        // Refusing brings a second, different dialog; its button finishes the activity without the
        // camera ever opening.
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), device.answerPermissions(false));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(rationale, error);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        assertTrue(device.activity.isFinishing());
        assertNull(device.fragment.cameraDevice);
    }

    @Test
    public void detectionDrawsABoxRoundEachBrightRegion() {
        Device device = new Device().launchWithCamera();
        // One tap moves from recognition to detection, which shows the overlay pad.
        device.tap(R.id.action_switch_mode);
        LinearLayout pad = device.view(R.id.renderPadLayout);
        assertEquals(View.VISIBLE, pad.getVisibility());

        // A 1280 by 720 frame at brightness 20 with two white rectangles, (128,64)-(384,224) and
        // (800,400)-(1056,560).
        String text = device.frame(LARGE, Device.Frame.of(1280, 720, 20, new int[] {128, 64, 384, 224}, new int[] {800, 400, 1056, 560}));
        assertTrue(text, text.startsWith("Frame 1\n\nDetection screen: 1280 x 720\nAvg AI time: "));
        RectOverlayView overlay = (RectOverlayView) pad.getChildAt(0);
        // The expected boxes are the white rectangles halved onto a 640 by 360 grid and then
        // stretched to the pad. For example, (128,64,384,224) becomes (64,32,192,112) before being
        // multiplied by x and y.
        float x = pad.getWidth() / 640f, y = pad.getHeight() / 360f;
        assertTrue(x > 0 && y > 0);
        assertEquals(Arrays.asList(
                new Rect(Math.round(64 * x), Math.round(32 * y), Math.round(192 * x), Math.round(112 * y)),
                new Rect(Math.round(400 * x), Math.round(200 * y), Math.round(528 * x), Math.round(280 * y))), overlay.rects);

        // A frame with no bright region leaves the overlay with an empty list, not the old boxes.
        device.frame(LARGE, Device.Frame.of(1280, 720, 20));
        assertEquals(Collections.emptyList(), overlay.rects);

        // Pausing the activity closes the camera and resuming reopens it. Detection mode is kept,
        // and the frame count starts again at 1.
        device.controller.pause();
        assertNull(device.fragment.cameraDevice);
        device.controller.resume();
        device.idle();
        assertNotNull(device.fragment.cameraDevice);
        assertTrue(device.frame(LARGE, Device.Frame.of(1280, 720, 20)).startsWith("Frame 1\n\nDetection screen: "));
    }

    @Test
    public void pauseStopsAndResumeRestartsTheRepeatingRequest() throws Exception {
        Device device = new Device().launchWithCamera();
        View pause = device.view(R.id.pause);
        View resume = device.view(R.id.resume);
        // A Mockito spy swapped into the fragment, so calls on the real session can be verified.
        CameraCaptureSession session = spy(device.fragment.captureSession);
        device.fragment.captureSession = session;
        device.frame(SMALL, dark());

        device.click(R.id.pause);
        verify(session).stopRepeating();
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(View.VISIBLE, resume.getVisibility());

        device.click(R.id.resume);
        // Resume restarts the same preview request on the camera handler, and its button stays
        // disabled until the session reports active.
        verify(session).setRepeatingRequest(device.fragment.previewRequest, null, device.fragment.backgroundHandler);
        assertFalse(resume.isEnabled());
        // The camera reports the session active again.
        ReflectionHelpers.<CameraCaptureSession.StateCallback>getField(session, "mStateCallback").onActive(session);
        device.idle();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, resume.getVisibility());
        // The count has restarted: one frame was shown before the pause, yet the next is again
        // Frame 1.
        assertTrue(device.frame(SMALL, dark()).startsWith("Frame 1\n"));

        device.controller.pause();
        assertNull(device.fragment.cameraDevice);
        device.controller.resume();
        device.idle();
        assertNotNull(device.fragment.cameraDevice);
    }

    @Test
    public void languageMenuItemAndSpinnerSwitchTheLabelSet() {
        Device device = new Device().launchWithCamera();
        LabelSource source = new LabelSource();
        List<String> english = labels(device.frame(SMALL, dark()));
        // The English labels come first, so the Chinese list is built by finding each label's
        // index in table 1 and reading table 0 at that index.
        List<String> chinese = new ArrayList<>();
        for (String label : english) {
            int index = 0;
            while (!source.getLabel(1, index).equals(label)) index++;
            chinese.add(source.getLabel(0, index));
        }

        device.tap(R.id.action_switch_lang);
        // After one tap the item's title reads 中文 while the labels are Chinese; a second tap
        // brings English back.
        assertEquals("中文", device.menuItem(R.id.action_switch_lang).getTitle());
        assertEquals(chinese, labels(device.frame(SMALL, dark())));
        device.tap(R.id.action_switch_lang);
        assertEquals("English", device.menuItem(R.id.action_switch_lang).getTitle());
        assertEquals(english, labels(device.frame(SMALL, dark())));

        Spinner languages = device.view(R.id.lang_spinner);
        // Spinner position 0 picks the Chinese table, the same one the menu item selects.
        languages.setSelection(0);
        device.idle();
        assertEquals(chinese, labels(device.frame(SMALL, dark())));
    }

    @Test
    public void threeQuickTapsShowProbabilitiesAndTheNextHidesThem() {
        Device device = new Device().launchWithCamera();
        // Taps are counted: two leave the percentages hidden, the third shows one after each label
        // line, and a fourth hides them again.
        device.tap(R.id.action_show_prob);
        device.tap(R.id.action_show_prob);
        assertFalse(device.frame(SMALL, dark()).contains("%)"));
        device.tap(R.id.action_show_prob);
        String shown = device.frame(SMALL, dark());
        assertTrue(shown, Pattern.compile("^A\\. [a-z]+ \\(\\d+\\.\\d%\\)$", Pattern.MULTILINE).matcher(shown).find());
        device.tap(R.id.action_show_prob);
        assertFalse(device.frame(SMALL, dark()).contains("%)"));
    }

    @Test
    public void switchModeItemCyclesModesWithTheirIcons() {
        Device device = new Device().launchWithCamera();
        MenuItem mode = device.menuItem(R.id.action_switch_mode);
        device.tap(R.id.action_switch_mode);
        // The icon after the first tap is gallery_icon; after the second it is pedestrian_icon
        // again.
        assertEquals(R.drawable.gallery_icon, shadowOf(mode.getIcon()).getCreatedFromResId());
        // Without gallery files mode 2 falls back to 0, the camera still open.
        device.tap(R.id.action_switch_mode);
        assertEquals(R.drawable.pedestrian_icon, shadowOf(mode.getIcon()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, device.view(R.id.renderPadLayout).getVisibility());
        assertNotNull(device.fragment.cameraDevice);
    }

    @Test
    public void cameraFaultsAreReportedAsTheCodeHandlesThem() {
        Device device = new Device().launchWithCamera();
        CameraCaptureSession session = device.fragment.captureSession;
        // A failed session configuration only shows a Failed toast, and the activity carries on.
        ReflectionHelpers.<CameraCaptureSession.StateCallback>getField(session, "mStateCallback").onConfigureFailed(session);
        device.idle();
        assertTrue(ShadowToast.showedToast("Failed"));
        assertFalse(device.activity.isFinishing());

        CameraDevice camera = device.fragment.cameraDevice;
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(camera, "mDeviceCallback");
        // The device error is raised on the camera thread, where the real callback runs; it closes
        // the camera and finishes the activity.
        device.fragment.backgroundHandler.post(() -> callback.onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE));
        device.idle();
        assertNull(device.fragment.cameraDevice);
        assertTrue(device.activity.isFinishing());
    }
}
