/*
 * A TextureView that, once given a width-to-height ratio through setAspectRatio, measures itself
 * to the largest size of that ratio that fits inside the parent's measure spec; with no ratio set
 * it takes the spec's full size.
 */
package com.privitia.ondevid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 按设定的宽高比测量自身尺寸的TextureView。
 */
public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {this(context, null);}
    public AutoFitTextureView(Context context, AttributeSet attrs){this(context, attrs, 0);}
    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle){super(context, attrs, defStyle);}
    /**
     * Zero for either side is allowed and switches the ratio off; requestLayout makes onMeasure
     * run again with the new values.
     */
    public final void setAspectRatio(int width, int height){
        if (width < 0 || height < 0)
            throw new IllegalArgumentException("Size cannot be negative.");
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();}
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (ratioWidth == 0 || ratioHeight == 0)
            setMeasuredDimension(width, height);
        else {
            // Fits whichever side is limiting, with integer division truncating: ratio 4:3 in a
            // 1000 x 900 spec gives 1000 < 1200, so the view measures 1000 x 750.
            if (width < height * ratioWidth / ratioHeight)
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            else
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);}}
}
