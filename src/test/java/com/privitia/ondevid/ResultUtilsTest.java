/*
 * Tests for ResultUtils, run under Robolectric so that android.util.Range and Size behave as on a
 * device. They check how it picks a frame-rate range and a size from the candidates it is given,
 * and how it turns a little-endian output buffer into a leading number and a label text shaped by
 * RenderSettings.
 */
package com.privitia.ondevid;

import static org.junit.Assert.assertEquals;

import android.util.Range;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResultUtilsTest {
    @SuppressWarnings("unchecked")
    private static Range<Integer>[] ranges(int... bounds) {
        // Bounds are taken in pairs and the length is halved with rounding down, so ranges(15, 30,
        // 30, 30) gives [15, 30] and [30, 30], and an odd last value is dropped.
        Range<Integer>[] ranges = new Range[bounds.length / 2];
        for (int i = 0; i < ranges.length; i++) ranges[i] = new Range<>(bounds[2 * i], bounds[2 * i + 1]);
        return ranges;
    }

    @Test
    public void fpsRangeWithTheHighestLowerBoundWinsAndTheFirstKeepsATie() {
        assertEquals(new Range<>(30, 30), ResultUtils.selectFpsRange(ranges(15, 30, 30, 30, 30, 60)));
        assertEquals(new Range<>(24, 24), ResultUtils.selectFpsRange(ranges(7, 15, 24, 24, 15, 30)));
        // With no candidates at all, [30, 30] is returned.
        assertEquals(new Range<>(30, 30), ResultUtils.selectFpsRange(ranges()));
    }

    @Test
    public void closestSizeComparesAreasAndTheFirstKeepsATie() {
        Size[] sizes = {new Size(1280, 720), new Size(800, 384), new Size(640, 480)};
        // 800x384 and 640x480 both have an area of 307200, the same as the request, so the earlier
        // entry wins the tie.
        assertEquals(new Size(800, 384), ResultUtils.closestSize(640, 480, sizes));
        assertEquals(new Size(1280, 720), ResultUtils.closestSize(1920, 1080, sizes));
        // With no candidates, the requested size itself comes back.
        assertEquals(new Size(500, 400), ResultUtils.closestSize(500, 400, new Size[0]));
    }

    @Test
    public void parseResultReadsLittleEndianLabelsInTheChosenSet() {
        ByteBuffer out = ByteBuffer.allocateDirect(48).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: the leading int 12, a count of 2, then two pairs of a label index and a float
        // score, so 24 of the 48 bytes are used.
        out.putInt(12).putInt(2).putInt(3).putFloat(0.875f).putInt(0).putFloat(0.125f);
        RenderSettings settings = new RenderSettings();
        out.rewind();
        // Default settings give the English label set with no percentages.
        assertEquals(Arrays.asList(12L, "A. car\nB. person\n"), ResultUtils.parseResult(out, settings));
        settings.labelMode = 0;
        settings.showPercent = true;
        out.rewind();
        assertEquals(Arrays.asList(12L, "A. 汽车 (87.5%)\nB. 人 (12.5%)\n"), ResultUtils.parseResult(out, settings));
        out.rewind();
        // Sets the count at byte offset 4 to zero: the leading value is still read, but the label
        // text is empty.
        out.putInt(4, 0);
        assertEquals(Arrays.asList(12L, ""), ResultUtils.parseResult(out, settings));
    }
}
