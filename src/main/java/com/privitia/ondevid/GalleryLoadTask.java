/*
 * Switches the screen from the batch card to the gallery list once the background step finishes.
 * doInBackground hands back its first argument unchanged, and onPostExecute, on the main thread,
 * then sets the three visibilities.
 */
package com.privitia.ondevid;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 打开图库：在后台跑完后显示图库布局和列表，隐藏批量处理的卡片。
 * Run with the gallery's file list; cycleMode's 2 to 0 branch undoes what it shows.
 */
public final class GalleryLoadTask extends AsyncTask {
    private View galleryLayout;
    private View fakeCardLayout;
    private RecyclerView galleryView;

    public GalleryLoadTask(DemoActivity activity, View galleryLayout, View fakeCardLayout,
                           RecyclerView galleryView) {
        this.galleryLayout = galleryLayout;
        this.fakeCardLayout = fakeCardLayout;
        this.galleryView = galleryView;
    }

    /**
     * The file list passes through untouched; execute must get at least one argument, or params[0]
     * throws.
     */
    @Override protected final Object doInBackground(Object[] params) {
        return params[0];
    }

    @Override protected final void onPostExecute(Object files) {
        fakeCardLayout.setVisibility(View.GONE);
        galleryView.setVisibility(View.VISIBLE);
        galleryLayout.setVisibility(View.VISIBLE);
    }
}
