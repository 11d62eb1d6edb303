/*
 * Carries the views and row index that ImageInfoTask needs once a batch ends. The constructor
 * stores each argument as given, with no null checks, and nothing here reads or changes them
 * afterwards. The fields are package-private, so code in this package reads them directly.
 */
package com.privitia.ondevid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 批量处理的汇总面板：最后一张图片处理完后，ImageInfoTask用这些视图显示统计信息。
 */
public final class BatchSummaryTask {
    View progressView;
    RecyclerView galleryView;
    TextView batchSummaryText;
    TextView avgSummaryText;
    Button scrollOnceButton;
    /** The row the list scrolls to once the batch is done. */
    int lastRow;

    public BatchSummaryTask(View progressView, RecyclerView galleryView, TextView batchSummaryText,
                            TextView avgSummaryText, Button scrollOnceButton, int lastRow) {
        this.progressView = progressView;
        this.galleryView = galleryView;
        this.batchSummaryText = batchSummaryText;
        this.avgSummaryText = avgSummaryText;
        this.scrollOnceButton = scrollOnceButton;
        this.lastRow = lastRow;
    }
}
