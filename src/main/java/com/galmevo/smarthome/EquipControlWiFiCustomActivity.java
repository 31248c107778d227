/*
 * Shows one Equipment's user-defined keys in a grid and lets the user tap, add, rename, learn and
 * delete them. getEqData runs on each onStart and on callback events 4 and 624; it rebuilds mData
 * from the equipment and gives each key a learned or unlearned square drawable, which KeysAdapter
 * then draws. A tap on a learned key sends a control command; a tap on an unlearned key goes
 * through KeyAction, which opens the learn-method dialog or first adds the key. Adding from the
 * title button and renaming both use ShowDialogNewName, and is_add tells CallbackHandler whether
 * an add that reports event 620 should go on to learning.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;

/*
WiFi 电器按键控制
a.如果某个按键已学习，直接点击按钮即可控制
b.如果某个按键未学习，点击按钮后选择学习方式，跳转到学习界面；按键未建立时先创建按键
c.长按按钮，会弹出重命名、学习、删除选项
 */

public class EquipControlWiFiCustomActivity extends BaseActivity {

    @ViewInject(R.id.GridView)
    private GridView grid_keys;
    private KeysAdapter keys_adapter;
    /**
     * Key waiting to be learned once its add request reports event 620; only KeyAction sets it.
     */
    private Key add_key;

    private Bundle Extras;
    private int handle = 0;
    private int eq_handle = 0;
    private Equipment eq = null;
    /**
     * Backing list for KeysAdapter, holding the equipment's own Key objects; getEqData clears and
     * refills it.
     */
    private ArrayList<Key> mData = new ArrayList<Key>();
    /**
     * True after an add from the title button, which stops at creation; false after KeyAction,
     * whose add continues into learning.
     */
    private boolean is_add = false;
    /**
     * Limits the empty-equipment toast to the first of a run of empty reloads; it is reset to true
     * whenever keys are found.
     */
    private boolean isFirstAlert = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.page_grid);
        Extras = getIntent().getExtras();
        if(Extras != null) {
            // 获取主机名的当前 handle 值
            handle = Extras.getInt("handle", 0);
            eq_handle = Extras.getInt("eq_handle",0);
        }
        getViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getEqData();
    }

    private void getViews() {
        // 添加标题按钮
        addTitleButton(R.drawable.controls_com_add_button_selector,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DevInfo.checkLoginType(handle, EquipControlWiFiCustomActivity.this, getBaseContext())) {
                            // Taps do nothing while eq is null.
                            if (null != eq) {
                                // The limit check is skipped when the library info or its limit
                                // block is missing; for example, with max_key_of_eq 20 and 20 keys
                                // the over-max toast shows instead of the name dialog.
                                if (ConfigUtils.getCLibInfo() != null
                                        && ConfigUtils.getCLibInfo().limit != null && eq.key_count >= ConfigUtils.getCLibInfo().limit.max_key_of_eq) {
                                    AlertToast.showAlert(EquipControlWiFiCustomActivity.this, getString(R.string.eq_key_over_max));
                                } else {
                                    addNewKey();
                                }
                            }
                        }
                    }
                });

        grid_keys.setScrollingCacheEnabled(true) ;
        keys_adapter = new KeysAdapter(EquipControlWiFiCustomActivity.this);
        grid_keys.setAdapter(keys_adapter);
    }

    protected void addNewKey() {
        // Set before the dialog so that event 620 from this add does not start learning; action 0
        // with a blank Key opens an empty name field.
        is_add = true;
        // The new id is the highest existing key_id + 1; for example, ids 1, 2 and 5 give id 6.
        ShowDialogNewName(0, eq.nextKeyId(), new Key());

    }

    // 获取 equipment 数据
    private void getEqData() {
        Key had_key;
        // Clearing first keeps repeated reloads from duplicating grid entries.
        if (mData != null) mData.clear();

        eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
        if (null == eq) {
            AlertToast.showAlert(this, getString(R.string.eq_no_key));
        } else {
            setTitle(eq.name);
            if (eq.key_count != 0) {

                for (int i = 0; i < eq.key_count; i++) {
                    had_key = eq.key[i];
                    // The drawable is stored on the Key itself, and getView later compares it to
                    // pick the text colour.
                    if (had_key.had_learned)
                        had_key.img = R.drawable.broad_btn_square_learned_selector;
                    else
                        had_key.img = R.drawable.broad_btn_square_selector;

                    mData.add(had_key);
                }

                isFirstAlert = true;
            } else if (isFirstAlert) {//首次才提示
                AlertToast.showAlert(this, getString(R.string.eq_no_key));
                isFirstAlert = false;
            }
        }
        // Runs in every branch, so an equipment that is missing or empty also clears the grid.
        keys_adapter.notifyDataSetChanged();
    }

    public void LearnKey(Key key) {
        // The null check comes before the login check, so a null key shows the load-data toast
        // even when the login check would fail.
        if (key == null)
            AlertToast.showAlert(this, getString(R.string.common_load_data));
        else if (DevInfo.checkLoginType(handle, this, getBaseContext())) {
            // Intent and bundle are final because the dialog listener fills in learn_mode and
            // starts the activity later: host learning uses mode 2 and device learning mode 3.
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();

            bundle.putString("key_name", key.name);
            bundle.putInt("key_id", key.key_id);
            bundle.putInt("eq_handle", eq_handle);
            bundle.putInt("handle", handle);

            final String[] items = {
                    getString(R.string.eq_learn_method_host),   //去主机上学习
                    getString(R.string.eq_learn_method_eq)     //去设备上学习
            };

            new CustomDialog(this).setTitle(getString(R.string.eq_learn_method_title))
                    .setCancelable(true)
                    .setItems(items, new CustomDialogInterface.OnClickListener() {
                        public void onClick(CustomDialogInterface dialog,
                                            int whichButton, CharSequence item) {
                            // Choices are matched by their text, so these comparisons must use the
                            // same strings as the items array.
                            if (item.equals(getString(R.string.eq_learn_method_host))) {
                                bundle.putInt("learn_mode", 2);
                                intent.setClass(EquipControlWiFiCustomActivity.this, EquipLearnActivity.class);
                                intent.putExtras(bundle);
                                EquipControlWiFiCustomActivity.this.startActivity(intent);
                            } else if (item.equals(getString(R.string.eq_learn_method_eq))) {
                                bundle.putInt("learn_mode", 3);
                                intent.setClass(EquipControlWiFiCustomActivity.this, EquipLearnActivity.class);
                                intent.putExtras(bundle);
                                EquipControlWiFiCustomActivity.this.startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    }).show();

        }
    }

    @Override
    protected void CallbackHandler(int event, int obj_handle, int callback_handle) {
        super.CallbackHandler(event, obj_handle, callback_handle);
        switch (event) {
            case 4:
                getEqData();
                break;
            case 624:
                getEqData();
                break;
            case 620:
                // Only adds started by KeyAction go on to learning; title-button adds just wait
                // for a reload event.
                if (!is_add)
                    LearnKey(add_key);
                break;
            case 621:
                AlertToast.showAlert(this, getString(R.string.eq_key_add_fail));
                break;
            case 623:
                AlertToast.showAlert(this, getString(R.string.eq_key_del_fail));
                break;
            default:
                break;
        }
    }

    private void KeyAction(Key key) {
        boolean is_found_key = false;
        Key eq_key;

        // Expects eq to be loaded; a key already present, even if unlearned, goes straight to
        // learning, while an absent key is added first and learned when event 620 arrives.
        for (int i = 0; i < eq.key_count; i++) {
            eq_key = eq.key[i];
            if (eq_key.key_id == key.key_id) {
                is_found_key = true;
                break;
            }
        }

        if (is_found_key) {
            LearnKey(key);
        } else {
            is_add = false;
            add_key = key;
            CLib.EqAddKey(this, eq_handle, key.key_id, key.name);
        }
    }

    private class KeysAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;

        private KeysAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.gridstyle_custom_key, null);
                holder = new ViewHolder();
                // Fills the holder's ViewInject fields from the inflated view; this runs only for
                // new views, since recycled ones carry their holder as a tag.
                ViewUtils.inject(holder, view, EquipControlWiFiCustomActivity.this);//注入view和事件
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Key key = mData.get(position);
            holder.bar.setBackgroundResource(key.img);
            holder.txt.setText(key.name);
            if (key.img == R.drawable.broad_btn_square_learned_selector)
                holder.txt.setTextColor(getResources().getColor(R.color.main_color)); //已经学习
            else
                holder.txt.setTextColor(getResources().getColor(R.color.background)); //未学习

            // Listeners are rebound on every call because a recycled view may now show a different
            // key.
            addClickListener(holder, position, key);
            addLongClickListener(holder, position, key);

            return view;
        }

        private void addClickListener(ViewHolder holder, final int position, final Key key) {
            holder.bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The had_learned flag decides the tap action, while the colour above depends
                    // on img; both are set together in getEqData.
                    if (key.had_learned)
                        CLib.onClickCtrl(EquipControlWiFiCustomActivity.this, eq_handle, key.key_id);
                    else
                        KeyAction(key);
                }
            });
        }

        private void addLongClickListener(ViewHolder holder, final int position, final Key key) {
            holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (DevInfo.checkLoginType(handle, EquipControlWiFiCustomActivity.this, getBaseContext())) {
                        final String[] items = {
                                getString(R.string.eq_key_action_rename),
                                getString(R.string.eq_key_action_learn),
                                getString(R.string.eq_key_action_del)
                        };

                        new CustomDialog(EquipControlWiFiCustomActivity.this).setTitle(key.name)
                                .setCancelable(true)
                                .setItems(items, new CustomDialogInterface.OnClickListener() {
                                    public void onClick(CustomDialogInterface dialog,
                                                        int whichButton, CharSequence item) {
                                        if (item.equals(getString(R.string.eq_key_action_rename))) {
                                            ShowDialogNewName(1, key.key_id, key);
                                        } else if (item.equals(getString(R.string.eq_key_action_learn))) {
                                            // A learned key relearns directly, while an unlearned
                                            // one goes through KeyAction so that a key missing
                                            // from the equipment is added first.
                                            if (key.had_learned)
                                                LearnKey(key);
                                            else KeyAction(key);
                                        } else if (item.equals(getString(R.string.eq_key_action_del))) {
                                            // The delete result arrives asynchronously: event 623
                                            // shows a failure toast, and the grid changes only
                                            // when a reload event calls getEqData.
                                            CLib.EqDelKey(EquipControlWiFiCustomActivity.this, eq_handle, key.key_id);
                                        }
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                    // The press is consumed even when the login check fails, so no tap fires
                    // either.
                    return true;
                }
            });
        }
    }

    // new name for keys
    private void ShowDialogNewName(final int key_action,final int new_key_id,Key key) {
        final EditText edit_rename = new EditText(this);
        edit_rename.setHint(getString(R.string.eq_key_add_hint));
        // Renaming starts from the current name with the cursor at its end; an add passes a blank
        // Key, so only the hint shows.
        if(key != null && key.name != null){
            edit_rename.setText(key.name);
            edit_rename.setSelection(key.name.length());
        }

        // The name-length limit is attached only when the library limit info is available.
        if(ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null){
            edit_rename.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_key_name_len));
        }
        edit_rename.setFilters(new InputFilter[] { new EditTextEnterFilter(getApplicationContext(),edit_rename.getText().toString()) });



        new CustomDialog(this)
                .setTitle(getString(R.string.eq_key_add_title))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(edit_rename)
                .setPositiveButton(getString(R.string.common_ok),
                        new CustomDialogInterface.OnClickListener() {
                            @Override
                            public void onClick(CustomDialogInterface dialog, int which ,CharSequence item) {
                                final String new_name = edit_rename.getText().toString();
                                // An empty name shows the title text as a toast and sends nothing;
                                // key_action 0 adds the key with new_key_id, and 1 renames the key
                                // with that id.
                                if ((new_name == null) || (new_name.equals("")))
                                    AlertToast.showAlert(EquipControlWiFiCustomActivity.this, getString(R.string.eq_key_add_title));
                                else {
                                    if (key_action == 0)
                                        CLib.EqAddKey(EquipControlWiFiCustomActivity.this, eq_handle, new_key_id, new_name);
                                    else if (key_action == 1)
                                        CLib.EqModNameKey(EquipControlWiFiCustomActivity.this, eq_handle, new_key_id, new_name);

                                }
                            }
                        })
                .setNegativeButton(getString(R.string.common_cancle),null)
                .show();
    }

    /**
     * ViewUtils.inject fills these fields from the ids in their annotations; bar takes the
     * background and both listeners, and txt shows the key name.
     */
    public class ViewHolder {
        @ViewInject(R.id.rel_key)
        View bar;
        @ViewInject(R.id.txt)
        TextView txt;
    }


}
