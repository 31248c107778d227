package com.ixnezo.utils.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of the adapter's items, VISIBLE_ITEMS rows high, the current one in the middle row
 * between two lines, with the label to the right of it. A person drags or flings it; when it
 * comes to rest it snaps so that one item sits in the middle row. A wheel with a label and no
 * adapter shows only the label.
 * Changed listeners hear of every change of the current item, scrolling listeners of the start
 * of a drag and of the snap that ends it.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;
	private static final int TEXT_SIZE = 20;		// sp
	private static final int ITEM_SPACING = 14;		// dp added to the text height of a row
	private static final int LABEL_OFFSET = 6;		// dp between the items and the label
	private static final int PADDING = 10;			// dp left and right
	private static final int SNAP_DURATION = 300;	// ms
	private static final int FRAME_DELAY = 16;		// ms between animation steps
	private static final int MAX_FLING = Integer.MAX_VALUE / 2;

	private WheelAdapter adapter;
	/** Index of the item in the middle row. */
	public int currentItem = 0;
	private boolean cyclic = false;
	private String label;

	private final TextPaint itemPaint;
	private final TextPaint centerPaint;
	private final Paint linePaint;
	private final float density;
	private final int itemHeight;

	/** Pixels that the rows are moved down from their resting place, less than one row. */
	private int scrollingOffset = 0;
	private boolean isScrollingPerformed = false;
	private boolean justifying = false;
	private int lastScrollY;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final Handler animationHandler = new Handler(Looper.getMainLooper());

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE,
				getResources().getDisplayMetrics()));
		itemPaint.setColor(0xFF999999);
		centerPaint = new TextPaint(itemPaint);
		centerPaint.setColor(0xFF222222);
		centerPaint.setFakeBoldText(true);
		linePaint = new Paint();
		linePaint.setColor(0xFFBBBBBB);
		linePaint.setStrokeWidth(density);
		Paint.FontMetrics fm = itemPaint.getFontMetrics();
		itemHeight = (int) Math.ceil(fm.descent - fm.ascent + dp(ITEM_SPACING));
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Puts the item at index in the middle row at once. On a cyclic wheel any index is taken
	 * modulo the item count; on the others an index outside the items is ignored.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = wrap(index, count);
		}
		scrollingOffset = 0;
		changeItem(index);
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** The same index as getCurrentItem. */
	public int getCurrentItems() {
		return currentItem;
	}

	/** A cyclic wheel goes on from the last item to the first and back. */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int dp(int value) {
		return (int) (value * density + 0.5f);
	}

	private static int wrap(int index, int count) {
		return ((index % count) + count) % count;
	}

	private void changeItem(int index) {
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
		}
	}

	/** The text of the item at index, wrapped on a cyclic wheel; null outside the items. */
	private String itemAt(int index) {
		int count = adapter.getItemsCount();
		if (cyclic) {
			index = wrap(index, count);
		} else if (index < 0 || index >= count) {
			return null;
		}
		return adapter.getItem(index);
	}

	private int getItemsWidth() {
		if (adapter == null) {
			return 0;
		}
		return (int) Math.ceil(adapter.getMaximumLength() * centerPaint.measureText("0"));
	}

	private int getLabelWidth() {
		return label == null ? 0 : (int) Math.ceil(centerPaint.measureText(label));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int itemsWidth = getItemsWidth();
		int labelWidth = getLabelWidth();
		int gap = itemsWidth > 0 && labelWidth > 0 ? dp(LABEL_OFFSET) : 0;
		int width = itemsWidth + gap + labelWidth + 2 * dp(PADDING);
		int height = itemHeight * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int centerY = getHeight() / 2;
		float top = centerY - itemHeight / 2f;
		float bottom = centerY + itemHeight / 2f;
		canvas.drawLine(0, top, w, top, linePaint);
		canvas.drawLine(0, bottom, w, bottom, linePaint);

		int itemsWidth = getItemsWidth();
		int labelWidth = getLabelWidth();
		int gap = itemsWidth > 0 && labelWidth > 0 ? dp(LABEL_OFFSET) : 0;
		float itemsRight = (w - (itemsWidth + gap + labelWidth)) / 2f + itemsWidth;
		Paint.FontMetrics fm = itemPaint.getFontMetrics();
		// From the middle of a row to the baseline of its text
		float textOffset = -(fm.ascent + fm.descent) / 2;

		if (adapter != null && adapter.getItemsCount() > 0) {
			int half = VISIBLE_ITEMS / 2 + 1;
			// The row that is nearest the middle is drawn as the current one
			int centerRow = Math.round(-scrollingOffset / (float) itemHeight);
			for (int i = -half; i <= half; i++) {
				String text = itemAt(currentItem + i);
				if (text == null) {
					continue;
				}
				TextPaint p = i == centerRow ? centerPaint : itemPaint;
				float rowCenter = centerY + i * itemHeight + scrollingOffset;
				// Items are right-aligned so that they end next to the label
				canvas.drawText(text, itemsRight - p.measureText(text), rowCenter + textOffset, p);
			}
		}
		if (label != null) {
			canvas.drawText(label, itemsRight + gap, centerY + textOffset, centerPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		// An up or a cancel that ends a drag without a fling snaps the wheel right away
		if (!gestureDetector.onTouchEvent(event) && (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL)) {
			justify();
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a fling or snap that is running; the drag goes on from there
			scroller.forceFinished(true);
			animationHandler.removeCallbacks(animation);
			justifying = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -MAX_FLING, MAX_FLING);
			animationHandler.removeCallbacks(animation);
			animationHandler.postDelayed(animation, FRAME_DELAY);
			return true;
		}
	};

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Moves the rows down by delta pixels (up when negative). Each whole row passed makes the
	 * item before (after) the current one current. A wheel that is not cyclic stops at its first
	 * and last items.
	 */
	private void doScroll(int delta) {
		scrollingOffset += delta;
		int count = adapter.getItemsCount();
		if (count == 0) {
			scrollingOffset = 0;
			return;
		}
		int steps = scrollingOffset / itemHeight;
		int pos = currentItem - steps;
		scrollingOffset -= steps * itemHeight;
		if (cyclic) {
			pos = wrap(pos, count);
		} else {
			boolean stopped = false;
			if (pos < 0 || (pos == 0 && scrollingOffset > 0)) {
				pos = 0;
				stopped = true;
			}
			if (pos > count - 1 || (pos == count - 1 && scrollingOffset < 0)) {
				pos = count - 1;
				stopped = true;
			}
			if (stopped) {
				scrollingOffset = 0;
				if (!justifying) {
					scroller.forceFinished(true);
				}
			}
		}
		changeItem(pos);
		invalidate();
	}

	/** One step of a fling or a snap. */
	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (!scroller.isFinished()) {
				animationHandler.postDelayed(this, FRAME_DELAY);
			} else if (justifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	/** Snaps to the nearest item: a row moved more than half its height goes on to the next. */
	private void justify() {
		int target;
		if (scrollingOffset > itemHeight / 2) {
			target = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2) {
			target = -itemHeight - scrollingOffset;
		} else {
			target = -scrollingOffset;
		}
		if (target == 0) {
			finishScrolling();
			return;
		}
		justifying = true;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, target, SNAP_DURATION);
		animationHandler.removeCallbacks(animation);
		animationHandler.postDelayed(animation, FRAME_DELAY);
	}

	private void finishScrolling() {
		animationHandler.removeCallbacks(animation);
		justifying = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
		}
		invalidate();
	}
}
