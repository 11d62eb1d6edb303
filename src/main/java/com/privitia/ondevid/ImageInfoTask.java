/*
 * Processes one image file in the background and, on the UI thread, shows its label headed with
 * the image number. It then chains: through the launcher it starts the next file until the last
 * index of the range is done, and at that point, if an infoPanel is set, fills the panel with
 * totals and averages from the shared ExerciseProcessor. Arguments arrive as the file, the index
 * and an optional total.
 */
package com.privitia.ondevid;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.io.File;

/**
 * 在后台处理一张图片并显示结果，然后接着处理下一张，
 * 全部处理完后在汇总面板上显示统计信息。
 */
public final class ImageInfoTask extends AsyncTask{
    private TextView textView;
    private ExerciseProcessor processor;
    private int index;
    private int total;
    private ImageTaskLauncher launcher;
    BatchSummaryTask infoPanel;

    public ImageInfoTask(TextView textView, ExerciseProcessor processor,
                         ImageTaskLauncher launcher){
        this.textView = textView;
        this.processor = processor;
        this.launcher = launcher;
        infoPanel = null;
        total = -1;
    }

    private String loadText(Object[] paramArray){
        File imgFile = (File)paramArray[0];
        index = (Integer)paramArray[1];
        try{
            // A missing or null third argument gives -1, which stops the chain after this image.
            total = (paramArray.length > 2) && (paramArray[2] != null)
                    ? (Integer)paramArray[2] : -1;
        }catch(NumberFormatException nfe){total = -1;}
        String info;
        // A file that no longer exists skips processing and shows an empty label.
        if(imgFile.exists()) {
            processor.setFile(imgFile);
            processor.run();
            info = processor.getLabel();
        }
        else
            info = "";
        return info;
    }

    @Override protected final Object  doInBackground(Object[] paramArray){
        return loadText(paramArray);
    }

    @Override protected final void onPostExecute(Object result){
        String info = (String)result;
        String head = "Image " + (index + 1) + "\n\n";
        textView.setText(head + info);

        // With total 3, index 0 starts 1, index 1 starts 2, and index 2 ends the chain and shows
        // the summary.
        if(index < total - 1 && total > 0)
            // 接着处理下一张：
            launcher.loadRange(index + 1, total);
        else if(infoPanel != null) {
            // 全部处理完后显示汇总：
            int count = processor.count;
            long delay = processor.totalLag, cost = processor.totalCost;
            // 10 images with 500 ms of I/O and 1500 ms of AI time give 2.0 s, 5.0 fps, 50.0 ms
            // average I/O and 150.0 ms average AI.
            long elapsed = delay + cost;
            String batchSummary = "Total images: " + count + "\n"
                + String.format("Total time: %3.1f s\n", elapsed / 1e3d)
                + String.format("Speed: %3.1f fps", count / (elapsed / 1e3d));
            String avgSummary = String.format("Avg I/O time: %3.1f ms\n",
                    delay / (double)count)
                + String.format("Avg AI time: %3.1f ms",
                    cost / (double) count);
            BatchSummaryTask summaryView = infoPanel;
            summaryView.progressView.setVisibility(View.GONE);
            summaryView.galleryView.setVisibility(View.VISIBLE);
            summaryView.galleryView.scrollToPosition(summaryView.lastRow);
            summaryView.batchSummaryText.setText(batchSummary);
            summaryView.avgSummaryText.setText(avgSummary);
            summaryView.scrollOnceButton.setEnabled(true);
        }
    }
}
