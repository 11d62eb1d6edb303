/*
 * Runs one image file through the native naExercise call and builds a label from the parsed
 * result: the native time, I/O time as the rest of the worker's elapsed time, the start time as a
 * clock reading, and a speed. setFile chooses the file, performWork makes the call, and
 * measureCost reads the output buffer afterwards.
 */
package com.privitia.ondevid;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 对单个图片文件调用本地方法naExercise，
 * 并生成包含耗时、开始时间和速度的结果文本。
 */
public final class ExerciseProcessor extends TimedWorker {
    private File file;

    public ExerciseProcessor(DemoActivity activity, ByteBuffer buffer, RenderSettings renderSettings){
        super(activity, buffer, renderSettings);
        allocateBuffer(48);
    }

    @Override
    protected final long measureCost(){
        List result = ResultUtils.parseResult(this.directBuffer, settings);
        long elapsed = (Long)result.get(0);
        label = (String)result.get(1);
        // startTime is split with no time-zone offset, so the hour comes straight from the
        // millisecond count: 13 h becomes 01 pm, and 0 h stays 00 am.
        long hours = TimeUnit.MILLISECONDS.toHours(startTime);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(startTime);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(startTime);
        long hour12 = hours % 24;
        hour12 = (hour12 > 12L) ? (hour12 - 12) : hour12;
        String period = (hours % 24 >= 12L) ? "pm" : "am";
        minutes %= 60;
        seconds %= 60;
        String timeText = String.format("%02d:%02d:%02d %s",
                hour12, minutes, seconds, period);
        label = label + "\n";
        // I/O time is the worker's whole elapsed time minus the native time read from the buffer.
        label = label + "I/O time: " + (this.elapsed - elapsed) + " ms\n";
        label = label + "AI started at " + timeText + "\n";
        label = label + "AI ran for " + elapsed + " ms\n";
        label = label + String.format("Speed: %3.1f fps", 1e3d / this.elapsed);
        return elapsed;
    }

    public final synchronized void setFile(File newFile){file = newFile;}

    @Override
    protected final void performWork(){
        if(file != null) {
            String fullPath = this.file.getAbsolutePath();
            ((Buffer) directBuffer).rewind();
            activity.naExercise(weights, directBuffer, fullPath);
        }
    }
}
