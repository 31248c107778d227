/*
 * Told the grid and the new page index when a swipe or drag turns the page.
 */
package com.ixnezo.view.dragdropgrid;

public interface OnPageChangedListener {
	public void onPageChanged(PagedDragDropGrid sender, int newPageNumber);
}
