package com.taltavel.luckbaby.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

/**
 * A ListView with pull-to-refresh and load-more. Its first row is a header that shows the refresh
 * state and the last refresh time, so list positions run one ahead of the adapter's. Pulling the
 * top of the list down asks for a refresh; pulling the bottom up or tapping the footer asks for
 * the next page. Both reach the screen through IXListViewListener, which ends them with
 * stopRefresh and stopLoadMore.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** How far, in px, a pull has to go before it counts. */
	private static final int PULL_DISTANCE = 100;

	private IXListViewListener mListener;
	private TextView mHeader;
	private TextView mFooter;
	private String mRefreshTime = "";
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	private float mDownY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		addHeaderView(mHeader, null, false);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooter, null, false);
		showHeader(R.string.xlistview_pull_refresh);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeader.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooter.setVisibility(enable ? VISIBLE : GONE);
		mFooter.setText(R.string.xlistview_load_more);
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
		if (!mRefreshing) {
			showHeader(R.string.xlistview_pull_refresh);
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		showHeader(R.string.xlistview_pull_refresh);
	}

	public void stopLoadMore() {
		mLoading = false;
		if (mEnablePullLoad) {
			mFooter.setText(R.string.xlistview_load_more);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0 && mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0) {
				showHeader(ev.getRawY() - mDownY > PULL_DISTANCE ? R.string.xlistview_release_refresh
						: R.string.xlistview_pull_refresh);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0) {
				float pulled = ev.getRawY() - mDownY;
				if (pulled > PULL_DISTANCE && getFirstVisiblePosition() == 0) {
					startRefresh();
				} else if (-pulled > PULL_DISTANCE && getLastVisiblePosition() >= getCount() - 1) {
					startLoadMore();
				}
			}
			mDownY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		if (mEnablePullRefresh && !mRefreshing && mListener != null) {
			mRefreshing = true;
			showHeader(R.string.is_refreshing);
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (mEnablePullLoad && !mLoading && mListener != null) {
			mLoading = true;
			mFooter.setText(R.string.being_loaded);
			mListener.onLoadMore();
		}
	}

	private void showHeader(int stateText) {
		mHeader.setText(getContext().getString(stateText) + "\n" + mRefreshTime);
	}
}
