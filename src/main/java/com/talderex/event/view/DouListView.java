package com.talderex.event.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talderex.event.R;

/**
 * ListView with a "load more" footer. When the user stops scrolling at the end of the list, or
 * taps the footer while it offers more, the listener's loadMoreResult is called, unless the
 * screen has said there is no more result.
 * hasMore is set when a load-more starts, so a screen can tell an appended page from a first
 * page; the screen clears it (and loading) once the page is in.
 */
public class DouListView extends ListView implements AbsListView.OnScrollListener {

	protected boolean hasMore;
	protected boolean noMoreResult;
	protected boolean isLoading;
	// true while the footer shows its loading state
	protected boolean footerLoading;
	protected boolean reachEnd;
	protected boolean footerShown;
	protected View footerView;
	protected ProgressBar footerProgress;
	protected TextView footerText;
	protected ListLoadListener loadListener;

	public DouListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFooterView(LayoutInflater.from(context).inflate(R.layout.load_more, this, false));
		setOnScrollListener(this);
	}

	/**
	 * Takes view as the footer; the progress and text of the loading state are looked up in it
	 * by the load_more ids.
	 */
	protected void setFooterView(View view) {
		// The old footer has to leave the list before the reference to it is replaced, or it stays
		// there with no way to remove it.
		if (footerShown)
			removeFooterView(footerView);
		footerView = view;
		footerProgress = (ProgressBar) view.findViewById(R.id.loadmoreprogress);
		footerText = (TextView) view.findViewById(R.id.loadmoretext);
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only footerLoading is checked here. A tap while the footer shows "load more"
				// starts a load even if isLoading is set.
				if (!footerLoading)
					loadMore();
			}
		});
		// Marked as not shown so showFooter adds the new view. It is added only while more results
		// may come.
		footerShown = false;
		updateListFooter(true);
		showFooter(!noMoreResult);
	}

	protected void showFooter(boolean show) {
		if (show && !footerShown) {
			// Added as not selectable, so the list's item clicks skip the footer and only its own
			// click listener acts.
			addFooterView(footerView, null, false);
			footerShown = true;
		} else if (!show && footerShown) {
			removeFooterView(footerView);
			footerShown = false;
		}
	}

	protected void loadMore() {
		if (loadListener == null || noMoreResult)
			return;
		// isLoading is set before the listener runs, so a scroll stop during the load asks for
		// nothing. The screen clears it with setLoading(false) or restoreLoadStatus.
		isLoading = true;
		hasMore = true;
		loadListener.loadMoreResult();
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public boolean isNoMoreResult() {
		return noMoreResult;
	}

	/**
	 * true stops further load-more requests and takes the footer away; false brings it back.
	 */
	public void setNoMoreResult(boolean noMoreResult) {
		this.noMoreResult = noMoreResult;
		showFooter(!noMoreResult);
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
	}

	/**
	 * true shows the "load more" state, false the loading state with its progress.
	 */
	public void updateListFooter(boolean loadMore) {
		footerLoading = !loadMore;
		if (footerProgress != null)
			footerProgress.setVisibility(loadMore ? View.GONE : View.VISIBLE);
		if (footerText != null)
			footerText.setText(loadMore ? getContext().getString(R.string.loadmore) : "正在加载...");
	}

	/**
	 * Back to idle after a page is in: not loading, and the next response is a first page
	 * unless another load-more starts.
	 */
	public void restoreLoadStatus() {
		isLoading = false;
		hasMore = false;
	}

	/**
	 * A footer view from the listener replaces the default one; null keeps load_more.
	 */
	public void addListLoadListener(ListLoadListener listener) {
		loadListener = listener;
		// The listener must not be null, since it is asked for its footer at once.
		View view = listener.makeLoadMoreView();
		if (view != null)
			setFooterView(view);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// An empty list never counts as at the end.
		reachEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading starts only when scrolling stops at the end, not while a fling passes it.
		if (scrollState == SCROLL_STATE_IDLE && reachEnd && !isLoading)
			loadMore();
	}
}
