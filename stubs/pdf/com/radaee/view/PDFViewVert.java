// Stand-in for the Radaee PDF SDK's vertical viewer, a renderer that can't be had here: it keeps the
// document, the current page, the scale and the position, and draws a plain page with its number.
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

public class PDFViewVert extends PDFView {
    private static final float MIN_SCALE = 1;
    private static final float MAX_SCALE = 3;

    private Document mDoc;
    private PDFViewListener mListener;
    private int mBackColor;
    private int mPage = 0;
    private float mScale = MIN_SCALE;
    private float mX;
    private float mY;
    private int mWidth;
    private int mHeight;
    private final Paint mPaint = new Paint();

    public PDFViewVert(Context context) {
    }

    public void vOpen(Document doc, int pageGap, int backColor, PDFViewListener listener) {
        mDoc = doc;
        mBackColor = backColor;
        mListener = listener;
        mPage = 0;
    }

    public void vClose() {
        mDoc = null;
        mListener = null;
    }

    public void vResize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    public void vSetSelStatus(boolean selecting) {
    }

    /** Moves to the page, kept within the document, and tells the listener when it changes. */
    public void vGotoPage(int page) {
        if (mDoc == null) return;
        page = Math.max(0, Math.min(page, mDoc.GetPageCount() - 1));
        if (page != mPage) {
            mPage = page;
            mListener.OnPDFPageChanged(page);
            mListener.OnPDFInvalidate(false);
        }
    }

    public PDFPos vGetPos(int x, int y) {
        PDFPos pos = new PDFPos();
        pos.pageno = mPage;
        pos.x = mX + x;
        pos.y = mY + y;
        return pos;
    }

    public void vSetPos(PDFPos pos, int x, int y) {
        mX = pos.x - x;
        mY = pos.y - y;
        vGotoPage(pos.pageno);
    }

    /** A scale of 0 or less fits the page again. */
    public void vSetScale(float scale, float x, float y) {
        mScale = scale <= 0 ? MIN_SCALE : Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));
    }

    public float vGetScale() {
        return mScale;
    }

    public float vGetMinScale() {
        return MIN_SCALE;
    }

    public float vGetMaxScale() {
        return MAX_SCALE;
    }

    /**
     * This stub never handles a touch and always returns false, unlike the Radaee viewer, which
     * scrolls and zooms on touches.
     */
    public boolean vTouchEvent(MotionEvent me) {
        return false;
    }

    public void vComputeScroll() {
    }

    public void vDraw(Canvas canvas) {
        canvas.drawColor(mBackColor);
        if (mDoc == null) return;
        float margin = 16 * mScale;
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(margin - mX, margin - mY, mWidth * mScale - margin - mX, mHeight * mScale - margin - mY, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(24 * mScale);
        canvas.drawText((mPage + 1) + " / " + mDoc.GetPageCount(), 2 * margin - mX, 3 * margin - mY, mPaint);
    }
}
