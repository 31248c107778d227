/*
 * Wraps one mutable item list. getItems hands out the live list, so edits made through it and
 * through the add, remove and swap methods act on the same list. setItems replaces that list
 * outright.
 */
package com.ixnezo.view.dragdropgrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items of one page of a drag-and-drop grid, in display order.
 */
public class DragDropGridPage {
	private List<DragDropGridItem> items = new ArrayList<DragDropGridItem>();

	public List<DragDropGridItem> getItems() {
		return items;
	}

	public void setItems(List<DragDropGridItem> items) {
		this.items = items;
	}

	public void addItem(DragDropGridItem item) {
		items.add(item);
	}

	/**
	 * Returns the removed item so that it can be added to another page; deleteItem drops it. Both
	 * throw on an index out of range.
	 */
	public DragDropGridItem removeItem(int itemIndex) {
		return items.remove(itemIndex);
	}

	public void deleteItem(int itemIndex) {
		items.remove(itemIndex);
	}

	public void swapItems(int itemIndexA, int itemIndexB) {
		Collections.swap(items, itemIndexA, itemIndexB);
	}
}
