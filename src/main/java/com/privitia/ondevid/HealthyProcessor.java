/*
 * Runs one camera frame at a time through the native naEatHealthy call and builds a per-frame
 * label with a running average. setImage hands over the frame, performWork copies the Y, U and V
 * planes into arrays and calls the native side with the 48-byte output buffer, and measureCost
 * parses that buffer with ResultUtils into a time and a text.
 */
package com.privitia.ondevid;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 逐帧处理相机Image，调用本地方法naEatHealthy并生成结果文本。
 */
public final class HealthyProcessor extends TimedWorker{
    private Image image;

    public HealthyProcessor(DemoActivity activity, ByteBuffer buffer, RenderSettings renderSettings){
        super(activity, buffer, renderSettings);
        allocateBuffer(48);
    }
    @Override
    protected final long measureCost(){
        long count = this.count + 1;
        // The parsed list is read as the time in ms at index 0 and the result text at index 1.
        List result = ResultUtils.parseResult(this.directBuffer, settings);
        label = "Frame " + count + "\n\n";
        long elapsed = (Long)result.get(0);
        label = label + (String)result.get(1);
        // For frame 5, a prior total of 400 ms plus 100 ms now averages 500 / 5 = 100 ms, or 10.0
        // fps.
        double totalTime = this.totalCost + elapsed;
        long avgTime = Math.round(totalTime / count);
        label = label + "\n";
        label = label + String.format(
                "Avg AI time: %d ms (%3.1f fps)",
                avgTime, 1e3d * count / totalTime);
        return elapsed;
    }

    public final synchronized void setImage(Image image){
        this.image = image;
    }

    @Override
    protected final void performWork(){
        // Does nothing until setImage has supplied a frame.
        if(image != null) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            byte[]yRef = new byte[yBuffer.remaining()];
            yBuffer.get(yRef);
            byte[]uRef = new byte[uBuffer.remaining()];
            uBuffer.get(uRef);
            byte[]vRef = new byte[vBuffer.remaining()];
            vBuffer.get(vRef);
            ((Buffer) directBuffer).rewind();
            activity.naEatHealthy(
                    this.weights, directBuffer,
                    yRef, planes[0].getPixelStride(), planes[0].getRowStride(),
                    uRef, planes[1].getPixelStride(), planes[1].getRowStride(),
                    vRef, planes[2].getPixelStride(), planes[2].getRowStride(),
                    0, 0);
        }
    }
}
