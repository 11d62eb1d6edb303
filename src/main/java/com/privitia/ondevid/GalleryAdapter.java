/*
 * Binds a list of image files to RecyclerView rows that each hold a thumbnail and a text label.
 * Each bind builds an ImageTaskLauncher for that one row, which decodes the thumbnail and runs the
 * file through the adapter's ExerciseProcessor in background tasks.
 */
package com.privitia.ondevid;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 把图片文件列表绑定到图库列表的适配器。
 */
public final class GalleryAdapter extends RecyclerView.Adapter {
    /**
     * Shared by every row's launcher and assigned from outside this class.
     */
    ExerciseProcessor processor;
    ByteBuffer buffer = null;
    DemoActivity activity;
    private boolean active = false;
    private List<File> files;
    RenderSettings settings;

    public GalleryAdapter(DemoActivity activity, List<File> fileList,
                          RenderSettings renderSettings){
        this.activity = activity;
        files = fileList;
        this.settings = renderSettings;
    }
    @Override public final int getItemCount(){return files.size();}  // 数据项计数
    @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // 初始化ViewHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(
            R.layout.galrow_layout, parent, false);
        return new GalleryViewHolder(view);
    }
    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos){
        // 绑定ViewHolder
        ImageView thumbnailView = ((GalleryViewHolder)holder).thumbnail;
        TextView labelView = ((GalleryViewHolder)holder).label;
        // 处理并显示该行对应的图片。
        ImageTaskLauncher launcher = new ImageTaskLauncher(thumbnailView, labelView,
                files, processor);
        // The range pos to pos + 1 covers just this row: ImageInfoTask then sees index == total -
        // 1, starts nothing more, and with no infoPanel shows no summary.
        launcher.loadRange(pos, pos + 1);
    }

    /**
     * Holds the row's thumbnail and label views, looked up once when the row is inflated.
     */
    public final class GalleryViewHolder extends RecyclerView.ViewHolder{
        ImageView thumbnail;
        TextView label;
        public GalleryViewHolder(View view){
            super(view);
            thumbnail = (ImageView)view.findViewById(R.id.galrow_img);
            label = (TextView)view.findViewById(R.id.galrow_txt);
        }
    }
}
