package com.ixnezo.view.dragdropgrid;

import android.view.View;

/**
 * Supplies the pages and item views of a PagedDragDropGrid and applies the moves a person makes
 * by dragging.
 */
public interface PagedDragDropGridAdapter {
	/** rowCount/columnCount: fit as many as the item size allows */
	public static final int AUTOMATIC = -1;
	/** deleteDropZoneLocation: where the delete zone shows while dragging */
	public static final int TOP = 1;
	public static final int BOTTOM = 2;

	public int pageCount();

	public int itemCountInPage(int page);

	public View view(int page, int index);

	public int rowCount();

	public int columnCount();

	/** Writes the current pages and items to the log */
	public void printLayout();

	public void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	public void moveItemToPreviousPage(int pageIndex, int itemIndex);

	public void moveItemToNextPage(int pageIndex, int itemIndex);

	public void deleteItem(int pageIndex, int itemIndex);

	public int deleteDropZoneLocation();

	public boolean showRemoveDropZone();
}
