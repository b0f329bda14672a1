package com.rensavo.lib;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the list is scrolled to within visibleThreshold items of its
 * end. It fires again only after the number of items has changed (a page arrived or the list was
 * replaced) or after the list was scrolled back out of that range, so the callers decide with
 * their own flag whether a page is really wanted.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    // True from a call of onLoadMore until the list changes or leaves the end range.
    private boolean loading = false;

    LinearLayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.mLayoutManager = (LinearLayoutManager) layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        if (totalItemCount != previousTotalItemCount) {
            // A shorter list was replaced, so page counting starts again.
            if (totalItemCount < previousTotalItemCount) {
                currentPage = 0;
            }
            previousTotalItemCount = totalItemCount;
            loading = false;
        }

        if (totalItemCount <= 0 || lastVisibleItemPosition < 0) {
            return;
        }

        boolean near_end = lastVisibleItemPosition + visibleThreshold >= totalItemCount;
        if (!near_end) {
            loading = false;
        } else if (!loading) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
