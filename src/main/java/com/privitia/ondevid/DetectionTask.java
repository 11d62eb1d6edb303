/*
 * Runs one camera frame through a DateProcessor on a background thread, then on the UI thread
 * scales the found boxes onto a RectOverlayView, shows the label with a capture frame rate, closes
 * the frame and stops the processor. The Image arrives as the first execute argument and is kept
 * so that onPostExecute can close it.
 */
package com.privitia.ondevid;

import android.graphics.Rect;
import android.media.Image;
import android.os.AsyncTask;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 在后台用DateProcessor处理一帧相机图像，
 * 然后在覆盖层上显示检测框，并显示结果文本和帧率。
 */
public final class DetectionTask extends AsyncTask{
    private RectOverlayView overlay;
    private TextView textView;
    private Image image;
    int frameCount;
    private DateProcessor detector;
    public DetectionTask(RectOverlayView overlayView, TextView textView, DateProcessor dateProcessor){
        overlay = overlayView;
        this.textView = textView;
        detector = dateProcessor;
        frameCount = 0;
    }
    @Override protected final Object  doInBackground(Object[] params){
        image = ((Image[]) params)[0];
        detector.setImage(image);
        detector.run();
        return detector.getLabel();
    }
    @Override protected final void onPostExecute(Object result) {
        String label = (String) result;
        int rawHeight = detector.height;
        int rawWidth = detector.width;
        List<Rect> faces  = detector.rects;
        // 按覆盖层的尺寸换算检测框。
        RectOverlayView overlayView = overlay;
        // With no list or no frame size, the overlay's boxes are cleared so that none are drawn.
        if (faces == null || rawHeight <= 0 || rawWidth <= 0)
            overlayView.rects = null;
        else {
            // Scales from frame pixels to overlay pixels: an overlay 1280 wide over a 640-wide
            // frame gives a ratio of 2, so left 100 becomes 200.
            float heightRatio = (float)overlayView.layout.getHeight() / (float)rawHeight;
            float widthRatio = (float)overlayView.layout.getWidth() / (float)rawWidth;
            overlayView.rects = new ArrayList(faces.size());
            for(Rect face : faces){
                int left = Math.round(face.left * widthRatio);
                int right = Math.round(face.right * widthRatio);
                int top = Math.round(face.top * heightRatio);
                int bottom = Math.round(face.bottom * heightRatio);
                overlayView.rects.add(new Rect(left, top, right, bottom));
            }
        }
        overlay.invalidate();

        // 测算相机帧率。
        long lastOnTime = detector.resetTime;
        long nowTime = detector.now();
        String captureView = String.format("\nCamera capture: %3.1f fps",
                1e3 * frameCount / (nowTime - lastOnTime));
        textView.setText(label + captureView);

        // 释放相机图像。
        image.close();
        image = null;
        detector.stop();
    }
}
