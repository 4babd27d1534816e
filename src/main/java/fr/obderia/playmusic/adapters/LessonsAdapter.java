/*
 * Shows the shared Lessons data as one flat list: a downloaded-lessons header, the downloaded
 * lessons, an available-lessons header with a refresh button, then the available lessons.
 * getItemViewType picks the row kind from the position, getItem maps lesson positions back into
 * the two lists, and getView builds or reuses the matching view. Refresh clicks go to the
 * OnRefreshCallback given to the constructor.
 */
package fr.obderia.playmusic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import fr.obderia.playmusic.R;
import fr.obderia.playmusic.data.Lesson;
import fr.obderia.playmusic.data.Lessons;
import fr.obderia.playmusic.views.LessonRowView;

public class LessonsAdapter extends BaseAdapter {

	private static final int TYPE_DOWNLOADED_HEADER = 0;
	private static final int TYPE_AVAILABLE_HEADER = 1;
	private static final int TYPE_LESSON_ROW = 2;

	private Context mContext;
	private Lessons mLessons;
	private OnRefreshCallback refreshBtnCallback = null;

	public LessonsAdapter(Context context, OnRefreshCallback refreshBtnCallback) {
		this.mContext = context;
		this.refreshBtnCallback = refreshBtnCallback;
		mLessons = Lessons.getSingleton(context);
	}
	
	public void refresh() {
		mLessons = Lessons.getSingleton(mContext);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Nothing, not even the headers, shows until the lessons are loaded; the added 2 are the
		// two headers, so 3 downloaded and 4 available lessons give 9 rows.
		if(mLessons.isLoaded()) {
			return mLessons.getAvailableLessons().size()+mLessons.getDownloadedLessons().size()+2;
		}
		
		return 0;
	}


	@Override
	public Lesson getItem(int position) {
		if(getItemViewType(position) == TYPE_LESSON_ROW) {
			// Rows: 0 is the first header, 1..D the downloaded lessons, D+1 the second header.
			// Subtracting 1 skips the first header; a value of D would be the second header, which
			// is not a lesson row and never gets here.
			int positionInTheList = position - 1;
			if(positionInTheList <= mLessons.getDownloadedLessons().size()) {
				return mLessons.getDownloadedLessons().get(positionInTheList);
			}
			else {
				// Skips the downloaded rows and the second header: with D = 2, position 4 gives 3
				// - 2 - 1 = 0, the first available lesson.
				int positionInAvailable = (positionInTheList - mLessons.getDownloadedLessons().size())-1;
				if(positionInAvailable < mLessons.getAvailableLessons().size()) {
					return mLessons.getAvailableLessons().get(positionInAvailable);
				}
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_LESSON_ROW;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if(position == 0)
			return TYPE_DOWNLOADED_HEADER;
		if(position == mLessons.getDownloadedLessons().size()+1)
			return TYPE_AVAILABLE_HEADER;
		
		return TYPE_LESSON_ROW;
	}

	private View getDownloadHeaderView(int position, View view, ViewGroup parent) {
		if(view != null)
			return view;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.view_downloaded_header, parent, false);
	}

	private View getAvailableHeaderView(int position, View view, ViewGroup parent) {
		if(view != null)
			return view;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_available_header, parent, false);
		View refreshBtn = v.findViewById(R.id.refreshBtn);
		// Attached only when the header is inflated; a recycled header keeps this listener.
		refreshBtn.setOnClickListener(button -> { // Refresh button click
			refreshBtnCallback.refreshClicked();
		});
		return v;
	}

	private View getLessonView(int position, View view, ViewGroup parent) {
		LessonRowView v;
		// The cast holds because the list recycles views per getItemViewType kind, and
		// getViewTypeCount covers all three kinds.
		if(view != null)
			v = (LessonRowView) view;
		else
			v = new LessonRowView(mContext);

		v.setLesson(getItem(position));
		return v;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);

		switch (type) {
			case TYPE_DOWNLOADED_HEADER:
				return getDownloadHeaderView(position, view, parent);
			case TYPE_AVAILABLE_HEADER:
				return getAvailableHeaderView(position, view, parent);
		}
		return getLessonView(position, view, parent);
	}

	public interface OnRefreshCallback {
		void refreshClicked();
	}
}
