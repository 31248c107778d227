/*
 * Lets the user build an air-conditioner key's name from a mode chosen in a grid and a temperature
 * chosen on a wheel, then saves it for that key. onCreate reads eq_handle, key_id and the current
 * mode and temperature from the intent, falling back to cold mode and 24 when they are missing or
 * zero. initData fills mData with one map per mode, and ModeAdapter draws that list. Drawing the
 * chosen cell copies its icon and name into the result views and stores its mode in result_mode.
 * The title button combines that mode with the wheel value into the name passed to
 * CLib.EqModNameKey, then closes the screen.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Key;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.utils.wheel.NumericWheelAdapter;
import com.ixnezo.utils.wheel.OnWheelChangedListener;
import com.ixnezo.utils.wheel.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class EquipControlAirNewEditInfoActivity extends BaseActivity
{
    @ViewInject(R.id.wheel_temper)
    private WheelView wheel_temper;

    @ViewInject(R.id.GridView_mode_show)
    private GridView grid_mode;
    private ModeAdapter mode_adapter;

    @ViewInject(R.id.img_mod)
    private ImageView img_result_mod;
    @ViewInject(R.id.txt_desp_mod)
    private TextView txt_result_mod;
    @ViewInject(R.id.txt_desp_num)
    private TextView txt_result_desp_num;
    /**
     * Mode used for the saved name. Only showAirNewName sets it, and that runs when the adapter
     * draws the chosen cell, so it follows the grid selection rather than air_mode.
     */
    private int result_mode;
    private Bundle Extras;
    /**
     * eq_handle and key_id come from the intent and go unchanged to CLib.EqModNameKey; both stay 0
     * when no extras were supplied.
     */
    private int eq_handle = 0;
    private int key_id = 0;
    private int air_mode;
    private int air_temper;

    private UserInfo user;

    /**
     * Backing list for ModeAdapter: one map per mode, with keys "mode" (Integer), "name" (String)
     * and "is_choosed" (Boolean), in the order initData adds them.
     */
    private List<java.util.Map<String, Object>> mData = new ArrayList<java.util.Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_air_new_edit);
        setTitle(getString(R.string.eq_air_new_edit_title));

        Extras = getIntent().getExtras();
        if (Extras != null)
        {
            eq_handle = Extras.getInt("eq_handle", 0);
            key_id = Extras.getInt("key_id", 0);
            air_mode = Extras.getInt("air_mode", 0);
            air_temper = Extras.getInt("air_temper", 0);
            // The looked-up user supplies the handle for the login check in the save button.
            user = CLib.UserLookup(eq_handle);
        }
        // Zero is treated as not given, so missing extras open the screen on cold mode at 24
        // degrees.
        if (air_mode == 0)
            air_mode = Key.EQ_AIR_KEY_MODE_COLD;
        if (air_temper == 0)
            air_temper = 24;

        initViews();
        initData();

    }

    private void initViews()
    {
        addTitleButton(R.drawable.controls_com_choose_button_selector, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saving only proceeds when the login check passes; otherwise the screen stays
                // open and nothing is sent.
                if (DevInfo.checkLoginType(user.UserHandle, EquipControlAirNewEditInfoActivity.this, getBaseContext()))
                {
                    Key mKey = new Key();
                    // The wheel index is turned back into degrees by adding 16 (index 8 gives 24)
                    // and paired with the mode of the last drawn chosen cell.
                    String key_name = mKey.AirName2KeyName(result_mode, wheel_temper.getCurrentItems() + 16);
                    CLib.EqModNameKey(EquipControlAirNewEditInfoActivity.this,eq_handle,key_id,key_name);
                    finish();
                }
            }
        });
        grid_mode.setScrollingCacheEnabled(true);
        mode_adapter = new ModeAdapter(this);
        grid_mode.setAdapter(mode_adapter);

        wheel_temper.setLabel(getString(R.string.eq_air_temper_unit));
        // The wheel offers 16 to 32 inclusive, so item index = temperature - 16; a starting
        // temperature of 24 selects index 8.
        wheel_temper.setAdapter(new NumericWheelAdapter(16, 32));
        wheel_temper.setCyclic(false);
        wheel_temper.setCurrentItem(air_temper - 16);
        addChangingListener(wheel_temper, getString(R.string.eq_air_temper_unit));

        // The string resource holds an "XX" placeholder that is replaced by the degree value; the
        // wheel listener repeats this on each change.
        txt_result_desp_num.setText(getString(R.string.eq_air_temper).replaceAll("XX", String.valueOf(air_temper)));

    }

    /** Adds changing listener for wheel */
    private void addChangingListener(final WheelView wheel, final String label)
    {
        // The text is rebuilt from wheel_temper's current index plus 16, not from the listener's
        // arguments, so it matches what the save button will read.
        wheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                txt_result_desp_num.setText(getString(R.string.eq_air_temper).replaceAll("XX", String.valueOf(wheel_temper.getCurrentItems() + 16)));
            }
        });
    }

    private void initData()
    {
        // Entries are added in the order cold, hot, wind, humidity, auto, which is also the order
        // of the grid cells.
        java.util.Map<String, Object> map = new HashMap<String, Object>();
        map.put("mode", Key.EQ_AIR_KEY_MODE_COLD);
        map.put("name", getString(R.string.eq_air_btn_cold));
        // Each flag compares air_mode % 5 with a fixed residue: 1 cold, 2 hot, 4 wind, 3 humidity,
        // 0 auto. For any non-negative air_mode exactly one entry starts selected; for example,
        // air_mode 7 gives 7 % 5 = 2 and selects hot.
        map.put("is_choosed", (air_mode % 5 == 1) ? true : false);

        mData.add(map);

        map = new HashMap<String, Object>();
        map.put("mode", Key.EQ_AIR_KEY_MODE_HOT);
        map.put("name", getString(R.string.eq_air_btn_hot));
        map.put("is_choosed", (air_mode % 5 == 2) ? true : false);
        mData.add(map);

        map = new HashMap<String, Object>();
        map.put("mode", Key.EQ_AIR_KEY_MODE_WIND);
        map.put("name", getString(R.string.eq_air_btn_wind));
        map.put("is_choosed", (air_mode % 5 == 4) ? true : false);
        mData.add(map);

        map = new HashMap<String, Object>();
        map.put("mode", Key.EQ_AIR_KEY_MODE_HUM);
        map.put("name", getString(R.string.eq_air_btn_hum));
        map.put("is_choosed", (air_mode % 5 == 3) ? true : false);
        mData.add(map);

        map = new HashMap<String, Object>();
        map.put("mode", Key.EQ_AIR_KEY_MODE_AUTO);
        map.put("name", getString(R.string.eq_air_btn_auto));
        map.put("is_choosed", (air_mode % 5 == 0) ? true : false);
        mData.add(map);

        // The redraw makes the chosen cell call showAirNewName, which fills result_mode and the
        // result views.
        mode_adapter.notifyDataSetChanged();
    }

    /**
     * Returns the display label for a mode constant, using the cold label for unknown values. As a
     * side effect it records the mode in result_mode, which the save button depends on.
     */
    public String showAirNewName(int mod)
    {

        String name = getString(R.string.eq_air_btn_cold);
        result_mode = mod;
        switch (mod)
        {
            case Key.EQ_AIR_KEY_MODE_COLD:
                name = getString(R.string.eq_air_btn_cold);
                break;
            case Key.EQ_AIR_KEY_MODE_HOT:
                name = getString(R.string.eq_air_btn_hot);
                break;

            case Key.EQ_AIR_KEY_MODE_HUM:
                name = getString(R.string.eq_air_btn_hum);
                break;
            case Key.EQ_AIR_KEY_MODE_WIND:
                name = getString(R.string.eq_air_btn_wind);
                break;
            case Key.EQ_AIR_KEY_MODE_AUTO:
                name = getString(R.string.eq_air_btn_auto);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Holds a grid cell's views once ViewUtils.inject has bound the annotated ids, so recycled
     * cells skip the lookup.
     */
    public class ViewHolder
    {
        @ViewInject(R.id.rel_eventkey)
        View bar;
        @ViewInject(R.id.key_image)
        ImageView img;
        @ViewInject(R.id.key_text)
        TextView desp;

    }

    /**
     * Adapts mData to the mode grid. getView styles each cell and, for the chosen one, also
     * updates the result icon, the result text and result_mode.
     */
    private class ModeAdapter extends BaseAdapter
    {
        private final LayoutInflater mInflater;
        private final Context mContext;

        private ModeAdapter(Context context)
        {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount()
        {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup arg2)
        {
            ViewHolder localViewHolder;
            // A null view means a new cell must be inflated and its holder attached as the tag;
            // otherwise the recycled cell's holder is reused.
            if (v == null)
            {
                v = mInflater.inflate(R.layout.gridstyle_air_mode, null);
                localViewHolder = new ViewHolder();
                ViewUtils.inject(localViewHolder, v, EquipControlAirNewEditInfoActivity.this);
                v.setTag(localViewHolder);
            }
            else
            {
                localViewHolder = (ViewHolder) v.getTag();
            }
            final Map<String, Object> mode = mData.get(position);
            if ((mode.get("name") != null) && (!mode.get("name").equals("")))
            {
                localViewHolder.desp.setText((String) mode.get("name"));
            }
            // A cell whose map lacks the flag or the mode keeps whatever styling the recycled view
            // already had.
            if ((mode.get("is_choosed") != null) && (mode.get("mode") != null))
            {
                // The chosen cell gets the blue background, the foreground text colour and the
                // highlighted icon, and pushes its icon and label into the result views outside
                // the grid.
                if ((Boolean) mode.get("is_choosed"))
                {
                    bitmapUtils.display(localViewHolder.bar, R.drawable.com_item_blue_bg);
                    localViewHolder.desp.setTextColor(getResources().getColor(R.color.foreground));
                    bitmapUtils.display(img_result_mod, Key.showAirNewWhiteIcon((Integer) mode.get("mode"), true));
                    txt_result_mod.setText(showAirNewName((Integer) mode.get("mode")));
                    localViewHolder.img.setImageResource(Key.showAirNewWhiteIcon((Integer) mode.get("mode"), true));
                }
                else
                {
                    bitmapUtils.display(localViewHolder.bar, R.drawable.com_bank_bg);
                    localViewHolder.desp.setTextColor(getResources().getColor(R.color.background));
                    localViewHolder.img.setImageResource(Key.showAirNewWhiteIcon((Integer) mode.get("mode"), false));

                }
            }

            // The listener is reattached on every draw, so it refers to the map at this position
            // even when the view is recycled.
            addClickListener(localViewHolder, position, mode);
            return v;
        }

        private void addClickListener(final ViewHolder localViewHolder, final int position, final Map<String, Object> mode)
        {
            localViewHolder.bar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Every entry is cleared first, including this one, because mode is the same
                    // map object as mData.get(position). The negation below therefore always
                    // yields true: a tap selects a cell and never deselects it.
                    if (mode.get("is_choosed") != null)
                    {
                        for (int i = 0; i < mData.size(); i++)
                        {
                            Map<String, Object> choose_mode = mData.get(i);
                            choose_mode.put("is_choosed", false);
                        }
                        mode.put("is_choosed", !(Boolean) mode.get("is_choosed"));
                        mData.set(position, mode);
                        // Redrawing lets getView apply the new selection, including result_mode
                        // and the result views.
                        mode_adapter.notifyDataSetChanged();
                        if (mode.get("img") != null)
                        {
                            bitmapUtils.display(img_result_mod, Key.showAirNewWhiteIcon((Integer) mode.get("mode"), true));
                            txt_result_mod.setText(showAirNewName((Integer) mode.get("mode")));
                        }
                    }
                }
            });

        }

    }

}
