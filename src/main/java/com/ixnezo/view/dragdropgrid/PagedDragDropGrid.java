/*
 * Keeps one list of item views per adapter page and rebuilds all of them in reload after each
 * adapter change, so the indices in pages follow the adapter's. Touches go through
 * onInterceptTouchEvent and onTouchEvent into either a horizontal swipe, which scrolls the view,
 * or a drag, which edits the adapter and reloads until drop ends it. onMeasure fixes the column
 * count and cell size that itemAt and onLayout share. onLayout puts page p at p times the width
 * and scrolls to the current page.
 */
package com.ixnezo.view.dragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of items in pages placed side by side; a horizontal swipe turns the page. Items are laid
 * out in columns x rows cells. A long press picks an item up; dragging it over another item swaps
 * the two, dragging it to the left or right edge moves it to the neighbouring page, and dropping
 * it on the delete zone (shown while dragging, if the adapter wants one) deletes it. Every move
 * goes through the adapter and the views are built again from it.
 */
public class PagedDragDropGrid extends ViewGroup {
	private PagedDragDropGridAdapter adapter;
	private OnPageChangedListener pageChangedListener;
	/**
	 * One list per adapter page, in adapter order; it holds item views only, and the delete zone
	 * is kept apart.
	 */
	private List<List<View>> pages = new ArrayList<List<View>>();
	private ImageView deleteZone;
	/**
	 * Also sets the scroll offset in onLayout; reload clamps it into the range of pages.
	 */
	private int currentPage = 0;

	/**
	 * Set by onMeasure and read by itemAt and onLayout. It starts at 1 so nothing divides by zero
	 * before the first measure; the cell sizes start at 0, which itemAt checks.
	 */
	private int columns = 1;
	private int cellWidth;
	private int cellHeight;

	private int dragged = -1;// index in the current page of the item being dragged
	/**
	 * The finger point in view coordinates while dragging; onLayout centres the dragged view on
	 * it.
	 */
	private int touchX;
	private int touchY;
	private boolean edgeArmed = true;// an edge moves the item once until the finger leaves it
	/**
	 * X of the last down, from which swipe distance is measured.
	 */
	private float downX;
	private boolean swiping = false;
	private int touchSlop;
	private int edgeSize;
	private int zoneHeight;

	public PagedDragDropGrid(Context context) {
		super(context);
		init(context);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edgeSize = (int) (24 * density);
		zoneHeight = (int) (48 * density);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		reload();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		pageChangedListener = listener;
	}

	public int currentPage() {
		return currentPage;
	}

	public void restoreCurrentPage(int page) {
		currentPage = page;
		reload();
	}

	/**
	 * Builds every item view again from the adapter.
	 */
	private void reload() {
		// Every child is removed, the old delete zone included, so a new zone is made on each
		// reload.
		removeAllViews();
		pages.clear();
		if (adapter == null) {
			return;
		}
		deleteZone = new ImageView(getContext());
		deleteZone.setImageResource(android.R.drawable.ic_menu_delete);
		deleteZone.setScaleType(ImageView.ScaleType.CENTER);
		deleteZone.setBackgroundColor(0x80FF0000);
		// Visible only during a drag, and only when the adapter asks for it. drop checks this
		// visibility, so without a zone nothing is deleted.
		deleteZone.setVisibility(dragged >= 0 && adapter.showRemoveDropZone() ? VISIBLE : GONE);
		addView(deleteZone);
		for (int p = 0; p < adapter.pageCount(); p++) {
			List<View> views = new ArrayList<View>();
			for (int i = 0; i < adapter.itemCountInPage(p); i++) {
				View v = adapter.view(p, i);
				v.setOnLongClickListener(startDrag);
				addView(v);
				views.add(v);
			}
			pages.add(views);
		}
		// Clamps the page into range: page 3 with two pages becomes 1, and with no pages it
		// becomes 0.
		currentPage = Math.max(0, Math.min(currentPage, pages.size() - 1));
		// dragged survives the reload, so the rebuilt view at that index is faded and drawn above
		// the others.
		if (dragged >= 0) {
			View v = pages.get(currentPage).get(dragged);
			v.setAlpha(0.7f);
			bringChildToFront(v);
		}
		requestLayout();
	}

	private View.OnLongClickListener startDrag = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Only views of the shown page start a drag.
			int index = pages.get(currentPage).indexOf(v);
			if (index < 0) {
				return false;
			}
			dragged = index;
			edgeArmed = true;
			// getLeft includes the page's x offset, and subtracting the scroll turns it into a
			// point in the view, matching the event coordinates that drag receives.
			touchX = v.getLeft() + v.getWidth() / 2 - getScrollX();
			touchY = v.getTop() + v.getHeight() / 2;
			// Keeps a scrolling parent from taking the moves that follow.
			getParent().requestDisallowInterceptTouchEvent(true);
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// reload applies the fade and the front order to the newly built views.
			reload();
			return true;
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes over moves during a drag, or once a swipe passes the touch slop; otherwise events
		// go on to the item views, so their long press can fire.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			swiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged >= 0) {
				return true;
			}
			if (pages.size() > 1 && Math.abs(ev.getX() - downX) > touchSlop) {
				swiping = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// long press released without moving: the item view got this event
			if (dragged >= 0) {
				drop((int) ev.getX(), (int) ev.getY());
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			swiping = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragged >= 0) {
				drag(x, y);
			} else {
				if (!swiping && pages.size() > 1 && Math.abs(x - downX) > touchSlop) {
					swiping = true;
				}
				if (swiping) {
					// The page follows the finger: on page 1 with width 720, a drag of 100 px to
					// the right gives a scroll X of 620.
					scrollTo(currentPage * getWidth() - (int) (x - downX), 0);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragged >= 0) {
				drop(x, y);
			} else if (swiping) {
				swiping = false;
				float dx = x - downX;
				// A swipe longer than a quarter of the width turns the page: with width 720, a dx
				// of -200 goes to the next page and -150 springs back. requestLayout then scrolls
				// to the page.
				if (dx < -getWidth() / 4 && currentPage < pages.size() - 1) {
					changePage(currentPage + 1);
				} else if (dx > getWidth() / 4 && currentPage > 0) {
					changePage(currentPage - 1);
				}
				requestLayout();
			}
			return true;
		}
		return false;
	}

	private void drag(int x, int y) {
		touchX = x;
		touchY = y;
		// Edge bands are edgeSize wide. edgeArmed is cleared on entry, so the item moves one page
		// per visit; it is armed again once the finger leaves the band.
		if (x < edgeSize || x > getWidth() - edgeSize) {
			if (edgeArmed) {
				edgeArmed = false;
				if (x < edgeSize && currentPage > 0) {
					adapter.moveItemToPreviousPage(currentPage, dragged);
					currentPage--;
					// dragged is set to the last index of the new page, so the adapter's move has
					// to append the item there.
					dragged = adapter.itemCountInPage(currentPage) - 1;
					changePage(currentPage);
					reload();
					return;
				} else if (x > getWidth() - edgeSize && currentPage < pages.size() - 1) {
					adapter.moveItemToNextPage(currentPage, dragged);
					currentPage++;
					dragged = adapter.itemCountInPage(currentPage) - 1;
					changePage(currentPage);
					reload();
					return;
				}
			}
		} else {
			edgeArmed = true;
		}
		// A swap happens as soon as the finger's cell holds another item outside the delete zone;
		// dragged then follows the item to its new index.
		int target = itemAt(x, y);
		if (target >= 0 && target != dragged && !inDeleteZone(y)) {
			adapter.swapItems(currentPage, dragged, target);
			dragged = target;
			reload();
		} else {
			// Nothing was swapped, so only a new layout is needed to move the dragged view with
			// the finger.
			requestLayout();
		}
	}

	private void drop(int x, int y) {
		// Deletes only when the zone is shown and the finger is in its band. In every case the
		// drag ends and the views are rebuilt from the adapter.
		if (deleteZone.getVisibility() == VISIBLE && inDeleteZone(y)) {
			adapter.deleteItem(currentPage, dragged);
		}
		dragged = -1;
		adapter.printLayout();
		reload();
	}

	private void changePage(int page) {
		currentPage = page;
		if (pageChangedListener != null) {
			pageChangedListener.onPageChanged(this, page);
		}
	}

	private boolean inDeleteZone(int y) {
		if (adapter.deleteDropZoneLocation() == PagedDragDropGridAdapter.TOP) {
			// A TOP zone is the top zoneHeight pixels; any other location is taken as the bottom
			// band.
			return y < zoneHeight;
		}
		return y > getHeight() - zoneHeight;
	}

	/** The index of the item whose cell holds the point, or -1 */
	private int itemAt(int x, int y) {
		if (cellWidth <= 0 || cellHeight <= 0 || x < 0 || y < 0) {
			return -1;
		}
		// With cells of 180x200 and 4 columns, the point (400, 450) is column 2, row 2, index 10.
		// A point past the last item gives -1.
		int col = x / cellWidth;
		if (col >= columns) {
			return -1;
		}
		int index = (y / cellHeight) * columns + col;
		return index < pages.get(currentPage).size() ? index : -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Starting at 1 keeps the divisions below from dividing by zero when there are no items.
		int itemWidth = 1;
		int itemHeight = 1;
		int maxItems = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (List<View> views : pages) {
			maxItems = Math.max(maxItems, views.size());
			for (View v : views) {
				// Each item is measured without limits; the largest width and height become the
				// base cell size.
				v.measure(unspecified, unspecified);
				itemWidth = Math.max(itemWidth, v.getMeasuredWidth());
				itemHeight = Math.max(itemHeight, v.getMeasuredHeight());
			}
		}
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// The adapter's column count wins. Otherwise all items go in one row when the width is
		// unspecified, or as many columns as fit: 720 / 170 gives 4.
		if (adapter != null && adapter.columnCount() > 0) {
			columns = adapter.columnCount();
		} else {
			columns = widthMode == MeasureSpec.UNSPECIFIED ? Math.max(1, maxItems)
					: Math.max(1, width / itemWidth);
		}
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = columns * itemWidth;
		}
		int rows;
		// The adapter's row count wins. Otherwise as many rows as fit an exact height, or enough
		// rows for the fullest page: 10 items in 4 columns need 3.
		if (adapter != null && adapter.rowCount() > 0) {
			rows = adapter.rowCount();
		} else if (heightMode == MeasureSpec.EXACTLY) {
			rows = Math.max(1, height / itemHeight);
		} else {
			rows = Math.max(1, (maxItems + columns - 1) / columns);
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = rows * itemHeight;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, rows * itemHeight);
		}
		cellWidth = width / columns;
		// With an adapter row count the rows share the height. Otherwise each row is one item
		// high, and any extra height stays empty below.
		cellHeight = adapter != null && adapter.rowCount() > 0 ? height / rows : itemHeight;
		if (deleteZone != null) {
			deleteZone.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(zoneHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int p = 0; p < pages.size(); p++) {
			List<View> views = pages.get(p);
			for (int i = 0; i < views.size(); i++) {
				View v = views.get(i);
				int w = v.getMeasuredWidth();
				int h = v.getMeasuredHeight();
				int left;
				int top;
				if (p == currentPage && i == dragged) {
					// the dragged item follows the finger
					left = p * width + touchX - w / 2;
					top = touchY - h / 2;
				} else {
					// Items fill row by row and are centred in their cells, shifted by the page's
					// x: index 5 with 4 columns sits in column 1, row 1.
					left = p * width + (i % columns) * cellWidth + (cellWidth - w) / 2;
					top = (i / columns) * cellHeight + (cellHeight - h) / 2;
				}
				v.layout(left, top, left + w, top + h);
			}
		}
		if (deleteZone != null) {
			int top = adapter.deleteDropZoneLocation() == PagedDragDropGridAdapter.TOP ? 0
					: height - zoneHeight;
			// The zone spans only the current page's x range, which is where the view is scrolled.
			deleteZone.layout(currentPage * width, top, (currentPage + 1) * width, top
					+ zoneHeight);
		}
		// While swiping, onTouchEvent owns the scroll, so a layout must not snap it back.
		if (!swiping) {
			scrollTo(currentPage * width, 0);
		}
	}
}
