/*
 * Pull-to-refresh container: the header inflated in init is child 0, and child 1 must be an
 * AdapterView. Vertical drags while the list shows its first item reach onScroll through the
 * gesture detector, which moves offset. onLayout pushes the header and list down by offset, and
 * the state picks the header text. On release past the header height, smoothScroll eases offset
 * back on a background thread, marks the frame refreshing and calls the listener on the UI thread.
 * closeRefresh must be called afterwards to hide the header again.
 */
package com.talderex.event.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.utils.Tool;

import java.util.Date;

public class ListPullFrame extends FrameLayout implements
		GestureDetector.OnGestureListener, Animation.AnimationListener {
	public static final int STATE_IDLE = 0;
	/**
	 * DOWN means pulled less than the header height; UP means pulled far enough that a release
	 * refreshes.
	 */
	public static final int STATE_UP = 1;
	public static final int STATE_DOWN = 2;
	public static final int STATE_UPDATE = 3;

	private Animation animationUp, animationDown;
	private RelativeLayout headerView;
	private TextView statusText, updateDateText;
	private ProgressBar progressBar;
	/**
	 * The number of pixels the header and list are shifted down; updateOffset keeps it at 0 or
	 * above.
	 */
	private int offset;
	protected int pullHeight, state, mLastState;
	protected boolean isRefresh;
	private final GestureDetector detector = new GestureDetector(this);
	protected Handler mHandler;
	protected Handler refreshHandler;
	protected PullRefreshListener mPullListener;
	private LayoutInflater inflater;
	/**
	 * Used both as the header's laid-out height and as the release threshold for a refresh.
	 */
	private final int MAX_UPDATEBAR_HEIGHT = 90;
	private final int MAX_UPDATEBAR_HEIGHT_Normal = 60;
	private final int MAX_UPDATEBAR_HEIGHT_Low = 60;

	public ListPullFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Created on the constructing thread, so onPullRefresh runs there even though smoothScroll
		// sends the message from a background thread.
		refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if (mPullListener != null)
					mPullListener.onPullRefresh();
			}
		};
		init();
	}

	public ListPullFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListPullFrame(Context context) {
		this(context, null);
	}

	public void init() {
		inflater = LayoutInflater.from(getContext());
		headerView = (RelativeLayout) inflater.inflate(
				R.layout.pull_refresh, null);

		animationDown = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animationDown.setInterpolator(new LinearInterpolator());
		animationDown.setDuration(250);
		animationDown.setRepeatCount(0);
		animationDown.setFillAfter(true);

		animationUp = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animationUp.setInterpolator(new LinearInterpolator());
		animationUp.setDuration(250);
		animationUp.setRepeatCount(0);
		animationUp.setFillAfter(true);

		progressBar = (ProgressBar) headerView
				.findViewById(R.id.pullprogressBar);
		statusText = (TextView) headerView.findViewById(R.id.pullstatus);
		updateDateText = (TextView) headerView.findViewById(R.id.pulldate);

		detector.setIsLongpressEnabled(true);
		setDrawingCacheEnabled(false);
		setBackgroundDrawable(null);
		// Added during construction, before the layout's own children, so the header is child 0
		// and the content is child 1.
		addView(headerView);

		// -1 matches no state, so the first updateSubView writes the header text.
		mLastState = -1;

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				updateSubView();
			}
		};
	}

	/**
	 * The header text changes on the first updateSubView after a new state. From IDLE,
	 * changeState(DOWN) leaves mLastState at IDLE, so the text is written; a second
	 * changeState(DOWN) makes both DOWN, and later updates skip it.
	 */
	public void changeState(int newState) {
		if (mLastState != state)// 状态改变了则保存最近上一个状态
			mLastState = state;
		state = newState;

	}
	public void updateSubView() {
		View header = getChildAt(0);
		View content = getChildAt(1);
		requestLayout();
		invalidate();
		// Moves the list back to top 0 at once; the requested layout then places it at offset.
		content.offsetTopAndBottom(-content.getTop());
		if (mLastState != state) {
			switch (state) {
			case STATE_IDLE:
				statusText.setText(getContext().getString(R.string.pull_refresh_load));
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case STATE_UP:
				statusText.setText(getContext().getString(R.string.pull_refresh_up));
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case STATE_DOWN:
				statusText.setText(getContext().getString(R.string.pull_refresh_down));
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case STATE_UPDATE:
				statusText.setText(getContext().getString(R.string.pull_refresh_load));
				progressBar.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	public void closeRefresh() {// 在这后面停止刷新，调用一下这个函数
		offset = 0;
		changeState(STATE_IDLE);
		isRefresh = false;
		updateSubView();
		// 重设上次更新时间
		long time = System.currentTimeMillis();
		Date dt = new Date(time);
		updateDateText.setText("上次更新时间:" + Tool.getTimeNoSecond(dt));
		// 停止滚动
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		View header = getChildAt(0);
		View content = getChildAt(1);

		// The header sits directly above the list: offset 0 places it at -90..0, out of sight, and
		// offset 45 shows its lower half.
		header.layout(0, offset - MAX_UPDATEBAR_HEIGHT, getMeasuredWidth(),
				offset);
		content.layout(0, offset, getMeasuredWidth(),
				getMeasuredHeight() + offset);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean isTouch = true;
		int action = ev.getAction();
		
		View header = getChildAt(0);
		View content = getChildAt(1);
		if (action == MotionEvent.ACTION_UP) {
			// On release at or past the threshold the header animates back to exactly
			// MAX_UPDATEBAR_HEIGHT and refreshes; below it, it snaps shut. While a refresh runs,
			// the header rests at the threshold and a release does neither.
			if (offset >= MAX_UPDATEBAR_HEIGHT && !isRefresh) {
				smoothScroll(MAX_UPDATEBAR_HEIGHT);
			} else if (offset < MAX_UPDATEBAR_HEIGHT) {
				offset = 0;
				changeState(STATE_IDLE);
				updateSubView();
			}
			isTouch = super.dispatchTouchEvent(ev);
		} else {
			boolean ret = detector.onTouchEvent(ev);
			// The child gets the event when the detector handled it, the list is scrolled, no pull
			// is in progress, or a refresh is running. During a pull it gets a cancel instead, so
			// the list neither scrolls nor keeps a press, and the frame reports the event as
			// handled.
			if (ret || content.getTop() < 0
					|| (state != STATE_UP && state != STATE_DOWN) || isRefresh) {
				isTouch = super.dispatchTouchEvent(ev);
			} else {
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(ev);
				updateSubView();
			}

		}

		return isTouch;
	}

	/**
	 * Ignored during a refresh. The delta is added and the result clamped at 0, then the state
	 * follows the threshold: below 90 it is DOWN, from 90 it is UP.
	 */
	public void updateOffset(int offset, boolean isAuto) {
		if (!isRefresh) {
			this.offset = this.offset + offset;
			if (this.offset < 0) {
				this.offset = 0;
				changeState(STATE_IDLE);
			} else {
				if (this.offset < MAX_UPDATEBAR_HEIGHT)
					changeState(STATE_DOWN);	
				else
					changeState(STATE_UP);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceY is the previous y minus the current y, so dragging down 40 px gives -40, off
		// becomes -20, and offset grows by 20. Halving makes the header follow at half the
		// finger's speed.
		int off = (int) (distanceY / 2);
		AdapterView list = (AdapterView) getChildAt(1);

		if (list != null && list.getFirstVisiblePosition() == 0) {
			if (list.getChildCount() > 0) {
				int top = list.getChildAt(0).getTop();
				// Returning true makes dispatchTouchEvent pass the event to the list, which then
				// scrolls normally.
				if (top < 0)// 内容能自由滚动才做处理
					return true;
				updateOffset(-off, false);
				updateSubView();
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void addPullRefreshListener(PullRefreshListener listener) {
		mPullListener = listener;
	}

	public void removeRefreshListener() {
		mPullListener = null;
	}

	public interface PullRefreshListener {
		public void onPullRefresh();
	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * 平滑滚动到指定位置，到位后开始刷新
	 */
	public void smoothScroll(final int distance) {

		// Each step halves the gap f and takes it off offset, sleeps 20, 25, 30 ms and so on, then
		// asks mHandler to redraw. Going from offset 130 to 90, f starts at 40 and offset goes
		// 110, 100, 95, 93, 92. When f reaches 0, offset is set to 90, the state becomes UPDATE,
		// and the refresh message is sent once.
		new Thread(new Runnable() {
			int f = offset - distance;
			int sleeptime = 20;

			public void run() {
				boolean flag = true;
				while (flag) {
					f = f >> 1;
					updateOffset(-f, false);
					if (f <= 0) {
						offset = distance;
						flag = false;
						changeState(STATE_UPDATE);
						if (!isRefresh) {
							isRefresh = true;
							refreshHandler.sendEmptyMessage(0);
						}
					}
					try {
						Thread.sleep(sleeptime);
						sleeptime += 5;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Message msg = new Message();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
}
