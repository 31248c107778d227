/*
 * Shows the scenes of one device, chosen by the integer handle in the launch extras, as a list
 * where the user can run, edit, add or delete them. onCreate reads the extras and sets up the list
 * and its adapter. initData then looks the device up with CLib.DevLookup and copies its scenes
 * array into the field the adapter reads. Later CallbackHandler events re-run initData, refresh
 * the alarm badge or environment banner, or toast the result of a scene add, delete, modify or
 * execute. Adding and editing hand off to SceneEditActivity with the same handle, and scene_action
 * is 1 for add or 2 for modify.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Scene;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;

public class SceneListActivity extends BaseActivity {

	@ViewInject(R.id.RelativeLayout_page_list_no_content) private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_list_no_content) private TextView text_no_content;

	@ViewInject(R.id.list) private ListView list_scene;
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo) LinearLayout env_lin;

	@ViewInject(R.id.RelativeLayout_page_list) private RelativeLayout layout_title_bg;
	@ViewInject(R.id.RelativeLayout_page_list) private RelativeLayout rel_banner_bg;

	@ViewInject(R.id.ImageView_page_list_alert) private ImageView image_alarm_icon;
	@ViewInject(R.id.TextView_page_list_alert_text) private TextView text_alarm_msg;
	@ViewInject(R.id.TextView_page_list_alarm_num) private TextView text_alarm_num;
	@ViewInject(R.id.TextView_page_list_alert_time) private TextView text_alarm_time;

    private Bundle Extras;

    /**
     * Device handle from the extras, or 0 when they are absent. Every activity started from this
     * screen receives it.
     */
    private int handle = 0;
    private DevInfo dev;

    /**
     * The scroll listener saves the list's scroll place here and initData restores it with
     * setSelectionFromTop, so a refresh after a callback keeps the user's position.
     */
    private int scrollPos;
    private int scrollTop;

    /**
     * SceneAdapter reads this array for both its count and its rows. It stays null until a device
     * that supports scenes is found, and getCount then returns 0.
     */
    private Scene[] scenes = null;
    private AlarmMsg[] log_list;
    private SceneAdapter scene_adapter;

    /**
     * When true, the activity title bar is shown and the in-page title layout is hidden; when
     * false, it is the reverse.
     */
    private boolean ShowTitle = true;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm:ss");

	/**
	 * The extras must be read before initData, which looks the device up by handle. initViews must
	 * create the adapter before initData calls notifyDataSetChanged on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(false);
		Extras = this.getIntent().getExtras();
	    if (Extras != null) {
	    	handle = Extras.getInt("handle", 0);
	    	ShowTitle = Extras.getBoolean("ShowTitle", true);
	    }

	    this.initViews();
	    setTitleVisibility(ShowTitle);

        this.setTitle(this.getString(R.string.tab_scene));
	    if (ShowTitle) {
	    	layout_title_bg.setVisibility(View.GONE);
        } else {
        	layout_title_bg.setVisibility(View.VISIBLE);
		}

	    this.initData();

	    // The add button is offered only when initData has found a device that supports scenes.
	    if (dev != null && dev.has_scene) {
	    	this.setAddButton();
	    }
	}

	/**
	 * The checks run in this order: offline device, then the scene count against the library's
	 * max_scene limit, then scene support. The limit check is skipped when the scene array or any
	 * part of the limit info is null. With max_scene 8 and eight scenes, for example, the
	 * over-limit toast shows and no editor opens.
	 */
	private void setAddButton() {
		this.addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dev != null) {
					if (!dev.is_online) {
						AlertToast.showAlert(SceneListActivity.this, getString(R.string.sys_dev_offline));
					}else if (null != dev.scenes && ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null && dev.scenes.length >= ConfigUtils.getCLibInfo().limit.max_scene) {
						AlertToast.showAlert(SceneListActivity.this, getString(R.string.scene_over_max));
					}else if (dev.has_scene) {
						Intent intent = new Intent(SceneListActivity.this, SceneEditActivity.class);
				    	Bundle bundle = new Bundle();
				        bundle.putInt("handle", handle);
				        bundle.putInt("scene_action", 1);
				        intent.putExtras(bundle);
				        startActivity(intent);
					}else {
						AlertToast.showAlert(SceneListActivity.this, getString(R.string.scene_not_supprt));
					}
				}
			}
		});
	}
	/**
	 * Refreshing the badge here makes it show the device's unreadLogs each time the activity
	 * becomes visible again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	    this.showAlarmMsg();
	}

	/**
	 * The environment banner is rebuilt on every resume, using the device found by initData.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (dev != null) {
			this.initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn), dev.vendor_id);
		}
	}

	private void initViews() {
		rel_banner_bg.setVisibility(View.VISIBLE);
		list_scene.setBackgroundResource(R.drawable.com_bank_bg);
		list_scene.setDivider(null);
		scene_adapter = new SceneAdapter(this);
		list_scene.setAdapter(scene_adapter);
		list_scene.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
	            // The first visible row is saved only when scrolling goes idle. The pixel offset
	            // of the top child is taken on every state change while scenes exist, and together
	            // the two let initData restore the exact scroll place.
	            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
	            	scrollPos = list_scene.getFirstVisiblePosition();
	            }
	            if (scenes != null) {
	            	View v = list_scene.getChildAt(0);
	            	scrollTop = (v == null) ? 0 : v.getTop();
				}
	        }

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@OnClick(R.id.LinearLayout_page_list_alarm)
    public void onClickAlarm(View v){
		Intent it = new Intent();
		it.setClass(this, AlarmLogDetailListActivity.class);
		it.putExtra("handle", handle);
		this.startActivity(it);
	}
	//更新告警信息
	private void showAlarmMsg(){
		// Every alarm view is hidden first, and only the icon and count come back when there are
		// unread logs; the message and time views stay hidden. Counts above 99 are capped, so 150
		// shows as 99+ and 12 shows as 12.
		image_alarm_icon.setVisibility(View.GONE);
	    text_alarm_num.setVisibility(View.GONE);
	    text_alarm_msg.setVisibility(View.GONE);
	    text_alarm_time.setVisibility(View.GONE);
		if (dev != null && dev.unreadLogs > 0) {
			image_alarm_icon.setVisibility(View.VISIBLE);
		    text_alarm_num.setVisibility(View.VISIBLE);
		    text_alarm_num.setText(""+(dev.unreadLogs>99?"99+":dev.unreadLogs));
		}
	}

	/**
	 * A null title leaves the placeholder text unchanged.
	 */
	private void showLayoutNoContent(boolean isShow, String title){
		if (isShow) {
			list_scene.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				text_no_content.setText(title);
			}
		}else{
			list_scene.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}

    /**
     * Starts by showing the list, then fetches the device again. An offline device returns early
     * with the offline placeholder and leaves scenes as it was. If the device is missing or lacks
     * scene support, scenes also keeps its earlier value, so the empty placeholder appears only
     * when that array is null or empty.
     */
    private void initData() {
		this.showLayoutNoContent(false, "");
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			if (!dev.is_online) {
				this.showLayoutNoContent(true, getString(R.string.sys_dev_offline));
				return;
			}else if(dev.has_scene){
				scenes = dev.scenes;
				// The saved scroll place is applied before the adapter is told the data changed,
				// so the redrawn list opens at the user's last position.
				list_scene.setSelectionFromTop(scrollPos, scrollTop);
				scene_adapter.notifyDataSetChanged();
			}
		}
		if (scenes == null || scenes.length <= 0) {
			this.showLayoutNoContent(true, getString(R.string.info_no_scene));
        }
	}

	/**
	 * Opens the editor in add mode, but only when DevInfo.checkLoginType accepts this handle.
	 * Unlike the title button, it does not check the online state or the scene limit.
	 */
	public void AddToSceneEdit() {
		if (DevInfo.checkLoginType(handle, this, getBaseContext())) {
			Intent intent = new Intent(this, SceneEditActivity.class);
	    	Bundle bundle = new Bundle();
	        bundle.putInt("handle", handle);
	        bundle.putInt("scene_action", 1);
	        intent.putExtras(bundle);
	        startActivity(intent);
		}
	}

	/**
	 * Opens the editor in modify mode, passing the scene's handle under the key scence_handle and
	 * its image id under img_resv.
	 */
	public void ModToSceneEdit(Scene scene) {
		Intent intent = new Intent(SceneListActivity.this, SceneEditActivity.class);
    	Bundle bundle = new Bundle();
        bundle.putInt("handle", handle);
        bundle.putInt("scence_handle", scene.scene_handle);
        bundle.putInt("scene_action", 2);
        bundle.putInt("img_resv", scene.img_resv);
        intent.putExtras(bundle);
        startActivity(intent);
	}
	/**
	 * The base class handles each event first. Event 2 shows the offline placeholder, 3 shows the
	 * list again, and 4 and 801 reload the data. Codes 802 to 809 each map to a toast, with even
	 * codes for success and odd codes for failure.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
			case 2:
				this.showLayoutNoContent(true, getString(R.string.sys_dev_offline));
			break;

			case 3:
				this.showLayoutNoContent(false, "");
			break;

			case 4:
			case 801:
				this.initData();
				break;

			case 502://日志变化
				this.showAlarmMsg();
				break;

			case 30://环境参数
				// The device is fetched again so the banner gets its current serial and vendor id.
				dev = CLib.DevLookup(handle);
				if (dev != null) {
					this.initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn), dev.vendor_id);
				}
				break;

			case 802:
				this.showEventInfo(this.getString(R.string.scene_addok));
				break;
			case 803:
				this.showEventInfo(this.getString(R.string.scene_addfail));
				break;

			case 804:
				this.showEventInfo(this.getString(R.string.scene_delok));
				break;
			case 805:
				this.showEventInfo(this.getString(R.string.scene_delfail));
				break;

			case 806:
				this.showEventInfo(this.getString(R.string.scene_modok));
				break;
			case 807:
				this.showEventInfo(this.getString(R.string.scene_modfail));
				break;

			case 808:
				this.showEventInfo(this.getString(R.string.scene_execok));
				break;
			case 809:
				this.showEventInfo(this.getString(R.string.scene_execfail));
				break;

			default:
				break;
		}
	}

	private void showEventInfo(String str_info) {
		AlertToast.showAlert(this, str_info);
	}

	/**
	 * Reads the activity's scenes field directly, so calling notifyDataSetChanged after that array
	 * is replaced is how the list picks up new data. Each item's id is its position.
	 */
	private class SceneAdapter extends BaseAdapter {

        private final Context mContext;
        private final LayoutInflater mInflater;

        private SceneAdapter(Context mContext) {
            this.mContext = mContext;
            mInflater = LayoutInflater.from(mContext);
        }

		@Override
		public int getCount() {
			return scenes == null ? 0 : scenes.length;
		}

		public Object getItem(int position) {
			return scenes[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row keeps its ViewHolder in the view tag, so injection runs only when a row
		 * is first inflated. The listeners are set again on each bind so they act on the scene at
		 * this position, not the one the row showed before. The check mark appears only on the
		 * scene flagged last_executed.
		 */
		public View getView(int position, View view, ViewGroup p) {
			ViewHolder holder;
			if (view == null) {
				view = mInflater.inflate(R.layout.liststyle_main, null);
	            holder = new ViewHolder();
	            ViewUtils.inject(holder, view, SceneListActivity.this);
				view.setTag(holder);
			}else {
				holder = (ViewHolder) view.getTag();
			}
			Scene scene = scenes[position];
			if (scene.last_executed) {
				holder.img_choose.setVisibility(View.VISIBLE);
			}else {
				holder.img_choose.setVisibility(View.GONE);
			}
			holder.img.setImageResource(Scene.getDefaultSceneImg(scene.img_resv));
			holder.txt_desp_line1.setText(scene.scene_name);
			this.addClickListener(holder, position, scene);
			this.addLongClickListener(holder, position, scene);
			return view;
		}

		/**
		 * Shown instead of running a scene that has no events. Its positive button opens that
		 * scene in the editor.
		 */
		private void showNoEventDialog(final Scene scene) {
			new CustomDialog(SceneListActivity.this).setMessage(getString(R.string.scene_exe_noevent_msg))
			.setTitle(getString(R.string.scene_exe_noevent_title)).setCancelable(true)
			.setPositiveButton(getString(R.string.common_add),
			new CustomDialogInterface.OnClickListener() {
				public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
					ModToSceneEdit(scene);
					dialog.dismiss();
				}
			}).setNegativeButton(getString(R.string.common_cancle), null)
			.show();
		}

		private void addClickListener(ViewHolder holder, final int position, final Scene scene) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (scene != null) {
						// A scene with zero events is not run. Otherwise the user confirms and
						// ClSceneExec is called, and a nonzero return is shown through
						// CLib.showRSErro.
						if (scene.event_count == 0) {
							showNoEventDialog(scene);
						} else {
							new CustomDialog(SceneListActivity.this).setMessage(getString(R.string.scene_exe_info)).setCancelable(true)
							.setPositiveButton(getString(R.string.scene_exe_info_ok),
							new CustomDialogInterface.OnClickListener() {
								public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
									int ret = CLib.ClSceneExec(scene.scene_handle);
									if (ret != 0) {
										CLib.showRSErro(SceneListActivity.this, ret);
									}
									dialog.dismiss();
								}
							}).setNegativeButton(getString(R.string.common_cancle), null)
							.show();
						}
					}
				}
			});
		}

		private void addLongClickListener(ViewHolder holder, final int position, final Scene scen) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					final Scene scene = scen;
					String title =  scene.scene_name;
					String [] PopMenu;

					// built-in scene images 1-4 cannot be deleted
					if (scene.img_resv >= 1 && scene.img_resv <= 4) {
						PopMenu = new String[]{getString(R.string.scene_action_edit)};
					}else {
						PopMenu = new String[]{getString(R.string.scene_action_edit),
								getString(R.string.scene_action_del)};
					}

					new CustomDialog(SceneListActivity.this)
	                .setTitle(title)
	                .setCancelable(true)
	                .setItems(PopMenu, new CustomDialogInterface.OnClickListener() {
						@Override
						public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
							// The chosen item is matched by its text against the same strings used
							// to build the menu, so the labels and these checks must stay in step.
							// Deleting first requires DevInfo.checkLoginType to accept the handle.
							if (item.equals(getString(R.string.scene_action_edit))) {
								ModToSceneEdit(scene);
							}else if (item.equals(getString(R.string.scene_action_del))) {
								int ret;
				    			if (!DevInfo.checkLoginType(handle, SceneListActivity.this, getBaseContext())) return;
			    				ret = CLib.ClSceneDel(scene.scene_handle);
				    			if (ret != 0) {
				    				CLib.showRSErro(SceneListActivity.this, ret);
				    			}
							}
							dialog.dismiss();
						}
	                }).show();
					// Returning true consumes the long press, so the click listener on the same
					// view does not also fire.
					return true;
				}
			});
		}
	}

	/**
	 * Holds the row views, which ViewUtils.inject finds once by their layout ids and which are
	 * then kept in the row's tag.
	 */
	public class ViewHolder{
		@ViewInject(R.id.rel_list_defualt) View bar;
		@ViewInject(R.id.img_list_defualt) ImageView img;
		@ViewInject(R.id.img_item_choose) ImageView img_choose;
		@ViewInject(R.id.txt_list_defualt_desp1) TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2) TextView txt_desp_line2;
	}
}
