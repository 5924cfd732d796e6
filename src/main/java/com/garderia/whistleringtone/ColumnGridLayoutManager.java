package com.garderia.whistleringtone;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, raises the span count so each item stays about as wide as the default count would
 * make it across the full screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/** Weak reference to the recycler view */
	protected WeakReference<RecyclerView> recyclerViewRef;

	/** The span count */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView rv;

		public SpanLayoutListener(RecyclerView rv) {
			this.rv = rv;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			// Removed first so the relayout caused by setSpanCount does not run this one-shot
			// listener again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Before API 16, only the deprecated removal method exists.
				rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}

	/**
	 * Calculate the optimum number of spans by observing the views
	 *
	 * @param defaultSpanCount
	 * 		The default number of spans
	 * @return The optimum number of spans
	 */
	protected final int calculateSpanCount(final int defaultSpanCount) {
		int newSpanCount = defaultSpanCount;
		RecyclerView rv = recyclerViewRef.get();
		if (rv != null) {
			// Width 0 means the view has not been laid out yet, so the default is kept and the
			// count is worked out again after layout.
			if (rv.getWidth() == 0) {
				rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(rv));
			} else {
				Context context = rv.getContext();
				if (DisplayHelper.isTablet(context)) {
					final int recyclerViewWidth = rv.getWidth();
					// defaultSpanCount must be positive. Example: screen 1200 and default 3 give a
					// target of 400. With a RecyclerView 1600 wide, 3 spans give a difference of
					// 133 and 4 spans give 0. At 5 spans the difference rises to 80, the loop
					// stops, and the result is 4.
					final int itemWidthForCurrentSpanCount = DisplayHelper.getScreenWidth(context) / defaultSpanCount;
					int currentDifferenceBetweenWidths = Integer.MAX_VALUE;
					int previousDifferenceBetweenWidths = Integer.MAX_VALUE;
					int comparisonSpanCount = defaultSpanCount;
					// figuring the optimum number of spans
					for (int i = 0; i < 9; i++) {
						// Tries only the default and up to 8 more, so the result is never below
						// the default.
						comparisonSpanCount =
								defaultSpanCount + i;
						int differenceBetweenWidths =
								Math.abs((recyclerViewWidth / comparisonSpanCount) - itemWidthForCurrentSpanCount);
						if (differenceBetweenWidths < currentDifferenceBetweenWidths) {
							currentDifferenceBetweenWidths = differenceBetweenWidths;
							newSpanCount = comparisonSpanCount;
						} else if (differenceBetweenWidths > previousDifferenceBetweenWidths) {
							// stopping because already passed optimum
							break;
						}
						previousDifferenceBetweenWidths = differenceBetweenWidths;
					}
				}
			}
		}
		return newSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Held weakly so the layout manager does not keep a detached view alive.
		recyclerViewRef = new WeakReference<>(view);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Later recalculations start their search from this value. The counts they compute are set
		// through super.setSpanCount, so they never become this default.
		this.spanCount = spanCount;
	}
}
