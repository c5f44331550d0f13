/*
 * In onTouchEvent, finger moves resize the header (its height) at the top of the list and the
 * footer content (its bottom margin) at the end, both scaled down by OFFSET_RADIO. On release,
 * that size decides whether a refresh or a load-more starts, and a Scroller then springs the
 * header or footer back, advanced frame by frame in computeScroll. The listener's onRefresh and
 * onLoadMore begin the work, and the caller ends it with stopRefresh or stopLoadMore; until then
 * the mPullRefreshing and mPullLoading flags block another start. setHeaderState and
 * setFooterState draw the arrow, hint and progress for each state.
 */
package com.j1.healthcare.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.j1.healthcare.patient.R;

/**
 * A list that refreshes when pulled down past its header and loads more when pulled up past (or
 * tapped on) its footer. It adds exactly one header of its own, at construction; the footer joins
 * with the first adapter.
 */
public class PullUpDownListView extends ListView {

	/**
	 * The header and the footer share these states; READY means releasing now would start the
	 * refresh or the load-more.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	/**
	 * A spring-back lasts 400 ms.
	 */
	private static final int SCROLL_DURATION = 400;
	// 上拉超过这个距离(px)松开即加载更多
	private static final int PULL_LOAD_MORE_DELTA = 50;
	// 拉动的阻尼
	private static final float OFFSET_RADIO = 1.8f;

	private IListViewListener mListViewListener;
	private Scroller mScroller;
	private int mScrollBack;
	/**
	 * -1 means no gesture is under way; it is reset on every release.
	 */
	private float mLastY = -1;

	private View mHeaderView;
	private View mHeaderContent;
	private View mHeaderArrow;
	private View mHeaderProgressBar;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * The full height of the header content: the pull needed to arm a refresh, and the height the
	 * header keeps while refreshing.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Set once the footer has been added, so a later setAdapter does not add it again.
	 */
	private boolean mIsFooterReady = false;

	public PullUpDownListView(Context context) {
		super(context);
		init(context);
	}

	public PullUpDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullUpDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.listview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// The header shows only as far as it is pulled: its height starts at 0, and the content's
		// own height is the distance that arms a refresh.
		mHeaderContent.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		mHeaderHeight = mHeaderContent.getMeasuredHeight();
		mHeaderView.getLayoutParams().height = 0;
		// Not selectable, so tapping the header fires no item click. It goes in here, before any
		// setAdapter call.
		addHeaderView(mHeaderView, null, false);
		setHeaderState(STATE_NORMAL);

		mFooterView = inflater.inflate(R.layout.listview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Load-more starts off: the footer content stays GONE until setPullLoadEnable(true).
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes last, so it is added once, with the first adapter.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added before super.setAdapter, so the wrapping adapter the list builds includes the
			// footer.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setListViewListener(IListViewListener listener) {
		mListViewListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Changing the setting also clears a running load-more and resets the footer, as
		// stopLoadMore would.
		mPullLoading = false;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		setFooterState(STATE_NORMAL);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/**
	 * Shows the refreshing state and asks the listener for new data; the listener may stop the
	 * refresh before this returns.
	 */
	public void startPullRefresh() {
		if (mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		// When the refresh is started from code rather than by a pull, the header opens to its
		// full height.
		if (getHeaderHeight() < mHeaderHeight) {
			setHeaderHeight(mHeaderHeight);
		}
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	private void startLoadMore() {
		// A second call during a load is ignored, and so is a footer tap while load-more is off.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If no ACTION_DOWN was seen since the last reset, this event seeds mLastY, so its delta
		// is 0 and nothing jumps.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header changes only when the first row shows and the header is already open or
			// the finger moves down; moving up shrinks it again. 90 px of finger travel adds 90 /
			// 1.8 = 50 px. setSelection(0) keeps the list pinned to the top while the header
			// grows.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				if (!mPullRefreshing) {
					setHeaderState(getHeaderHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
				}
				setSelection(0);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1 && (getFooterMargin() > 0 || deltaY < 0)) {
				setFooterMargin(getFooterMargin() - (int) (deltaY / OFFSET_RADIO));
				if (!mPullLoading) {
					setFooterState(getFooterMargin() > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
				}
			}
			break;
		// UP, CANCEL and every other action count as a release.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A refresh starts only if the header was pulled past the full content height.
				if (mEnablePullRefresh && getHeaderHeight() > mHeaderHeight) {
					startPullRefresh();
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// startLoadMore itself ignores the call when load-more is off or already running.
				if (getFooterMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame applies its current Y as the header height or the
		// footer margin, as mScrollBack says, and posts another draw so this runs again.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setHeaderHeight(mScroller.getCurrY());
			} else {
				setFooterMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	/**
	 * Springs the header back: to its full height while refreshing, else out of sight.
	 */
	private void resetHeaderHeight() {
		int height = getHeaderHeight();
		int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
		// There is nothing to animate when the header is hidden, or when it is refreshing and no
		// taller than full height. For example, with mHeaderHeight 100 and the header at 150, a
		// refresh animates 150 to 100 and no refresh animates 150 to 0.
		if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
			return;
		}
		mScrollBack = SCROLLBACK_HEADER;
		// The Scroller only interpolates a value here: x is unused and y carries the height.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void resetFooterHeight() {
		int margin = getFooterMargin();
		if (margin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			// Animates the margin from its current value down to 0.
			mScroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Clamped at 0, since an upward move gives negative deltas.
		mHeaderView.getLayoutParams().height = Math.max(height, 0);
		mHeaderView.requestLayout();
	}

	private int getFooterMargin() {
		// Relies on the footer content's layout params being MarginLayoutParams, which the footer
		// layout's parent provides.
		return ((ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		((ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams()).bottomMargin = Math.max(margin, 0);
		mFooterContent.requestLayout();
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		// The arrow flips 180 degrees once a release would start the refresh.
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(state == STATE_LOADING ? R.string.xlistview_header_hint_loading
				: state == STATE_READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private void setFooterState(int state) {
		mFooterProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		// While loading, the progress bar takes the hint's place.
		mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	/**
	 * 下拉刷新和上拉加载更多的回调
	 */
	public interface IListViewListener {
		/**
		 * Called from startPullRefresh. The listener calls stopRefresh when it has new data, which
		 * also springs the header back.
		 */
		public void onRefresh();

		public void onLoadMore();
	}
}
