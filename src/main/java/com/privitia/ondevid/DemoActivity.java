/*
 * Main screen: loads the native library when the class loads, declares the native entry points
 * that the processors call through this activity, sets up a transparent toolbar, and adds
 * CameraDemoFragment to R.id.container on first creation only.
 */
package com.privitia.ondevid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.nio.ByteBuffer;

/**
 * 主界面，加载本地库，并在首次启动时把CameraDemoFragment放入R.id.container。
 */
public class DemoActivity extends android.support.v7.app.AppCompatActivity {
    static {System.loadLibrary("guava");}
    /**
     * Takes the Y, U and V arrays with their pixel and row strides along with weights and an
     * output buffer; HealthyProcessor passes 0 for both width and height.
     */
    public native void naEatHealthy(
            ByteBuffer weights, ByteBuffer output,
            byte[] yArray, int yPixelStride, int yRowStride,
            byte[] uArray, int uPixelStride, int uRowStride,
            byte[] vArray, int vPixelStride, int vRowStride,
            int width, int height);
    public native void naEatKiwi(String path, int index, ByteBuffer weights, ByteBuffer input);
    public native int naGetDevInd(String key, ByteBuffer buf);
    /**
     * DateProcessor calls this and reads its output as a time, a box count and the boxes.
     */
    public native void naEatDate(
            ByteBuffer weights, ByteBuffer output, int maxDetections, int rotation, int height,
            int width, byte[] yArray, int yPixelStride, int yRowStride,
            byte[] uArray, int uPixelStride, int uRowStride, byte[] vArray, int vPixelStride,
            int vRowStride);
    public native void naEatSalad(String path);
    public native void naExercise(ByteBuffer weights, ByteBuffer output, String path);

    boolean loaded = false;
    // Set while one camera frame is processed; TimedWorker.stop() clears it.
    volatile boolean isProcessing = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        // After a recreation the fragment manager restores the fragment itself, so replacing it
        // again would add a second copy.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(
                    R.id.container, CameraDemoFragment.newInstance()).commit();
    }
    /**
     * Returning true makes the inflated menu show.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
