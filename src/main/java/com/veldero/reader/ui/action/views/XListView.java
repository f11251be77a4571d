/*
 * A ListView whose header TextView grows with a downward drag at the top, and whose footer
 * TextView loads more on a click or an upward drag at the end. onTouchEvent keeps the last raw Y
 * and scales each delta by OFFSET_RADIO; on release it starts a refresh or a load-more and calls
 * the IXListViewListener. mPullRefreshing and mPullLoading block a restart until the owner calls
 * stopRefresh or stopLoadMore.
 */
package com.veldero.reader.ui.action.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表。头部下拉超过 PULL_DISTANCE 后松开即刷新；
 * 底部“查看更多”点击或在列表末尾上拉即加载更多。
 */
public class XListView extends ListView {

	private final static int PULL_DISTANCE = 60;	//触发刷新/加载的距离（dp）
	private final static float OFFSET_RADIO = 1.8f;	//拉动阻尼

	private IXListViewListener mListViewListener;
	private TextView mHeaderView;
	private TextView mFooterView;
	private String mRefreshTime = "";
	private boolean mEnablePullLoad;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;
	private float mLastY = -1;
	private int mPullDistance;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// Converts 60 dp to pixels: density 2.0 gives 120 px. That value is both the release
		// threshold and the header height held while refreshing.
		mPullDistance = (int) (PULL_DISTANCE * context.getResources().getDisplayMetrics().density);
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		// Height 0 keeps the header invisible until a drag grows it.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		// The header is a non-selectable row at position 0, so getFirstVisiblePosition() == 0
		// means the list is at its top.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		// Padding is a quarter of the threshold on each side, 30 px at density 2.0.
		mFooterView.setPadding(0, mPullDistance / 4, 0, mPullDistance / 4);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	/**
	 * 启用/禁用上拉加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (mEnablePullLoad) {
			mFooterView.setText("查看更多");
			// Checking the footer count keeps repeated enabling from adding the footer twice.
			if (getFooterViewsCount() == 0)
				addFooterView(mFooterView, null, false);
		} else {
			removeFooterView(mFooterView);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterView.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
	}

	private void setHeaderHeight(int height) {
		mHeaderView.getLayoutParams().height = height;
		// The + binds to the second operand of the outer ternary, so the last-update line is added
		// only when not refreshing, and only if a time was set.
		mHeaderView.setText(mPullRefreshing ? "正在加载..." : (height > mPullDistance ? "松开刷新数据" : "下拉刷新")
				+ ("".equals(mRefreshTime) ? "" : "\n最后更新：" + mRefreshTime));
		mHeaderView.requestLayout();
	}

	private void startLoadMore() {
		// Ignored while disabled, already loading, or refreshing.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing)
			return;
		mPullLoading = true;
		mFooterView.setText("正在加载...");
		if (mListViewListener != null)
			mListViewListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 means no gesture is being tracked; if the list never saw ACTION_DOWN, the first event
		// seeds the start point.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The 1.8 damping makes a 216 px finger drag into a 120 px header.
			float deltaY = (ev.getRawY() - mLastY) / OFFSET_RADIO;
			if (!mPullRefreshing && getFirstVisiblePosition() == 0 && deltaY > 0) {
				//列表顶部下拉
				setHeaderHeight((int) deltaY);
				// Consuming the move keeps the list from scrolling while the header grows.
				return true;
			}
			break;
		// Covers ACTION_UP, ACTION_CANCEL and any other action, and ends the gesture by resetting
		// mLastY.
		default:
			float distance = (ev.getRawY() - mLastY) / OFFSET_RADIO;
			mLastY = -1;
			// Example at density 2.0: a 300 px drag gives 300 / 1.8 ≈ 166 > 120, so a refresh
			// starts with the header held at 120.
			if (!mPullRefreshing && getFirstVisiblePosition() == 0 && distance > mPullDistance) {
				mPullRefreshing = true;
				setHeaderHeight(mPullDistance);
				if (mListViewListener != null)
					mListViewListener.onRefresh();
				return true;
			}
			// Otherwise the header collapses, unless a refresh is already showing.
			if (!mPullRefreshing)
				setHeaderHeight(0);
			// An upward drag gives a negative distance; beyond the threshold, and with the last
			// item visible, it loads more.
			if (getLastVisiblePosition() == getCount() - 1 && -distance > mPullDistance) {
				//列表底部上拉
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
