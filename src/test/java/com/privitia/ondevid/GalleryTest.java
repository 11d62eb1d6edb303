/*
 * Robolectric tests of the gallery mode. Files are written to a folder under public Downloads; the
 * tests then switch modes by menu or spinner and check each row's thumbnail and text, the batch
 * card run and its summary, and the return to the camera. Expected recognition text comes from
 * running a separate ExerciseProcessor on the same file, with the timings cut off because they
 * differ between runs. Two lower-level tests drive ImageTaskLauncher's range handling and
 * ExerciseProcessor's label text directly.
 */
package com.privitia.ondevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** Two images, written out of name order, and a file that is no image. */
    private static List<File> addFiles(Device device) throws IOException {
        // The folder name comes from the app's gallery_dir_name string, so the test writes where
        // the app reads.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                device.activity.getString(R.string.gallery_dir_name));
        dir.mkdirs();
        // b is written before a, so rows in a, b, c order show the gallery sorts by name; the
        // returned list is already in that order.
        File b = png(new File(dir, "b.png"), 40, 30, Color.WHITE);
        File a = png(new File(dir, "a.png"), 16, 12, Color.BLACK);
        // c.txt holds plain text, and because invalid image data is disallowed it decodes to no
        // bitmap.
        File c = new File(dir, "c.txt");
        Files.write(c.toPath(), "no image here".getBytes(StandardCharsets.UTF_8));
        return Arrays.asList(a, b, c);
    }

    private static File png(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the size and colour come back unchanged for the thumbnail width
            // checks.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String firstLine(TextView view) {
        return view.getText().toString().split("\n")[0];
    }

    /** What the app's processor reports for the file, up to its timings. */
    private static String result(Device device, File file) {
        // A fresh processor, with null as its second argument, runs synchronously on this thread.
        ExerciseProcessor processor = new ExerciseProcessor(device.activity, null, new RenderSettings());
        processor.setFile(file);
        processor.run();
        // The result is cut at the first I/O time line, because that line and everything after it
        // change between runs.
        return processor.getLabel().split("\nI/O time")[0];
    }

    /** The camera area shows, the gallery is hidden and the camera is open. */
    private static void assertCameraShown(Device device) {
        assertEquals(View.GONE, device.view(R.id.demoGalLayout).getVisibility());
        assertEquals(View.VISIBLE, device.view(R.id.demoCamLayout).getVisibility());
        assertNotNull(device.fragment.cameraDevice);
    }

    private static void selectMode(Device device, int mode) {
        ((Spinner) device.view(R.id.demoMode_spinner)).setSelection(mode);
        device.idle();
    }

    @Test
    public void galleryShowsEachFileSortedWithItsThumbnailAndResult() throws IOException {
        RuntimeEnvironment.setQualifiers("h1200dp"); // a screen tall enough for all three rows
        Device device = new Device().launchWithCamera();
        // Grants whatever the launch asked for before the files are read.
        device.answerPermissions(true);
        List<File> files = addFiles(device);
        // Two taps go from recognition to detection to the gallery; with files present, the
        // gallery opens and the camera closes.
        device.tap(R.id.action_switch_mode);
        device.tap(R.id.action_switch_mode);

        assertNull(device.fragment.cameraDevice);
        assertEquals(View.GONE, device.view(R.id.demoCamLayout).getVisibility());
        assertEquals(View.VISIBLE, device.view(R.id.demoGalLayout).getVisibility());
        RecyclerView list = device.view(R.id.galrecview);
        // Three rows for two images and one non-image: a file that fails to decode still gets a
        // row.
        assertEquals(3, list.getChildCount());
        String[] results = new String[3];
        ImageView[] thumbnails = new ImageView[3];
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            results[i] = result(device, files.get(i));
            String text = ((TextView) row.findViewById(R.id.galrow_txt)).getText().toString();
            // Row i shows Image i+1, a blank line, the same result an independent processor gives,
            // and then the timings.
            assertTrue(text, text.startsWith("Image " + (i + 1) + "\n\n" + results[i] + "\nI/O time: "));
            thumbnails[i] = row.findViewById(R.id.galrow_img);
        }
        assertNotEquals(results[0], results[1]);
        // The row text, both summaries and the card text must each reach 4.5:1 on white.
        for (View text : Arrays.<View>asList(list.getChildAt(0).findViewById(R.id.galrow_txt), device.view(R.id.batch_summary),
                device.view(R.id.avg_summary), device.view(R.id.fakecardtxt))) assertTrue(Device.readsOnWhite(text));
        assertEquals(16, ((BitmapDrawable) thumbnails[0].getDrawable()).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) thumbnails[1].getDrawable()).getBitmap().getWidth());
        // The undecodable file's thumbnail falls back to the dark background colour.
        assertEquals(device.activity.getColor(android.R.color.background_dark), ((ColorDrawable) thumbnails[2].getDrawable()).getColor());

        device.tap(R.id.action_switch_mode);
        assertCameraShown(device);
    }

    @Test
    public void batchRunProcessesEachImageInTurnInTheCardThenSummarises() throws IOException {
        Device device = new Device().launchWithCamera();
        addFiles(device);
        selectMode(device, 2);
        View button = device.view(R.id.scroll_once);
        TextView card = device.view(R.id.fakecardtxt);

        // The run disables the button and swaps the list for the card until the last image is
        // done.
        button.performClick();
        assertFalse(button.isEnabled());
        assertEquals(View.GONE, device.view(R.id.galrecview).getVisibility());
        assertEquals(View.VISIBLE, device.view(R.id.fakeCardLayout).getVisibility());
        List<String> shown = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Stepping the main looper one task at a time catches every card state. Collecting
        // distinct first lines shows images 1 to 3 in order, each once.
        while (!main.isIdle()) {
            main.runOneTask();
            if (!card.getText().toString().isEmpty() && !shown.contains(firstLine(card))) shown.add(firstLine(card));
        }
        assertEquals(Arrays.asList("Image 1", "Image 2", "Image 3"), shown);

        String batch = ((TextView) device.view(R.id.batch_summary)).getText().toString();
        String average = ((TextView) device.view(R.id.avg_summary)).getText().toString();
        // The batch summary gives the count, the total seconds to one decimal and the rate; the
        // other summary gives the average I/O and AI times in milliseconds.
        assertTrue(batch, batch.matches("Total images: 3\nTotal time: \\d+\\.\\d s\nSpeed: \\S+ fps"));
        assertTrue(average, average.matches("Avg I/O time: \\d+\\.\\d ms\nAvg AI time: \\d+\\.\\d ms"));
        assertEquals(View.VISIBLE, device.view(R.id.galrecview).getVisibility());
        assertEquals(View.GONE, device.view(R.id.fakeCardLayout).getVisibility());
        assertTrue(button.isEnabled());
    }

    @Test
    public void modeSpinnerOpensTheGalleryOnlyWithFilesAndReturnsToTheCamera() throws IOException {
        Device device = new Device().launchWithCamera();
        // Without files, choosing the gallery leaves the camera in place.
        selectMode(device, 2);
        assertCameraShown(device);

        addFiles(device);
        // Selecting 0 first makes the following 2 a change of selection, so it is acted on.
        selectMode(device, 0);
        selectMode(device, 2);
        assertEquals(View.VISIBLE, device.view(R.id.demoGalLayout).getVisibility());
        assertNull(device.fragment.cameraDevice);
        device.click(R.id.scroll_once);
        assertFalse(((TextView) device.view(R.id.batch_summary)).getText().toString().isEmpty());

        // Leaving the gallery blanks both summaries and reopens the camera.
        selectMode(device, 0);
        assertEquals("", ((TextView) device.view(R.id.batch_summary)).getText().toString());
        assertEquals("", ((TextView) device.view(R.id.avg_summary)).getText().toString());
        assertCameraShown(device);

        // Detection runs the camera too: the gallery is entered and left from it the same way.
        selectMode(device, 1);
        selectMode(device, 2);
        assertNull(device.fragment.cameraDevice);
        selectMode(device, 1);
        assertCameraShown(device);
    }

    @Test
    public void aChainEndsAtItsTotalAndOnlyABatchChainSummarises() throws IOException {
        Device device = new Device().launch();
        List<File> files = addFiles(device);
        TextView text = new TextView(device.activity);
        TextView batch = new TextView(device.activity);
        ExerciseProcessor processor = new ExerciseProcessor(device.activity, null, new RenderSettings());
        ImageTaskLauncher launcher = new ImageTaskLauncher(new ImageView(device.activity), text, files, processor);

        // Each of these ranges is refused before any image is processed: (3,4) reaches past the
        // three files, (1,1) is empty, and (-1,3) starts below zero.
        launcher.loadRange(3, 4);
        launcher.loadRange(1, 1);
        launcher.loadRange(-1, 3);
        device.idle();
        assertEquals(0, processor.count);
        // Indexes 1 and 2 run as a chain with the end exclusive, so the last text is Image 3 and
        // the processor ran twice.
        launcher.loadRange(1, 3);
        device.idle();
        assertEquals("Image 3", firstLine(text));
        assertEquals(2, processor.count);

        // With an info panel set, the chain summarises when it ends; 1 is passed as lastRow.
        launcher.infoPanel = new BatchSummaryTask(new View(device.activity), new RecyclerView(device.activity),
                batch, new TextView(device.activity), new android.widget.Button(device.activity), 1);
        launcher.loadRange(0, 2);
        device.idle();
        assertEquals("Image 2", firstLine(text));
        // The total is 4, not 2: it equals processor.count, which still includes the two images of
        // the earlier chain.
        assertTrue(batch.getText().toString().startsWith("Total images: 4\n"));
    }

    @Test
    public void exerciseTextGivesIoTimeClockTimeAndSpeed() {
        ExerciseProcessor processor = new ExerciseProcessor(null, null, new RenderSettings());
        // Each case is a start time in milliseconds and the elapsed total; the first start is
        // 13:05:09, shown as 01:05:09 pm.
        long[][] cases = {{13 * 3600_000L + 5 * 60_000L + 9_000L, 120}, {0, 90}, {12 * 3600_000L, 200}};
        String[] expected = {"01:05:09 pm", "00:00:00 am", "12:00:00 pm"};
        for (int i = 0; i < cases.length; i++) {
            // The record is read little-endian: first 90, the value measureCost returns, then 1, 2
            // and 0.5. The label dog is index 2 of LabelSource's English table.
            ByteBuffer out = processor.directBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The buffer is rewound before writing because each pass reuses it; the final rewind
            // leaves it at 0 for the reader.
            out.rewind();
            out.putInt(90).putInt(1).putInt(2).putFloat(0.5f).rewind();
            processor.startTime = cases[i][0];
            processor.elapsed = cases[i][1];
            assertEquals(90, processor.measureCost());
            // I/O time is elapsed minus AI time, and speed is 1000 over elapsed: for 120 ms that
            // gives 30 ms and 8.3 fps.
            assertEquals("A. dog\n\nI/O time: " + (cases[i][1] - 90) + " ms\nAI started at " + expected[i]
                    + "\nAI ran for 90 ms\nSpeed: " + String.format("%3.1f", 1e3 / cases[i][1]) + " fps", processor.getLabel());
        }
    }
}
