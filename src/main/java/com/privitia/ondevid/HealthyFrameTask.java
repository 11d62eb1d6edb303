/*
 * Runs one camera frame through a HealthyProcessor on a background thread, then on the UI thread
 * shows its label with the capture frame rate, closes the frame and stops the processor.
 */
package com.privitia.ondevid;

import android.media.Image;
import android.os.AsyncTask;
import android.widget.TextView;

/**
 * 在后台用HealthyProcessor处理一帧相机图像，并显示结果文本和帧率。
 */
public final class HealthyFrameTask extends AsyncTask{
    private TextView textView;
    private Image image;
    private HealthyProcessor processor;
    int frameCount;
    public HealthyFrameTask(TextView textView, HealthyProcessor healthyProcessor){
        this.textView = textView;
        processor = healthyProcessor;
        frameCount = 0;
    }
    @Override protected final Object  doInBackground(Object[] params){
        image = ((Image[]) params)[0];
        processor.setImage(image);
        processor.run();
        return processor.getLabel();
    }
    @Override protected final void onPostExecute(Object result) {
        String label = (String)result;
        long lastOnTime = processor.resetTime;
        long nowTime = processor.now();
        // The capture rate is frameCount frames over the ms since resetTime, times 1000; 30 frames
        // over 1500 ms gives 20.0 fps.
        String text = String.format("\nCamera capture: %3.1f fps",
                1e3 * frameCount / (nowTime - lastOnTime));
        textView.setText(label + text);
        image.close();
        image = null;
        processor.stop();
    }
}
