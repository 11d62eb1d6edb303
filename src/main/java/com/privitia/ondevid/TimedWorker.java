/*
 * Base for a runnable job that times each call of the subclass's performWork. run holds the
 * object's lock while timing the work, then adds measureCost to totalCost and the rest of the
 * elapsed time to totalLag. resetTimer, also synchronized, zeroes these totals. Times are
 * wall-clock milliseconds shifted by the settings' raw time-zone offset.
 */
package com.privitia.ondevid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public
abstract class TimedWorker implements Runnable {
    protected DemoActivity activity;
    protected long startTime = 0;
    protected long elapsed = 0;
    protected String label = "";
    protected ByteBuffer weights;
    long resetTime = 0;
    long totalLag = 0;
    long totalCost = 0;
    int count = 0;

    protected RenderSettings settings;
    public final
    long now() {
        return settings.timeZoneOffset + System.currentTimeMillis();
    }

    public final String getLabel() {
        return label;
    }

    public final
    synchronized void resetTimer() {
        resetTime = now();
        totalLag = 0;
        totalCost = 0;
        count = 0;
    }

    public
    TimedWorker(DemoActivity activity, ByteBuffer buffer, RenderSettings renderSettings) {
        this.activity = activity;
        weights = buffer;
        // allocateBuffer does not read settings, but resetTimer must follow the settings
        // assignment because now() does.
        allocateBuffer(0);
        settings = renderSettings;
        resetTimer();
    }

    protected
    ByteBuffer directBuffer;
    public final
    void allocateBuffer(int capacity) {
        // A negative capacity clamps to zero.
        directBuffer = ByteBuffer.allocateDirect(Math.max(0, capacity));
        directBuffer = directBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    protected
    abstract void performWork();
    protected
    abstract long measureCost();

    public final
      void stop() {
        activity.isProcessing = false;
    }

    @Override
    public
    void run() {
        synchronized (this) {
            long timeZoneOffset = settings.timeZoneOffset;
            startTime = System.currentTimeMillis() + timeZoneOffset;
            performWork();
            elapsed = System.currentTimeMillis() + timeZoneOffset - startTime;
            long cost = measureCost();
            count++;
            totalCost += cost;
            // Lag is clamped at zero, so elapsed 40 with cost 55 adds nothing.
            totalLag += Math.max(0, elapsed-cost);
        }
    }
}
