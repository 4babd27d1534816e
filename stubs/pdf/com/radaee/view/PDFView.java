// Stand-in for the Radaee PDF SDK's PDFView: the listener and position types that the app uses.
package com.radaee.view;

import android.graphics.Canvas;

public abstract class PDFView {

    public static class PDFPos {
        public int pageno;
        public float x;
        public float y;
    }

    public interface PDFViewListener {
        boolean OnPDFDoubleTapped(float x, float y);
        void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);
        void OnPDFPageRendered(int pageno);
        void OnPDFSelecting(Canvas canvas, int[] pagenos, int[] rects);
        void OnPDFSelectEnd();
        void OnPDFFound(boolean found);
        void OnPDFPageChanged(int page);
        void OnPDFLongPressed(float x, float y);
        void OnPDFShowPressed(float x, float y);
        boolean OnPDFSingleTapped(float x, float y);
        void OnPDFInvalidate(boolean inv);
        void OnPDFZoomStart();
        void OnPDFZoomEnd();
    }
}
