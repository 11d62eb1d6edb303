/*
 * Decodes an image file in full on a background thread and, on the UI thread, puts the result in
 * the ImageView, falling back to a dark color.
 */
package com.privitia.ondevid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

/**
 * 在后台解码图片文件并显示在ImageView中，
 * 文件不存在或无法解码时显示深色背景。
 */
public final class ThumbnailLoader extends AsyncTask{
    private ImageView imageView;

    public ThumbnailLoader(ImageView imageView){
        this.imageView = imageView;
    }


    @Override protected final Object doInBackground(Object[] data){
        File imgFile = ((File[])data)[0];
        // BitmapFactory.decodeFile yields null when the file cannot be decoded, so both failure
        // cases reach onPostExecute as null.
        Bitmap bitmap = imgFile.exists()
                ? BitmapFactory.decodeFile(imgFile.getAbsolutePath())
                : null;
        return bitmap;
    }


    @Override protected final void onPostExecute(Object result) {
        Bitmap bmp = (Bitmap)result;
        if(bmp == null)
            imageView.setImageResource(android.R.color.background_dark);
        else
            imageView.setImageBitmap(bmp);
    }
}
