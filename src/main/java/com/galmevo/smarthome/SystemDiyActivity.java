/*
 * Lets the user reorder the main function tabs on one drag-and-drop page and pick one of two
 * equipment sort modes, then stores both in ConfigUtils. The inner adapter builds the page from
 * the stored list of activity class names, or from five default items when nothing is stored. The
 * grid reorders items through the adapter's callbacks. The title accept button maps each item back
 * to its activity class by display name and compares the result with the stored list. It then
 * either closes with a saved toast, or stores the new order and offers to restart through
 * SplashActivity. The two sort indicator images also hold the current sort choice.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.Config;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;
import com.ixnezo.view.dragdropgrid.DragDropGridItem;
import com.ixnezo.view.dragdropgrid.DragDropGridPage;
import com.ixnezo.view.dragdropgrid.OnPageChangedListener;
import com.ixnezo.view.dragdropgrid.PagedDragDropGrid;
import com.ixnezo.view.dragdropgrid.PagedDragDropGridAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemDiyActivity extends BaseActivity {

	/**
	 * Grid that shows the adapter's single page and drives its swap, move and delete callbacks
	 * while the user drags.
	 */
	@ViewInject(R.id.PagedDragDropGrid_page_sys_diy)
	private PagedDragDropGrid gridview;
	/**
	 * Created in initGrid. The accept handler reads page 0 from it, so its current item order is
	 * the order that gets saved.
	 */
	private DragDropGridAdapter adapter;
	@ViewInject(R.id.ImageView_page_sys_diy_eq_sort_by_area)
	private ImageView image_sort_by_area;
	@ViewInject(R.id.ImageView_page_sys_diy_eq_sort_by_type)
	private ImageView image_sort_by_type;
	/**
	 * Set when the user declines the restart dialog. A later accept press with an unchanged order
	 * then saves and prompts again instead of just closing.
	 */
	private boolean needreboot;
	
	private Bundle Extras;
	/**
	 * Device handle from the launching intent. It stays 0 when the intent carries no extras.
	 */
	private int handle;
	private DevInfo dev = null;
	/**
	 * Bundle key that keeps the grid's current page across activity recreation.
	 */
	private String CURRENT_PAGE_KEY = "CURRENT_PAGE_KEY";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_sys_diy);
		setTitleVisibility(true);
		setTitle(getString(R.string.sys_settings_title));
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
		}
		// Builds the adapter and its items before the title button that reads them is added.
		initGrid();
		setTitle(getString(R.string.sys_settings_diy));
		// A stored EQ_SORT_BY_TYPE selects by-type. Any other value, including one never set, shows
		// by-area as selected.
		if(ConfigUtils.getSystemDiyEqSort()==Config.EQ_SORT_BY_TYPE)
		{
			image_sort_by_area.setVisibility(View.INVISIBLE);
			image_sort_by_type.setVisibility(View.VISIBLE);
		}
		else
		{
			image_sort_by_area.setVisibility(View.VISIBLE);
			image_sort_by_type.setVisibility(View.INVISIBLE);
		}
		// Each new instance starts with no declined restart.
		needreboot = false;
		addTitleButton(R.drawable.com_navigation_accep_white,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (adapter != null) {
							// The visible indicator image is the selection. By-area visible saves
							// EQ_SORT_BY_AREA; otherwise by-type is saved.
							if(image_sort_by_area.getVisibility()==View.VISIBLE)
								ConfigUtils.setSystemDiyEqSort(Config.EQ_SORT_BY_AREA);
							else
								ConfigUtils.setSystemDiyEqSort(Config.EQ_SORT_BY_TYPE);
							// Only page 0 is read, and the adapter creates exactly one page.
							List<DragDropGridItem> items = adapter.itemsInPage(0);
							// classes[i] takes the position of item i, so the array records the
							// on-screen order. Matching uses the same localized display names the
							// adapter used to create the items.
							Class classes[] = new Class[items.size()];
							for ( int i=0; i<items.size();i++)
							{
								DragDropGridItem item = items.get(i);
								if(item.getName().equals(getString(R.string.tab_equipment)))
									classes[i] = EquipmentListActivity.class ;
								else if(item.getName().equals(getString(R.string.tab_camera)))
									classes[i] = CameraListActivity.class ;
								else if(item.getName().equals(getString(R.string.tab_scene)))
									classes[i] = SceneListActivity.class ;
								else if(item.getName().equals(getString(R.string.tab_safe)))
									classes[i] = AlarmLogDetailListActivity.class ;
								else if(item.getName().equals(getString(R.string.tab_area)))
									classes[i] = AreaActivity.class ;
							}
							String classes_name[] = ConfigUtils.getSystemDiy();
							// No stored list, or a different count, counts as a change. An example
							// is four items on screen against five stored. The new order is saved
							// and the restart prompt shown without the pairwise check.
							if(classes_name==null || classes_name.length!=items.size())
							{
								ConfigUtils.setSystemDiy(classes);
								showConfirmDialog();
								return ;
							}
							boolean isEqual = true;
							// Compares class names position by position. Stored [Equipment,
							// Camera, ...] against new [Camera, Equipment, ...] differs at index
							// 0, which clears isEqual.
							for(int i=0; i<classes.length; i++)
							{
								if(!classes[i].getName().equals(classes_name[i]))
								{
									isEqual = false;
									break;
								}
							}
							// The sort mode was already saved above, so this branch only skips
							// re-saving the order.
							if(isEqual && !needreboot)
							{
								AlertToast.showAlert(SystemDiyActivity.this,getString(R.string.config_save_ok));
								finish();
							}
							else
							{
								// A changed order, or any press after a declined restart,
								// overwrites the stored order before the prompt.
								ConfigUtils.setSystemDiy(classes);
								showConfirmDialog();
							}
						}
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		getDevIndo();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int savedPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
		// Puts the grid back on the page saved in onSaveInstanceState.
		gridview.restoreCurrentPage(savedPage);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored before the superclass call under the same key that onRestoreInstanceState reads.
		outState.putInt(CURRENT_PAGE_KEY, gridview.currentPage());
		super.onSaveInstanceState(outState);
	}

	@OnClick({R.id.ImageView_page_sys_diy_eq_sort_by_area})
	public void onClickEqSortByArea(View v) {
		image_sort_by_area.setVisibility(View.VISIBLE);
		image_sort_by_type.setVisibility(View.INVISIBLE);
	}
	
	@OnClick({R.id.ImageView_page_sys_diy_eq_sort_by_type})
	public void onClickEqSortByType(View v) {
		image_sort_by_type.setVisibility(View.VISIBLE);
		image_sort_by_area.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Yes starts SplashActivity and dismisses the dialog. No sets needreboot, so the next accept
	 * press prompts again even if the order is unchanged.
	 */
	private void showConfirmDialog()
	{
		new CustomDialog(SystemDiyActivity.this)
		.setTitle(getString(R.string.reboot_app_now))
		.setMessage(getString(R.string.do_you_reboot_app_now))
		.setPositiveButton(getString(R.string.common_yes),
				new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which,CharSequence item)
					{
						Intent it = new Intent();
						it.setClass(SystemDiyActivity.this, SplashActivity.class);
						startActivity(it);
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.common_no),
				new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which,CharSequence item) {
						needreboot = true;
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Re-reads dev from the native library by handle each time the activity starts.
	 */
	private void getDevIndo() {
		dev = CLib.DevLookup(handle);
	}

	private void initGrid() {
		adapter=new DragDropGridAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnPageChangedListener(new OnPageChangedListener() {
			@Override
			public void onPageChanged(PagedDragDropGrid sender,int newPageNumber) {
			}
		});
	}

	/**
	 * Single-page adapter. The pages list is the data the grid shows and mutates through the swap,
	 * move and delete callbacks.
	 */
	public class DragDropGridAdapter implements PagedDragDropGridAdapter
	{
		private Context context;
		List<DragDropGridPage> pages = new ArrayList<DragDropGridPage>();

		public DragDropGridAdapter(Context context)
		{
			this.context = context;
			//Init pages
			DragDropGridPage page1 = new DragDropGridPage();
			List<DragDropGridItem> items = new ArrayList<DragDropGridItem>();
			// Builds items in stored order. Names matching none of the five known classes are
			// skipped, so the page can hold fewer than five items. Each function keeps a fixed id
			// from 1 to 5.
			String classes[] = Config.getInstance(SystemDiyActivity.this).getSystemDiy();
			if(classes!=null)
			{
				for ( int i=0;i< classes.length;i++)
				{
					String cls = classes[i] ;
					if(cls.equals(EquipmentListActivity.class.getName()))
						items.add(new DragDropGridItem(1, getString(R.string.tab_equipment), R.drawable.fun_eq_color));
					else 	if(cls.equals(CameraListActivity.class.getName()))
						items.add(new DragDropGridItem(2, getString(R.string.tab_camera), R.drawable.fun_video_color));
					else 	if(cls.equals(SceneListActivity.class.getName()))
						items.add(new DragDropGridItem(3, getString(R.string.tab_scene), R.drawable.fun_scene_color));
					else 	if(cls.equals(AlarmLogDetailListActivity.class.getName()))
						items.add(new DragDropGridItem(4, getString(R.string.tab_safe), R.drawable.fun_safe_color));
					else 	if(cls.equals(AreaActivity.class.getName()))
						items.add(new DragDropGridItem(5, getString(R.string.tab_area), R.drawable.sys_area));
				}
			}
			else
			{
				// Default order used when nothing has been stored yet.
				items.add(new DragDropGridItem(1, getString(R.string.tab_equipment), R.drawable.fun_eq_color));
				items.add(new DragDropGridItem(2, getString(R.string.tab_camera), R.drawable.fun_video_color));
				items.add(new DragDropGridItem(3, getString(R.string.tab_scene), R.drawable.fun_scene_color));
				items.add(new DragDropGridItem(4, getString(R.string.tab_safe), R.drawable.fun_safe_color));
				items.add(new DragDropGridItem(5, getString(R.string.tab_area), R.drawable.sys_area));
			}
			page1.setItems(items);
			pages.add(page1);
		}

		@Override
		public int pageCount()
		{
			return pages.size();
		}

		@Override
		public int itemCountInPage(int page)
		{
			return itemsInPage(page).size();
		}

		public List<DragDropGridItem> itemsInPage(int page)
		{
			//Protect against out of index
			return pages.size() > page ? pages.get(page).getItems(): Collections.<DragDropGridItem>emptyList();
		}

		private DragDropGridItem getItem(int page,int index)
		{
			List<DragDropGridItem> items=itemsInPage(page);
			// The index is not range-checked here; it must be below itemCountInPage(page).
			return items.get(index);
		}

		@Override
		public View view(int page,int index)
		{
			// Builds a new vertical view with the icon above the label on every call.
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			ImageView icon = new ImageView(context);

			DragDropGridItem item = getItem(page, index);
			icon.setImageResource(item.getDrawable());
			icon.setPadding(15, 15, 15, 15);

			layout.addView(icon);

			TextView label = new TextView(context);
			label.setTag("text");
			label.setText(item.getName());
			label.setTextColor(Color.BLACK);
			label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

			layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

			layout.addView(label);

			return layout;
		}

		@Override
		public int rowCount() {
			return -1;
		}

		@Override
		public int columnCount() {
			return -1;
		}

		@Override
		public void printLayout()
		{
			int i=0;
			// Logs each page's index followed by the ids of its items, in order.
			for (DragDropGridPage page : pages)
			{
				Log.d("Page", Integer.toString(i++));
				for (DragDropGridItem item : page.getItems()) {
					Log.d("Item", Long.toString(item.getId()));
				}
			}
		}

		/**
		 * Unlike itemsInPage, an out-of-range index throws here.
		 */
		private DragDropGridPage getPage(int pageIndex) { return pages.get(pageIndex); }

		@Override
		public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
			getPage(pageIndex).swapItems(itemIndexA, itemIndexB);
		}

		@Override
		public void moveItemToPreviousPage(int pageIndex, int itemIndex)
		{
			int leftPageIndex = pageIndex - 1;
			// Does nothing on page 0. Otherwise the item is removed and appended at the end of the
			// left page.
			if (leftPageIndex >= 0)
			{
				DragDropGridPage startpage = getPage(pageIndex);
				DragDropGridPage landingPage = getPage(leftPageIndex);
				DragDropGridItem item = startpage.removeItem(itemIndex);
				landingPage.addItem(item);
			}
		}

		@Override
		public void moveItemToNextPage(int pageIndex, int itemIndex)
		{
			int rightPageIndex = pageIndex + 1;
			// With one page, rightPageIndex 1 is not below pageCount 1, so no item is moved.
			if (rightPageIndex < pageCount())
			{
				DragDropGridPage startpage = getPage(pageIndex);
				DragDropGridPage landingPage = getPage(rightPageIndex);
				DragDropGridItem item = startpage.removeItem(itemIndex);

				landingPage.addItem(item);
			}
		}

		@Override
		public void deleteItem(int pageIndex, int itemIndex) {
			// Shrinks page 0, which the accept handler then sees as a count mismatch against a
			// longer stored list.
			getPage(pageIndex).deleteItem(itemIndex);
		}

		@Override
		public int deleteDropZoneLocation() { return 2; }

		@Override
		public boolean showRemoveDropZone() {
			return true;
		}

	}
}
