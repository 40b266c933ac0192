/*
 * On every scroll callback, enables the SwipeRefreshLayout only while the first row is fully at
 * the top.
 */
package com.galnenor.iot.lilly.widget;

import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Lets a pull refresh the list only while the list is scrolled to its top. */
public class RefreshScrollListener implements AbsListView.OnScrollListener {

    private final SwipeRefreshLayout refreshLayout;

    public RefreshScrollListener(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list counts as at the top; a first row partly scrolled off has a negative top,
        // and that turns refresh off.
        boolean atTop = firstVisibleItem == 0 && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= 0);
        refreshLayout.setEnabled(atTop);
    }
}
