// Stands in for the video editing SDK's NvsMultiThumbnailSequenceView: a horizontal scroll view
// over a strip as long as the clips it is given (pixelPerMicrosecond wide per microsecond, plus
// the start and end padding). This stand-in draws no thumbnails on the strip.
package com.meicam.sdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

/**
 * Lays out one child view whose width is the summed clip lengths times pixelPerMicrosecond plus
 * both paddings, and lays it out again when any of these change. Scroll moves go to one listener,
 * and touches are dropped while scrolling is disabled.
 */
public class NvsMultiThumbnailSequenceView extends HorizontalScrollView {

    public interface OnScrollChangeListener {
        void onScrollChanged(NvsMultiThumbnailSequenceView view, int x, int oldX);
    }

    public static class ThumbnailSequenceDesc {
        public String mediaFilePath;
        public long inPoint;
        public long outPoint;
        public long trimIn;
        public long trimOut;
        public boolean stillImageHint;
    }

    private final View strip;
    private ArrayList<ThumbnailSequenceDesc> thumbnailSequenceDescArray = new ArrayList<>();
    private double pixelPerMicrosecond = 0.0001; // until a caller sets it: 100 px a second
    private int startPadding;
    private int endPadding;
    private boolean scrollEnabled = true;
    private OnScrollChangeListener onScrollChangeListener;

    public NvsMultiThumbnailSequenceView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        strip = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(stripWidth(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
            }
        };
        addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private int stripWidth() {
        long length = 0;
        for (ThumbnailSequenceDesc desc : thumbnailSequenceDescArray) length += desc.outPoint - desc.inPoint;
        return startPadding + (int) Math.round(length * pixelPerMicrosecond) + endPadding;
    }

    public ArrayList<ThumbnailSequenceDesc> getThumbnailSequenceDescArray() {
        return thumbnailSequenceDescArray;
    }

    public void setThumbnailSequenceDescArray(ArrayList<ThumbnailSequenceDesc> descArray) {
        thumbnailSequenceDescArray = descArray == null ? new ArrayList<ThumbnailSequenceDesc>() : descArray;
        strip.requestLayout();
    }

    public double getPixelPerMicrosecond() {
        return pixelPerMicrosecond;
    }

    public void setPixelPerMicrosecond(double pixelPerMicrosecond) {
        if (this.pixelPerMicrosecond == pixelPerMicrosecond) return; // as a view's own setters: no new layout for the same value
        this.pixelPerMicrosecond = pixelPerMicrosecond;
        strip.requestLayout();
    }

    public int getStartPadding() {
        return startPadding;
    }

    public void setStartPadding(int startPadding) {
        if (this.startPadding == startPadding) return;
        this.startPadding = startPadding;
        strip.requestLayout();
    }

    public int getEndPadding() {
        return endPadding;
    }

    public void setEndPadding(int endPadding) {
        if (this.endPadding == endPadding) return;
        this.endPadding = endPadding;
        strip.requestLayout();
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setOnScrollChangeListenser(OnScrollChangeListener listener) {
        onScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener != null) onScrollChangeListener.onScrollChanged(this, l, oldl);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }
}
