/*
 * Hosts a vertical PDF viewer from the com.radaee library inside a plain View. open creates the
 * viewer for a document; the View's size, touch, scroll and draw callbacks are forwarded to it
 * once it exists and get nothing or default handling before that. The viewer calls back through
 * PDFViewListener: double taps toggle the zoom, invalidation requests trigger redraws, and search
 * results and page changes are passed on to a static listener list shared by every instance.
 */
package fr.obderia.playmusic.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewVert;

import java.util.ArrayList;

/**
 * Affiche le contenu du livret (PDF).
 * */
public class PDFReaderView extends View implements PDFView.PDFViewListener {

	protected final static String TAG = "PDFReaderView";
	/**
	 * Null until open is called; each forwarding method checks it first.
	 */
	PDFViewVert m_viewer = null;
	/**
	 * Static, so a listener registered once hears from every reader. Adding and removing lock the
	 * list and ignore duplicates or entries that are absent.
	 */
	private static final ArrayList<Listener> sListeners = new ArrayList<>();

	public PDFReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PDFReaderView(Context context) {
		super(context);
	}

	public void open(Document doc) {
		m_viewer = new PDFViewVert(getContext());
		m_viewer.vOpen(doc, 4, 0xFFCCCCCC, this);
		// Uses the view's current size, which is zero if the view is not laid out yet;
		// onSizeChanged resizes the viewer again once a real size arrives.
		m_viewer.vResize(getWidth(), getHeight());
		m_viewer.vSetSelStatus(false);
	}

	public void close() {
		// Does nothing if open was never called.
		if ( m_viewer!=null ) m_viewer.vClose();
	}

	public static void addListener(Listener listener) {
		synchronized (sListeners) {
			if ( ! sListeners.contains(listener) ) {
				sListeners.add(listener);
			}
		}
	}

	public static void removeListener(Listener listener) {
		synchronized (sListeners) {
			if ( sListeners.contains(listener) ) {
				sListeners.remove(listener);
			}
		}
	}

	public void goToPage(int idxPage) {
		if ( m_viewer!=null ) m_viewer.vGotoPage(idxPage);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if ( m_viewer!=null ) {
			// A non-positive size falls back to the current width and height.
			if ( w<=0 || h<=0 ) {
				w = getWidth();
				h = getHeight();
			}
			// The document position under the top-left corner is read before resizing and restored
			// after the scale is reset, so the same spot stays at the top-left.
			PDFView.PDFPos pos = m_viewer.vGetPos(0, 0);
			m_viewer.vResize(w, h);
			m_viewer.vSetScale(0, 0, 0);
			if ( pos!=null ) m_viewer.vSetPos(pos, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if ( m_viewer!=null ) return m_viewer.vTouchEvent(me);
		else return super.onTouchEvent(me);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if ( m_viewer!=null ) m_viewer.vComputeScroll();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ( m_viewer!=null ) m_viewer.vDraw(canvas);
	}

	//implements PDFView.PDFViewListener:

	@Override
	public boolean OnPDFDoubleTapped(float x, float y) {
		if ( m_viewer!=null ) {
			Log.d(TAG, "OnPDFDoubleTapped : " + m_viewer.vGetScale());
			// At the minimum scale a double tap zooms to the maximum around the tap point; at any
			// other scale it zooms back to the minimum.
			if (m_viewer.vGetScale() == m_viewer.vGetMinScale())
				m_viewer.vSetScale(m_viewer.vGetMaxScale(), x, y);
			else
				m_viewer.vSetScale(m_viewer.vGetMinScale(), x, y);
		}
		// Always reports the double tap as handled.
		return true;
	}

	@Override
	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
		//nothing
	}

	@Override
	public void OnPDFPageRendered(int pageno) {
		//nothing
	}

	@Override
	public void OnPDFSelecting(Canvas canvas, int[] pagenos, int[] rects) {
		//nothing
	}

	@Override
	public void OnPDFSelectEnd() {
		//nothing
	}

	@Override
	public void OnPDFFound(boolean found) {
		// Passes the search result on to every registered listener.
		for(Listener observer : sListeners)
			observer.onPdfFound(found);
	}

	@Override
	public void OnPDFPageChanged(int page) {
		for(Listener observer : sListeners)
			observer.onPageChanged(page);
	}

	@Override
	public void OnPDFLongPressed(float x, float y) {
	}

	@Override
	public void OnPDFShowPressed(float x, float y) {
	}
	
	@Override 
	public boolean OnPDFSingleTapped(float x, float y){
		// Reports single taps as not handled.
		return false;
	}

	@Override
	public void OnPDFInvalidate(boolean inv) {
		// postInvalidate may be called from any thread, while invalidate must run on the UI
		// thread.
		if ( m_viewer!=null ) {
			if (inv)
				postInvalidate();
			else
				invalidate();
		}
	}

	@Override
	public void OnPDFZoomStart() {
		//nothing
	}

	@Override
	public void OnPDFZoomEnd() {
		//nothing
	}

	/**
	 * Interface pour être notifié des changements de page du livret.
	 *
	 * @see #addListener
	 * @see #removeListener
	 */
	public interface Listener {
		/**
		 * Receives whether the viewer's search found a match.
		 */
		void onPdfFound(boolean found);
		void onPageChanged(int page);
	}
}
