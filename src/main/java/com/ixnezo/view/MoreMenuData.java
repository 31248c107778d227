package com.ixnezo.view;

/**
 * One row of the title bar's more-menu: an icon and a title. The title is handed to the menu's
 * listener as the clicked item, so screens match on it.
 */
public class MoreMenuData {
	public int ResID;		// 图标资源ID
	public String Title;	// 显示的文字

	public MoreMenuData(int ResID, String Title) {
		this.ResID = ResID;
		this.Title = Title;
	}
}
