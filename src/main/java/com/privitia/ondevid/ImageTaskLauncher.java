/*
 * Starts two background tasks for one position in a file list: a ThumbnailLoader for the image
 * view, and an ImageInfoTask that processes the file and shows its label.
 */
package com.privitia.ondevid;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * 为列表中指定位置的图片启动缩略图加载和处理任务。
 */
public final class ImageTaskLauncher {
    ImageView imageView;
    TextView textView;
    List<File> files;
    ExerciseProcessor processor;
    BatchSummaryTask infoPanel;

    public ImageTaskLauncher(ImageView imageView, TextView textView,
                             List<File> files, ExerciseProcessor processor){
        this.imageView = imageView;
        this.textView = textView;
        this.files = files;
        this.processor = processor;
        infoPanel = null;
    }

    public final void loadRange(int index, int total){
        // A negative index, a null list, or an index past the list end or not below total starts
        // nothing, which also ends a chain from ImageInfoTask.
        if (index >= 0 && files != null && index < files.size()
            && index < total){
            File imgFile = files.get(index);
            ThumbnailLoader thumbnailLoader = new ThumbnailLoader(imageView);
            ImageInfoTask infoTask = new ImageInfoTask(textView, processor, this);
            // Passing infoPanel on lets the last task of a chain show the summary.
            infoTask.infoPanel = infoPanel;
            thumbnailLoader.execute(new File[]{imgFile});
            infoTask.execute(imgFile, index, total);
        }
    }
}
