package com.ixnezo.view.dragdropgrid;

/**
 * One item of a drag-and-drop grid: an id, a label and an icon.
 */
public class DragDropGridItem {
	private long id;
	private String name;
	private int drawable;

	public DragDropGridItem(long id, String name, int drawable) {
		this.id = id;
		this.name = name;
		this.drawable = drawable;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getDrawable() {
		return drawable;
	}
}
