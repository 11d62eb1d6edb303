/*
 * Draws a transparent overlay with two layers. The first is an optional bitmap stretched to the
 * size of the associated layout. The second is each rectangle in the rects list, outlined in red
 * with a 5-pixel stroke. The bitmap is set through setRenderBm, and the package-visible rects
 * field starts null, in which case no boxes are drawn.
 */
package com.privitia.ondevid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public
class RectOverlayView extends View {
    LinearLayout layout;
    private Paint paint;
    List<Rect> rects;
    private Bitmap renderBitmap;

    public
     RectOverlayView(Context context, LinearLayout layout) {
        super(context);
        this.layout = layout;
        assert(layout != null);
        renderBitmap = null;
        rects = null;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE); // can be STROKE or FILL
        this.paint.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clearing first wipes whatever the previous draw left, so stale boxes never remain.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (renderBitmap!=null) {
            Rect rect;
            // The destination uses the layout's size, not this view's, so the bitmap is scaled to
            // fill the layout, and a null source rect takes the whole bitmap.
            rect = new Rect(0, 0, layout.getWidth(), layout.getHeight());
            canvas.drawBitmap(renderBitmap, null, rect, null);
        }
        if (rects!=null)
            for (Rect r : rects)
                canvas.drawRect(r, paint);
    }



    public
    void setRenderBm(Bitmap bm) {
        this.renderBitmap = bm;
    }


}
