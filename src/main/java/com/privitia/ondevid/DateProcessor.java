/*
 * Runs one camera frame at a time through the native naEatDate call and turns its output into face
 * rectangles and a text label. setImage hands over the frame, performWork copies the three YUV
 * planes into arrays and calls the native side with the shared output buffer, and measureCost then
 * reads the timing and boxes back from that buffer. rects is replaced by a new list each frame,
 * and DetectionTask reads it on the UI thread.
 */
package com.privitia.ondevid;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 逐帧处理相机Image，调用本地方法naEatDate，
 * 并从输出缓冲区读出检测框和耗时。
 */
public final class DateProcessor extends TimedWorker{
    private Image image;
    private Bitmap frameBitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
    int height = 360;
    int width = 640;
    private int maxDetections = 1000;
    private int rotation;
    List<Rect> rects;

    public DateProcessor(DemoActivity activity, ByteBuffer buffer, RenderSettings renderSettings){
        super(activity, buffer, renderSettings);
        // Room for two leading ints plus four ints per box, at four bytes each: (1000 * 4 + 2) * 4
        // = 16008 bytes.
        allocateBuffer((maxDetections * 4 + 2) * 4);
        rotation = 1;
        rects = new ArrayList<Rect>();
    }
    @Override
    protected final long measureCost(){
        // Counts this frame together with the frames counted so far.
        long count = this.count + 1;
        ByteBuffer outputBuffer = directBuffer;
        // Reads the buffer relatively from where performWork rewound it: an int time in ms, an int
        // box count, then left, top, right and bottom for each box.
        long elapsed = outputBuffer.getInt();
        int facesCount = outputBuffer.getInt();
        List<Rect> facesList = new ArrayList<Rect>(facesCount);
        for(int i = 0; i < facesCount; i++) {
            int left = outputBuffer.getInt();
            int top = outputBuffer.getInt();
            int right = outputBuffer.getInt();
            int bottom = outputBuffer.getInt();
            facesList.add(new Rect(left, top, right, bottom));
        }
        label = "Frame " + count + "\n\n";
        rects = facesList;
        // Averages over all frames including this one: totalCost 900 ms over 9 frames plus 100 ms
        // now gives 1000 / 10 = 100 ms and 10.0 fps.
        double totalTime = this.totalCost + elapsed;
        long avgTime = Math.round(totalTime / count);
        // The label shows twice the frame size, 1280 x 720 for the 640 x 360 frame.
        label = label + String.format(
                "Detection screen: %d x %d",
                width * 2, height * 2);
        label = label + String.format(
                "\nAvg AI time: %d ms (%3.1f fps)",
                avgTime, 1e3d * count / totalTime);
        return elapsed;
    }

    public final synchronized void setImage(Image newImage){
        image = newImage;
    }

    @Override
    protected final void performWork(){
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
            // The buffer is rewound just before this call so the native output starts where
            // measureCost begins reading.
            activity.naEatDate(this.weights, directBuffer,
                    maxDetections, rotation, height, width,
                    yRef, planes[0].getPixelStride(), planes[0].getRowStride(),
                    uRef, planes[1].getPixelStride(), planes[1].getRowStride(),
                    vRef, planes[2].getPixelStride(), planes[2].getRowStride());
        }
    }
}
