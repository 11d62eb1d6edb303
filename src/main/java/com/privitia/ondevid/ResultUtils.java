/*
 * Helpers for camera setup and result decoding: choosing a frame-rate range, choosing the
 * supported size nearest in area to a target, and turning a packed result buffer into a timestamp
 * and label text.
 */
package com.privitia.ondevid;

import android.util.Range;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final
class ResultUtils {

    public static
    Range<Integer> selectFpsRange(Range<Integer>[] fpsRanges) {
        Range<Integer> fps;
        // With no ranges offered, a fixed 30 to 30 range is used.
        if (fpsRanges.length == 0) {
             fps = new Range<>(30, 30);
        } else {
            // pick the range with the highest lower bound
            int best = 0;
            for (int j = 1; j < fpsRanges.length; j++) {
                int v = fpsRanges[j].getLower();
                // A strict comparison keeps the earliest range on ties, so lower bounds 15, 30, 30
                // pick index 1.
                if (v > fpsRanges[best].getLower()) best = j;
            }
            fps = new Range<>(fpsRanges[best].getLower(),
                                                       fpsRanges[best].getUpper());
        }
        return fps;
    }

    public static
    Size closestSize(int targetWidth, int targetHeight, Size[] supportedSizes) {
        Size sz;
        // With no supported sizes, the target itself is returned.
        if (supportedSizes.length == 0)
            sz = new Size(targetWidth, targetHeight);
        else {
            int best = 0;
            // Only pixel area counts, not aspect ratio: for a 1280x720 target (921600), 640x480
            // (diff 614400) beats 1920x1080 (diff 1152000).
            int area = targetWidth*targetHeight;
            int  diff = Math.abs(area - supportedSizes[0].getWidth()*supportedSizes[0].getHeight());
            for (int j=1; j<supportedSizes.length; j++) {
                int diff1 = Math.abs(area - supportedSizes[j].getWidth()*supportedSizes[j].getHeight());
                if (diff1<diff) {
                    diff = diff1;
                    best = j;
                }
            }
            sz = new Size(supportedSizes[best].getWidth(), supportedSizes[best].getHeight());
        }
        return sz;
    }


    //   Integer: output time, Integer: labelCnt, then labelCnt * (Integer: label index, Float: confidence)

    public static
    List<Object> parseResult(ByteBuffer out, RenderSettings renderSettings) {
        // Each read advances the buffer position in its byte order, so the buffer must sit at the
        // start of the record.
        long outputTime = out.getInt();
        int labelCnt = out.getInt();
        LabelSource labels = renderSettings.labels;
        String sText = "";
        for (int x=0; x<labelCnt; x++) {
            int labelIdx = out.getInt();
            float conf = out.getFloat();
            // Entries are lettered A, B, C and so on by position.
            char c = (char)('A'+x);
            // Mode 0 looks labels up in source 0, and every other mode uses source 1.
            switch (renderSettings.labelMode) {
                case 0: sText += c + ". " + labels.getLabel(0, labelIdx); break;
                default: sText  += c + ". " + labels.getLabel(1, labelIdx);
            }
            // Confidence becomes a one-decimal percent, so 0.873 gives "(87.3%)".
            if (renderSettings.showPercent)
                sText = sText + " (" + String.format("%.1f" ,conf*100) + "%)\n";
            else
                sText += "\n";
        }

        // Index 0 holds the time as a Long widened from the int read, and index 1 holds the text.
        List<Object> outs = new ArrayList<>(/*capacity*/2) ;
        outs.add(outputTime); outs.add(sText);
        return outs;
    }
}
