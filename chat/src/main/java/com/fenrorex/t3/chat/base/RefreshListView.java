/*
 * A ListView that adds an elastic header and footer so the user can drag down to refresh and drag
 * up, or fling to the end, to load more. Touch handling in dispatchTouchEvent resizes a
 * LinearLayout container around each indicator view. On release, a Scroller animates that
 * container's height back, and computeScroll applies each animation step. When the animation ends,
 * the armed refresh or load callback fires. The caller must call refreshComplete when the data
 * arrives, which collapses the indicator again. Indicator views that implement the state
 * interfaces are told of each change. A separate scroll listener reports a 0..1 title bar alpha.
 */
package com.fenrorex.t3.chat.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;

/**
 *
 * 上下拉listview
 *
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
	// 是否可以下拉刷新
	boolean mEnablePullRefresh = true;
	// 正在下拉刷新
	boolean mPullRefreshing = false;
	// 是否可上拉刷新
	boolean mEnableLoadMore = true;
	// scroll back to
	private State mScrollBack = State.HEADER;
	/**
	 * Always PULL in this class, so the header and footer branches that check it always run.
	 */
	private State pull_state = State.PULL;
	// scroller's duration
	private static final int SCROLL_DURATION = 200;

	/**
	 * Set when a fling starts and cleared when a touch scroll starts, so the idle check can tell
	 * that a fling ended the motion.
	 */
	private boolean isScrollFilling = false;

	// 刷新监听
	private RefreshListViewListener refreshListViewListener;
	// 透明度监听
	private AlphaListener alphaListener;

	// 头部高度
	private int mHeaderHeight;
	/**
	 * Natural height of the footer indicator, measured once in setRefreshFooter; it is the release
	 * threshold and the footer's minimum height.
	 */
	private int mFooterHeight;
	/**
	 * Taken from onScroll, so it counts the header and footer containers as well as the data
	 * items.
	 */
	private int mTotalItemCount;

	/**
	 * -1 means no touch position has been recorded yet; dispatchTouchEvent seeds it from the first
	 * event it sees.
	 */
	private float mLastY = -1;

	private Scroller mScroller;
	// 按住移动倍率
	private static final float OFFSET_RATIO = 1.8f;
	private View mHeaderView;
	private View mFooterView;
	private LinearLayout mFooter;
	private LinearLayout mHeader;
	/**
	 * The end being dragged in the current gesture: HEADER, FOOTER, or PULL for neither.
	 */
	private State pull = State.PULL;
	// 是否还有更多数据
	private boolean isMore = true;
	/**
	 * Height of the dragged container when it was last laid out; compared with the natural heights
	 * on release.
	 */
	private int distance = 0;
	/**
	 * True while a move is mostly horizontal, so dispatchTouchEvent leaves the gesture to the
	 * list.
	 */
	private boolean isNoScroller = false;
	/**
	 * Last state reported to the indicators; used so that pull and release are reported only when
	 * the state changes.
	 */
	private State state = State.COMPLETE;

	/**
	 * Receives the title bar alpha computed in onScroll, from 0 (transparent) to 1.
	 */
	public interface AlphaListener {
		void alpha(float alpha);
	}

	/**
	 * down to refresh interface
	 */
	public interface RefreshStateListener {

		/**
		 * Dragging, not yet past the indicator's height.
		 */
		void pull();

		/**
		 * Dragged past the indicator's height; letting go now starts loading.
		 */
		void release();

		/**
		 * Refresh or load is running.
		 */
		void loading();

		/**
		 * refreshComplete ran.
		 */
		void complete();
	}

	/**
	 * refresh interface
	 */
	public interface RefreshListViewListener {
		// down to refresh
		void onRefresh();

		// up to load more
		void onLoad();
	}

	/**
	 * load more request interface
	 */
	public interface LoadMoreStateListener extends RefreshStateListener {
		// no more data
		void noMore();

	}

	/**
	 * current state
	 */
	public enum State {
		/**
		 * PULL to NOMORE are indicator states. HEADER and FOOTER name an end of the list, for
		 * mScrollBack and pull.
		 */
		PULL, RELEASE, LOADING, COMPLETE, NOMORE, HEADER, FOOTER
	}

	public RefreshListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Creates both containers before the setters run, because the setters fill them and add them
	 * to the list.
	 */
	private void init(Context context) {
		mFooter = new LinearLayout(context);
		mHeader = new LinearLayout(context);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		setOnScrollListener(this);
		setRefreshHeader(new ProgressBar(context));
		setRefreshFooter(new ProgressBar(context));
		setOverScrollMode(OVER_SCROLL_NEVER);

	}

	/**
	 * measure(0, 0) measures with UNSPECIFIED specs, giving the view's natural height as the
	 * refresh threshold. The view starts GONE. The container is added only when no header exists,
	 * so calling this again swaps the view without adding a second header.
	 */
	public void setRefreshHeader(View view) {
		this.mHeader.removeAllViews();
		view.measure(0, 0);
		this.mHeaderHeight = view.getMeasuredHeight();
		this.mHeaderView = view;
		this.mHeader.addView(view, new ViewGroup.LayoutParams(-1, -2));
		this.mHeaderView.setVisibility(View.GONE);
		if (this.getHeaderViewsCount() == 0)
			this.addHeaderView(this.mHeader, null, false);
	}

	/**
	 * Unlike the header, the footer view stays visible; it is also added only while the list has
	 * no footer.
	 */
	public void setRefreshFooter(View view) {
		this.mFooter.removeAllViews();
		view.measure(0, 0);
		this.mFooterHeight = view.getMeasuredHeight();
		this.mFooter.addView(view, new ViewGroup.LayoutParams(-1, -2));
		this.mFooterView = view;
		if (this.getFooterViewsCount() == 0)
			this.addFooterView(this.mFooter, null, false);
	}

	private float mDownPosX = 0;
	private float mDownPosY = 0;

	/**
	 * A move with more horizontal than vertical travel is never intercepted. isNoScroller then
	 * makes dispatchTouchEvent skip the pull logic for that gesture.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownPosX = x;
			mDownPosY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isNoScroller = false;
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaX = Math.abs(x - mDownPosX);
			final float deltaY = Math.abs(y - mDownPosY);
			if (deltaX > deltaY) {
				isNoScroller = true;
				return false;
			} else {
				isNoScroller = false;
				return super.onInterceptTouchEvent(ev);
			}
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Every event still reaches super at the end, so the list scrolls as usual while the
	 * containers resize.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 防止listview中条目数量过少的
		if (getAdapter().getCount() - 2 <= 0) {
			// getAdapter returns the adapter wrapped with the header and footer containers, so a
			// count of 2 or less means there are no data items to pull.
			return super.dispatchTouchEvent(ev);
		}

		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			// Stops any scroll-back still running, so the finger takes over from the current
			// height.
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_UP:
			mLastY = ev.getRawY();
			if (this.pull == State.HEADER) {
				// header
				if (getFirstVisiblePosition() == 0 && !mPullRefreshing
						&& mHeaderView.getVisibility() != View.GONE
						&& this.mEnablePullRefresh
						&& this.distance > mHeaderHeight) {
					// Arms a refresh; it fires only after the scroll-back in computeScroll
					// finishes.
					mPullRefreshing = true;
				}
				if (!this.mEnablePullRefresh)
					this.pull = State.PULL;

				// The header is animated back when a release past its height starts a refresh,
				// when a pull no longer than the header is let go, or when pull refresh is off.
				if (this.distance > mHeaderHeight && mPullRefreshing
						|| this.distance <= mHeaderHeight && !mPullRefreshing
						|| !this.mEnablePullRefresh) {
					// Either the header settles at its natural height for the refresh or it
					// collapses to 0; other cases leave it where it was.
					resetHeaderHeight();
				}

			} else if (this.pull == State.FOOTER) {
				// Load more is armed only when the last item is visible, the footer was pulled at
				// least its natural height, and more data is expected.
				if (getLastVisiblePosition() == (mTotalItemCount - 1)
						&& !mPullRefreshing
						//上拉刷新功能打开的时候
						&& this.mEnableLoadMore
						//上拉高度超过footer的高度
						&& this.mFooter.getLayoutParams().height >= mFooterHeight
						//是否更多回调
						&& this.isMore)
					mPullRefreshing = true;
				// pull is kept at FOOTER only when load more is on and there is no more data;
				// otherwise the next gesture starts fresh.
				if (!this.mEnableLoadMore || this.isMore) {
					this.pull = State.PULL;
				}
				//上拉高度达到footer高度&&上拉刷新状态
				if (this.distance >= mFooterHeight && mPullRefreshing
						//上拉高度没超过footer高度，且上拉刷新状态
						|| this.distance < mFooterHeight && !mPullRefreshing
						//上拉刷新功能为关闭
						|| !this.mEnableLoadMore
						//上拉高度超过footer高度，没有上拉刷新状态，并且没有更多数据
						|| this.distance > mFooterHeight
						&& (!this.mPullRefreshing && !this.isMore)) {
					// A release without enough pull, with load more off, or with no more data
					// shrinks the footer; updateFooterViewHeight keeps it at its natural height
					// while load more is on.
					resetFooterHeight();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Horizontal gesture: the list handles it alone.
			if (isNoScroller) {
				return super.dispatchTouchEvent(ev);
			}
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0
					&& (mHeader.getHeight() > 0 || deltaY > 0)) {
				// the first item is showing, header has shown or pull down.
				if (this.pull == State.PULL || this.pull == State.HEADER) {
					// Dividing by OFFSET_RATIO makes the header follow the finger at reduced
					// speed: a 90 px drag grows it by 50 px.
					updateHeaderHeight(deltaY / OFFSET_RATIO);
				}
			} else if (getFirstVisiblePosition() == 0
					&& getLastVisiblePosition() != getAdapter().getCount() - 1
					&& this.mHeaderView.getVisibility() == GONE) {
				// At the top with the header hidden and more content below, the move scrolls the
				// list as usual.
				return super.dispatchTouchEvent(ev);
			} else if (this.getLastVisiblePosition() == mTotalItemCount - 1
					&& (this.mFooter.getLayoutParams() != null && (this.mFooter
							.getLayoutParams().height > mFooterHeight) || deltaY < 0)) {
				// 最后一个可见条目，显示内容大于显示空间，触摸区域以listview为主 update footer
				if (this.pull == State.PULL || this.pull == State.FOOTER) {
					// deltaY is negative when dragging up, so it is negated to grow the footer.
					updateFooterHeight(-deltaY / OFFSET_RATIO);
				}
			}
			break;
		default:
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

    /**
     * When disabled, the footer and its view drop to 0 height; no clamp applies because
     * mEnableLoadMore is already false. When enabled, the view gets back its natural height.
     */
    public void setLoadMoreEnable(boolean enable) {
        mEnableLoadMore = enable;
        if (!mEnableLoadMore) {
            updateFooterViewHeight(0);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			lp.gravity = Gravity.TOP;
			mFooterView.setLayoutParams(lp);
        } else {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					mFooterHeight);
			lp.gravity = Gravity.TOP;
			mFooterView.setLayoutParams(lp);
        }
    }

    /**
     * Collapses the header container and its view to 0 height. Nothing is restored when enabling;
     * the next updateHeaderViewHeight resizes them.
     */
    public void setRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            // LayoutParams here is AbsListView.LayoutParams, the type ListView gives its header
            // views.
            LayoutParams layoutParams = (LayoutParams) mHeader.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            }
			layoutParams.height = 0;
            mHeader.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            lp.gravity = Gravity.BOTTOM;
            mHeaderView.setLayoutParams(lp);
        }
    }

	/**
	 * The target is the natural height if a refresh is armed and the header reaches it, else 0.
	 * Example: height 180, mHeaderHeight 120, refreshing gives a scroll of -60 over 200 ms. When
	 * the header is already at the target, pull is reset and nothing animates.
	 */
	private void resetHeaderHeight() {
		int height = mHeader.getHeight();
		int finalHeight = 0; // default: scroll back to dismiss header.
		if (mPullRefreshing && height >= mHeaderHeight) {
			finalHeight = mHeaderHeight;
		}
		if (finalHeight == height) {
			this.pull = State.PULL;
			return;
		}
		mScrollBack = State.HEADER;
		// The Scroller's y value is used as a height, not an offset; computeScroll reads it back.
		mScroller.startScroll(0, height, 0, finalHeight - height,
		SCROLL_DURATION);
		// trigger computeScroll
		postInvalidate();
	}

	/**
	 * Unlike the header version, this always starts an animation, even when the footer is already
	 * at its target.
	 */
	private void resetFooterHeight() {
		int height = mFooter.getHeight();
		// default: scroll back to dismiss footer.
		int finalHeight = 0;
		// is refreshing, just scroll back to show all the footer.
		if (mPullRefreshing && height >= mFooterHeight) {
			finalHeight = mFooterHeight;
		}
		mScrollBack = State.FOOTER;
		mScroller.startScroll(0, height, 0, finalHeight - height,
		SCROLL_DURATION);
		postInvalidate();
	}

	/**
	 * While a footer load is running, header drags are ignored. A drag during a header refresh
	 * still resizes the header.
	 */
	private void updateHeaderHeight(float delta) {
		if (mPullRefreshing&&mScrollBack!=State.HEADER) {
			return;
		}
		this.pull = State.HEADER;
		if (this.pull_state == State.PULL || this.pull_state == State.HEADER) {
			mHeaderView.setVisibility(View.VISIBLE);
			// Adds to the requested height, not the laid-out one, so several moves within one
			// frame add up.
			updateHeaderViewHeight((int) (mHeader.getLayoutParams().height + delta));
			this.distance = mHeader.getHeight();
			if (this.mEnablePullRefresh && !mPullRefreshing
					&& this.mHeaderView instanceof RefreshStateListener) {
				if (this.distance > mHeaderHeight) {
					if (this.state != State.RELEASE) {
						this.state = State.RELEASE;
						// RELEASE is reported once, when the drag crosses the natural height;
						// moving back below it reports PULL.
						changeState(this.state);
					}
				} else if (this.state != State.PULL) {
					this.state = State.PULL;
					changeState(State.PULL);
				}
			}
		}
		// Keeps the list scrolled to the top so the growing header stays in view.
		setSelection(0); // scroll to top each time
	}

	/**
	 * Mirrors updateHeaderHeight for the footer, but it also needs isMore before it reports a
	 * state, and it adds delta to the laid-out height.
	 */
	private void updateFooterHeight(float delta) {

		if (mPullRefreshing&&mScrollBack!=State.FOOTER) {
			return;
		}
		this.pull = State.FOOTER;
		if (this.pull_state == State.PULL || this.pull_state == State.FOOTER) {
			int height = (int) delta + mFooter.getHeight();
			updateFooterViewHeight(height);
			this.distance = mFooter.getHeight();
			if (this.mEnableLoadMore && !mPullRefreshing && this.isMore
					&& this.mFooterView instanceof RefreshStateListener) {
				if (this.distance > mFooterHeight) {
					if (this.state != State.RELEASE) {
						this.state = State.RELEASE;
						changeFooterState(this.state);
					}
				} else if (this.state != State.PULL) {
					this.state = State.PULL;
					changeFooterState(State.PULL);
				}
			}
		}
	}

	/**
	 * Called on each redraw while the Scroller runs; it sets the animating container's height to
	 * the current animated value.
	 */
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == State.HEADER) {
				updateHeaderViewHeight(mScroller.getCurrY());
			} else {
				updateFooterViewHeight(mScroller.getCurrY());
			}
			if (mScroller.isFinished()) {

				if (mPullRefreshing && this.state != State.LOADING) {
					// An armed refresh starts only after the animation ends; the LOADING check
					// stops a fling-triggered load from firing twice.
					refresh();
				}
				if (!this.isMore)
					this.pull = State.PULL;
			}
		}
		super.computeScroll();
	}

	/**
	 * 下拉&上拉刷新回调
	 * @param listener
	 */
	public void setOnRefreshListViewListener(RefreshListViewListener listener) {
		this.refreshListViewListener = listener;
	}

	/**
	 * 标题栏透明度控制 0~1
	 * @param listener
	 */
	public void setAlphaListener(AlphaListener listener) {
		this.alphaListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// During a fling with a header refresh running, the header is pinned at its natural
		// height.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			isScrollFilling = true;
			if (mPullRefreshing && this.pull == State.HEADER) {
				mHeaderView.setVisibility(View.VISIBLE);
				updateHeaderViewHeight(mHeaderHeight);
			}
		}
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			isScrollFilling = false;
		}
		// A fling that stops on the last item starts a load at once, with no drag. It sets state
		// to LOADING first so computeScroll does not call refresh again.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& isScrollFilling && !mPullRefreshing
				&& this.mEnableLoadMore && getLastVisiblePosition() == getCount() - 1) {
			// fling reached the end: load more
			if (this.isMore) {
				mScrollBack = State.FOOTER;
				mPullRefreshing = true;
				state = State.LOADING;
				updateFooterViewHeight(mFooterHeight);
				refresh();
			}
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (previousFirstVisibleItem != firstVisibleItem) {
			long currTime = System.currentTimeMillis();
			long timeToScrollOneElement = currTime - previousEventTime;

			// Items per second: 250 ms between changes of the first visible item gives 4.
			speed = ((double) 1 / timeToScrollOneElement) * 1000;

			previousFirstVisibleItem = firstVisibleItem;
			previousEventTime = currTime;
		}

		mTotalItemCount = totalItemCount;
		View sview = getChildAt(0);
		if (null != sview) {
			int top = -sview.getTop();
			// Fade distance is the first child's height minus 56 dp. Example: a 400 px child at
			// density 2 fades over 288 px, so scrolling 144 px reports alpha 0.5.
			int headerHeight = sview.getHeight() - dip2px(56);// 这个56值是titlebar的根据实际修改
			// Position 1 is the first data row, because position 0 is the refresh header
			// container.
			if (top > 0 && top <= headerHeight && firstVisibleItem == 1) {
				float scale = top / (float) headerHeight;
				float alpha = (scale);
				if (alphaListener != null) {
					alphaListener.alpha(alpha);
				}
			} else if (top == 0) {
				if (alphaListener != null) {
					alphaListener.alpha(0);
				}
			} else if (firstVisibleItem > 1) {
				if (alphaListener != null) {
					alphaListener.alpha(1);
				}
			}
		}
	}

	private int previousFirstVisibleItem = 0;

	private long previousEventTime = 0;
	private double speed = 0;

	public void setHasMore(boolean hasMore) {
		this.isMore = hasMore;
	}

	/**
	 * mScrollBack selects the end to notify. Each callback also needs a listener and its feature
	 * flag; onLoad also needs isMore.
	 */
	private void refresh() {
		this.state = State.LOADING;
		if (mScrollBack == State.HEADER) {
			changeState(this.state);
			// refresh
			if (null != refreshListViewListener && this.mEnablePullRefresh) {
				refreshListViewListener.onRefresh();
			}
		} else {
			changeFooterState(this.state);
			// load more
			if (null != refreshListViewListener && this.mEnableLoadMore && this.isMore) {
				refreshListViewListener.onLoad();
			}
		}

	}

	/**
	 * 加载完成
	 */
	public void refreshComplete() {

		// Does nothing unless a refresh is running and completion is not yet reported. The 400 ms
		// delay keeps the loading indicator on screen briefly.
		if (mPullRefreshing && this.state != State.COMPLETE) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					mPullRefreshing = false;
					pull_state = State.PULL;
					pull = State.PULL;
					state = State.COMPLETE;
					if (mScrollBack == State.HEADER) {
						resetHeaderHeight();
						changeState(state);
					} else {
						resetFooterHeight();
						if (!isMore) {
							// With no more data the footer reports NOMORE instead of COMPLETE.
							changeFooterState(State.NOMORE);
						} else {
							changeFooterState(state);
						}
					}
				}
			}, 400);
		}
	}

	/**
	 * The header is notified only if it implements RefreshStateListener; NOMORE, HEADER and FOOTER
	 * are ignored here.
	 */
	private void changeState(State state) {
		RefreshStateListener header = this.mHeaderView instanceof RefreshStateListener ? (RefreshStateListener) this.mHeaderView
				: null;
		switch (state) {
		case PULL:
			if (header != null)
				header.pull();
			break;
		case RELEASE:
			if (header != null)
				header.release();
			break;
		case LOADING:
			if (header != null)
				header.loading();
			break;
		case COMPLETE:
			if (header != null)
				header.complete();
			break;
		default:
			break;
		}
	}

	private void changeFooterState(State state) {
		// A footer must implement LoadMoreStateListener; one that implements only
		// RefreshStateListener gets no notifications.
		LoadMoreStateListener footer = this.mFooterView instanceof LoadMoreStateListener ? (LoadMoreStateListener) this.mFooterView
				: null;
		switch (state) {
		case PULL:
			if (footer != null)
				footer.pull();
			break;
		case RELEASE:
			if (footer != null)
				footer.release();
			break;
		case LOADING:
			if (footer != null)
				footer.loading();
			break;
		case COMPLETE:
			if (footer != null)
				footer.complete();
			break;
		case NOMORE:
			if (footer != null)
				footer.noMore();
			break;
		default:
			break;
		}
	}

	/**
	 * A height of 0 or less is clamped to 0 and hides the indicator; updateHeaderHeight makes it
	 * visible again on the next drag.
	 */
	private void updateHeaderViewHeight(int height) {
		if (height <= 0) {
			height = 0;
			mHeaderView.setVisibility(View.GONE);
		}
		LayoutParams layoutParams = (LayoutParams) mHeader.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		layoutParams.height = height;
		mHeader.setLayoutParams(layoutParams);

		if (!this.mEnablePullRefresh) {

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			mHeaderView.setLayoutParams(lp);
		} else {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
			lp.gravity = Gravity.BOTTOM;

			//设置headerview的大小
			ViewGroup.LayoutParams p = mHeaderView.getLayoutParams();
			if (p == null) {
				p = new LayoutParams(layoutParams.width, layoutParams.height);
			}
			// The indicator view gets the container's full size, so it stretches as the header is
			// pulled.
			p.height = layoutParams.height;
			p.width = layoutParams.width;

			mHeaderView.setLayoutParams(p);
		}

	}

	/**
	 * While load more is on, heights are clamped up to the natural height. Example: an animated
	 * value of 30 with a 100 px footer gives 100, so the footer never fully collapses.
	 */
	private void updateFooterViewHeight(int height) {
		if (this.mEnableLoadMore && height <= mFooterHeight) {
			height = mFooterHeight;
		}
		LayoutParams layoutParams = (LayoutParams) mFooter.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		layoutParams.height = height;
		mFooter.setLayoutParams(layoutParams);

		ViewGroup.LayoutParams p = mFooterView.getLayoutParams();
		if (p == null) {
			p = new LayoutParams(layoutParams.width, layoutParams.height);
		}
		p.height = layoutParams.height;
		p.width = layoutParams.width;

		mFooterView.setLayoutParams(p);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	private int dip2px(float dpValue) {
		float scale = getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round: 56 dp at density 3 gives 168.5, so 168 px.
		return (int) (dpValue * scale + 0.5f);
	}

}
