/*
 * Shows the sound-and-light alarm devices under one device so the user can choose which ones an
 * equipment item binds to, and switch that binding on or off. onCreate reads two handles from the
 * intent extras and builds the views. getData then loads the equipment's alarm info, sets the
 * switch from it and collects the candidate rows, marking those already bound. The adapter keeps
 * arr_soundline in step with each row's has_chosen flag, and a checkbox tap updates both and sends
 * the whole list through SendSLAction, while the top switch sends its state separately. A callback
 * with event 4 reruns getData so the screen follows device updates.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AlarmInfo;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

import java.util.ArrayList;

/**
 * Screen state lives in the fields below; eq_all_sl and arr_soundline are shared by getData, the
 * adapter and the click handlers.
 */
public class SecuritySLListActivity extends BaseActivity {

    @ViewInject(R.id.lv_timer_list)
    ListView list;

    @ViewInject(R.id.timer_tip_title)
    TextView txt_tip_title;

    @ViewInject(R.id.timer_sub_title)
    TextView txt_tip_desp;

    @ViewInject(R.id.check_box)
    CheckBox check_switch;

    @ViewInject(R.id.rel_no_content)
    View view_no_content;

    @ViewInject(R.id.rec_status)
    View view_status;

    @ViewInject(R.id.txt_no_content)
    TextView txt_no_content;

    /**
     * Device handle whose equipment list supplies the rows; 0 when the extra is absent.
     */
    private int handle = 0;
    /**
     * Handle of the equipment whose alarm binding is edited; every bind request targets it.
     */
    private int eq_handle = 0;
    private Bundle Extras;
    private ListAdapter myAdapter;
    /**
     * Candidate rows, refilled by getData; the adapter reads it by position.
     */
    private ArrayList<Equipment> eq_all_sl = new ArrayList<Equipment>();
    /**
     * Handles of the chosen rows, rebuilt in getCount, adjusted in getView and on each tap, and
     * sent as the payload of SendSLAction.
     */
    private ArrayList<Integer> arr_soundline = new ArrayList<Integer>();
    /**
     * Alarm info of the edited equipment, set by getData; while it is null the switch sends no
     * bind request.
     */
    private AlarmInfo alarm_infor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plug_timer_list);
        Extras = getIntent().getExtras();
        // Without extras both handles stay 0, and getData shows the not-found alert if the lookup
        // by 0 returns null.
        if (Extras != null) {
            handle = Extras.getInt("handle", 0);
            eq_handle = Extras.getInt("eq_handle", 0);
        }
        setTitleVisibility(false);
        // initViews must run before getData, which uses the adapter and views it sets up.
        initViews();
        getData();
    }

    private void initViews() {
        setTitleVisibility(true);
        setTitle(getString(R.string.alarm_sl_title));
        txt_tip_title.setText(getString(R.string.alarm_sl_switch_desp));
        view_status.setVisibility(View.VISIBLE);
        myAdapter = new ListAdapter(this);
        list.setDivider(null);
        list.setAdapter(myAdapter);
    }

    @OnClick(R.id.check_box)
    // 开关
    public void onClickSwitch(View view) {
        // The checkbox has already toggled when the click arrives, so isChecked is the new state:
        // checked shows the list with a green on label, unchecked hides it with a red off label.
        if (check_switch.isChecked()) {
            list.setVisibility(View.VISIBLE);
            txt_tip_desp.setText(Html.fromHtml(getString(R.string.timer_switch_status) + "<font color='green'>" + getString(R.string.plug_on) + "</font>"));
        } else {
            list.setVisibility(View.GONE);
            txt_tip_desp.setText(Html.fromHtml(getString(R.string.timer_switch_status) + "<font color='red'>" + getString(R.string.plug_off) + "</font>"));
        }
        // This request reuses the soundline array from the last loaded alarm info rather than
        // arr_soundline.
        if (alarm_infor != null && alarm_infor.soundline != null)
            CLib.ClEqBindSoundLight(eq_handle, check_switch.isChecked(), alarm_infor.soundline);
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the boxed handles into an int array, so [7, 9] becomes {7, 9}, and sends it with the
     * switch state; a nonzero return is reported through CLib.showRSErro.
     */
    private void SendSLAction(ArrayList<Integer> arr_soundline) {
        int[] mod_soundlines = new int[arr_soundline.size()];
        for (int i = 0; i < arr_soundline.size(); i++) {
            mod_soundlines[i] = arr_soundline.get(i);
        }
        int ret = CLib.ClEqBindSoundLight(eq_handle, check_switch.isChecked(), mod_soundlines);
        if (ret != 0) {
            CLib.showRSErro(getBaseContext(), ret);
        }
    }

    private void getData() {
        // Both failures, no equipment or equipment without alarm info, end with the same alert and
        // leave the list as it was.
        Equipment eq_soundlight = (Equipment) CLib.ObjLookupByHandle(eq_handle);
        if (eq_soundlight == null) {
            AlertToast.showAlert(this, getString(R.string.alarm_not_found));
        } else {
            alarm_infor = eq_soundlight.alarm_info;
            if (alarm_infor == null) {
                AlertToast.showAlert(this, getString(R.string.alarm_not_found));
            } else {
                // 显示开关状态
                showSwitch(alarm_infor.soundline_on);
                // 收集设备下的声光报警器，并标记已绑定的
                DevInfo dev = CLib.DevLookup(handle);
                if (dev != null) {
                    // Clearing first stops repeated reloads from the callback from adding the same
                    // rows twice.
                    if (eq_all_sl != null) {
                        eq_all_sl.clear();
                    }
                    // Scans this device's slice of objs: with idx_equipment 3 and num_equipment 2
                    // it visits indices 3 and 4.
                    for (int i = dev.idx_equipment; i < dev.idx_equipment + dev.num_equipment; i++) {
                        Equipment eq = (Equipment) dev.objs[i];
                        if (eq.dev_type == 120) {
                            // Only the first soundline_num entries of soundline are compared; a
                            // match sets has_chosen, and no branch here clears it.
                            for (int j = 0; j < alarm_infor.soundline_num; j++) {
                                if (eq.handle == alarm_infor.soundline[j]) {
                                    eq.has_chosen = true;
                                    break;
                                }
                            }
                            // 加入到选择列表
                            eq_all_sl.add(eq);
                        }
                    }
                }
                // When nothing qualifies, the list is hidden and the empty message is shown
                // whatever the switch state.
                if (eq_all_sl.size() == 0) {
                    list.setVisibility(View.GONE);
                    view_no_content.setVisibility(View.VISIBLE);
                    txt_no_content.setText(getString(R.string.alarm_sl_no_desp));
                } else {
                    view_no_content.setVisibility(View.GONE);
                }
                myAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only 1 and 0 change the view; any other value leaves the label, switch and list as they
     * were.
     */
    public void showSwitch(int soundline_on) {
        if (soundline_on == 1) {
            txt_tip_desp.setText(Html.fromHtml(getString(R.string.timer_switch_status) + "<font color='green'>" + getString(R.string.plug_on) + "</font>"));
            check_switch.setChecked(true);
            list.setVisibility(View.VISIBLE);
        } else if (soundline_on == 0) {
            txt_tip_desp.setText(Html.fromHtml(getString(R.string.timer_switch_status) + "<font color='red'>" + getString(R.string.plug_off) + "</font>"));
            check_switch.setChecked(false);
            list.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Caches a row's child views, injected once per inflated view and stored in its tag.
     */
    public class ViewHolder {
        @ViewInject(R.id.txt_list_defualt_desp1)
        TextView title;

        @ViewInject(R.id.img_list_defualt)
        ImageView img;

        @ViewInject(R.id.check_box)
        CheckBox check;
    }

    private class ListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Context mContext;

        private ListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            int ret = 0;
            if (eq_all_sl == null) {
                ret = 0;
            } else {
                // Rule: every layout pass first calls getCount, which rebuilds arr_soundline from
                // the chosen flags of all rows, and getView adds a checked row only when missing.
                // So the list holds every chosen handle once.
                arr_soundline.clear();
                for (Equipment eq : eq_all_sl) {
                    if (eq.has_chosen) {
                        arr_soundline.add(eq.handle);
                    }
                }
                ret = eq_all_sl.size();
            }
            return ret;
        }

        @Override
        public Object getItem(int position) {
            return eq_all_sl.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            if (view == null) {
                // A null view means no recycled row is available, so a new row is inflated and its
                // holder is injected once.
                view = mInflater.inflate(R.layout.liststyle_main, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, view, mContext);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final Equipment eq_sl = eq_all_sl.get(position);
            holder.title.setText(eq_sl.name);
            holder.img.setImageResource(R.drawable.eq_safe_sl);
            holder.check.setVisibility(View.VISIBLE);
            // Rebinding a row also repairs arr_soundline: a chosen row's handle is added if
            // absent, and an unchosen row's handle is removed.
            if (eq_sl.has_chosen) {
                if (!arr_soundline.contains(eq_sl.handle)) {
                    arr_soundline.add(eq_sl.handle);
                }
                holder.check.setChecked(true);
            } else {
                // The cast selects remove(Object), so the handle value is removed rather than the
                // element at that index.
                arr_soundline.remove((Integer) eq_sl.handle);
                holder.check.setChecked(false);
            }
            addClickListener(holder, position, eq_sl);
            return view;
        }

        /**
         * Set on every bind because recycled views still carry the previous row's listener; the
         * new one captures this row's Equipment.
         */
        private void addClickListener(final ViewHolder holder, final int position, final Equipment eq_sl) {
            // CheckBox选择
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // has_chosen is updated first so the next getCount rebuild agrees with the
                    // tap.
                    eq_sl.has_chosen = holder.check.isChecked();
                    if (holder.check.isChecked()) {
                        arr_soundline.add(eq_sl.handle);
                    } else {
                        arr_soundline.remove((Integer) eq_sl.handle);
                    }
                    // Sends the full chosen set, not just the changed handle.
                    SendSLAction(arr_soundline);
                }
            });
        }
    }

    @Override
    public void CallbackHandler(int event, int obj_handle, int callback_handle) {
        super.CallbackHandler(event, obj_handle, callback_handle);
        // Event 4 triggers a full reload through getData; other events reach only the base
        // handler.
        switch (event) {
            case 4:
                getData();
                break;
        }
    }
}
