/*
 * Drives a fixed TV remote screen of seven buttons, each bound to a predefined Key id, against one
 * Equipment found by the eq_handle passed in the launching Intent. A short tap goes through
 * onClickKey: a learned key sends a control command through CLib.onClickCtrl, a known but
 * unlearned key opens EquipLearnActivity through LearnKey, and a key missing from the equipment is
 * first added with CLib.EqAddKey. A long press opens a one-item dialog that calls onClickKey in
 * long mode, which sends even learned keys to learning. The asynchronous add result reaches
 * CallbackHandler, which then opens learning for add_key, while other events reload the equipment
 * and repaint the learned buttons.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

/*
电视按键控制
a.如果某个按键已学习
 1：直接点击按钮即可控制
 2：长按按钮，会弹出选择框。选择学习后，将当前按键的 key_id 与 Extras传递到学习界面
b.如果某个按键已建立但未学习
 点击按钮或长按选择学习，跳转到学习界面
c.如果某个按键未建立
 点击按钮或长按选择学习，将创建按键。创建成功后跳转到学习界面
 */


public class EquipControlTVActivity extends BaseActivity {

    /**
     * Key built in onClickKey when the requested id is not on the equipment yet; CallbackHandler
     * passes it to LearnKey on event 620, so it must be set before the add request is sent.
     */
    private Key add_key;

    @ViewInject(R.id.button_mute)
    Button btn_mute;

    @ViewInject(R.id.button_power)
    Button btn_power;

    @ViewInject(R.id.tvmenu)
    Button btn_avtv;

    @ViewInject(R.id.volumeup)
    Button btn_vup;

    @ViewInject(R.id.volumedown)
    Button btn_vdown;

    @ViewInject(R.id.channelup)
    Button btn_cup;

    @ViewInject(R.id.channeldown)
    Button btn_cdown;

    private Bundle Extras;
    /**
     * Host handle passed to DevInfo.checkLoginType and on to the learning screen; it stays 0 when
     * the Intent carries no extras.
     */
    private int handle = 0;
    private int eq_handle = 0;
    /**
     * Only the value 1 selects learn_mode 1 in LearnKey; any other value, including the default 0,
     * selects learn_mode 2.
     */
    private int is_custom_ir_eq = 0;
    /**
     * Looked up again from eq_handle in getEqData on every onStart, so onClickKey sees the current
     * key list after the user returns from the learning screen.
     */
    private Equipment eq = null;

    @OnClick(R.id.button_mute)
    public void ClickMute(View v) {
        // Every tap handler passes false, so a learned key is controlled directly rather than
        // relearned; the name string is only used if the key has to be created.
        onClickKey(Key.KEY_ID_TV_MUTE, getString(R.string.eq_tv_mute), false);

    }

    @OnClick(R.id.button_power)
    public void ClickPower(View v) {
        onClickKey(Key.KEY_ID_TV_POWER, getString(R.string.eq_tv_power), false);
    }

    @OnClick(R.id.tvmenu)
    public void ClickAVTV(View v) {
        onClickKey(Key.KEY_ID_TV_AVTV, getString(R.string.eq_tv_avtv), false);
    }

    @OnClick(R.id.volumeup)
    public void ClickVolUp(View v) {
        onClickKey(Key.KEY_ID_TV_VOICE_UP, getString(R.string.eq_tv_volup), false);
    }

    @OnClick(R.id.volumedown)
    public void ClickVolDown(View v) {
        onClickKey(Key.KEY_ID_TV_VOICE_DOWN, getString(R.string.eq_tv_voldown), false);
    }

    @OnClick(R.id.channeldown)
    public void ClickChanDown(View v) {
        onClickKey(Key.KEY_ID_TV_CHANNEL_DOWN, getString(R.string.eq_tv_chandown), false);
    }

    @OnClick(R.id.channelup)
    public void ClickChanUp(View v) {
        onClickKey(Key.KEY_ID_TV_CHANNEL_UP, getString(R.string.eq_tv_chanup), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.page_control_tv);
        Extras = getIntent().getExtras();
        if (Extras != null) {
            // 获取主机名的当前 handle 值
            handle = Extras.getInt("handle", 0);
            eq_handle = Extras.getInt("eq_handle", 0);
            is_custom_ir_eq = Extras.getInt("is_custom_ir_eq", 0);
            eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
        }

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so buttons pick up keys learned in
        // EquipLearnActivity once the user comes back.
        getEqData();
    }

    private void initViews() {
        // Long presses are wired in code because the injected OnClick handlers only cover taps;
        // returning true consumes the press so the tap handler does not also fire.
        btn_mute.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(Key.KEY_ID_TV_MUTE, getString(R.string.eq_tv_mute));
                return true;
            }
        });
        btn_power.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(Key.KEY_ID_TV_POWER, getString(R.string.eq_tv_power));
                return true;
            }
        });
        btn_avtv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(Key.KEY_ID_TV_AVTV, getString(R.string.eq_tv_avtv));
                return true;
            }
        });
        btn_vdown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(Key.KEY_ID_TV_VOICE_DOWN, getString(R.string.eq_tv_voldown));
                return true;
            }
        });
        btn_vup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(Key.KEY_ID_TV_VOICE_UP, getString(R.string.eq_tv_volup));
                return true;
            }
        });
        btn_cdown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(Key.KEY_ID_TV_CHANNEL_DOWN, getString(R.string.eq_tv_chandown));
                return true;
            }
        });
        btn_cup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(Key.KEY_ID_TV_CHANNEL_UP, getString(R.string.eq_tv_chanup));
                return true;
            }
        });
    }

    private void getEqData() {
        eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
        if (null == eq) {
            // With no equipment the title is left unset and no button changes.
            AlertToast.showAlert(this, (getString(R.string.common_err)));
        } else {
            setTitle(eq.name);
            // Only learned keys switch a button to its learned selector; unlearned keys leave
            // their button untouched, and keys whose ids are not one of the seven TV ids are
            // ignored.
            for (int i = 0; i < eq.key_count; i++) {
                Key learned_key = eq.key[i];
                if ((learned_key.key_id == Key.KEY_ID_TV_MUTE) && (learned_key.had_learned))//静音
                    btn_mute.setBackgroundResource(R.drawable.broad_btn_mute_learned_selector);
                else if ((learned_key.key_id == Key.KEY_ID_TV_POWER) && (learned_key.had_learned))//电源
                    btn_power.setBackgroundResource(R.drawable.broad_btn_power_learned_selector);
                else if ((learned_key.key_id == Key.KEY_ID_TV_AVTV) && (learned_key.had_learned))//TV/AV
                    btn_avtv.setBackgroundResource(R.drawable.broad_btn_tvav_learned_selector);
                else if ((learned_key.key_id == Key.KEY_ID_TV_VOICE_DOWN) && (learned_key.had_learned))//音量-
                    btn_vdown.setBackgroundResource(R.drawable.broad_btn_voldown_learned_selector);
                else if ((learned_key.key_id == Key.KEY_ID_TV_VOICE_UP) && (learned_key.had_learned))//音量+
                    btn_vup.setBackgroundResource(R.drawable.broad_btn_volup_learned_selector);
                else if ((learned_key.key_id == Key.KEY_ID_TV_CHANNEL_DOWN) && (learned_key.had_learned))//频道-
                    btn_cdown.setBackgroundResource(R.drawable.broad_btn_channeldown_learned_selector);
                else if ((learned_key.key_id == Key.KEY_ID_TV_CHANNEL_UP) && (learned_key.had_learned))//频道+
                    btn_cup.setBackgroundResource(R.drawable.broad_btn_cannelup_learned_selector);
            }
        }
    }

    // 点击响应函数
    private void onClickKey(int key_id, String key_name, boolean Longkey) {
        // Holds the matching key after the loop, but it is only read when is_found_key is true,
        // because otherwise it holds the last key scanned.
        Key learned_key = null;
        boolean is_found_key = false;
        boolean is_learned_key = false;

        if (null == eq) {
            AlertToast.showAlert(this, (getString(R.string.common_err)));
            return;
        }
        for (int i = 0; i < eq.key_count; i++) {
            learned_key = eq.key[i];
            if (learned_key.key_id == key_id) {
                is_found_key = true;
                is_learned_key = learned_key.had_learned;
                break;
            }
        }

        // For example, a short press on a learned power key sends the command while a long press
        // on it goes to LearnKey; a short press on a found but unlearned key also goes to
        // LearnKey.
        if (is_learned_key) {
            if (!Longkey)  //短按
                CLib.onClickCtrl(this, eq_handle, key_id);
            else           //长按
                LearnKey(learned_key);
        } else {
            if (is_found_key) {
                LearnKey(learned_key);
            } else {
                // EqAddKey only starts the request, so the key is kept in add_key and learning
                // begins from CallbackHandler when event 620 arrives.
                add_key = new Key();
                add_key.key_id = key_id;
                add_key.name = key_name;
                CLib.EqAddKey(this, eq_handle, key_id, key_name);
            }
        }
    }

    public void LearnKey(Key key) {
        // Nothing happens when checkLoginType returns false.
        if (DevInfo.checkLoginType(handle, this, getBaseContext())) {
            int key_learn_method;
            if (is_custom_ir_eq == 1)
                key_learn_method = 1;
            else key_learn_method = 2;

            // A null key, such as add_key before any add, shows the load-data toast instead of
            // opening the learning screen.
            if (key == null)
                AlertToast.showAlert(this,getString(R.string.common_load_data));
            else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // The learning screen receives the key's name and id, both handles and the learn
                // mode chosen above.
                bundle.putString("key_name",key.name);
                bundle.putInt("key_id",key.key_id);
                bundle.putInt("eq_handle",eq_handle);
                bundle.putInt("handle",handle);
                bundle.putInt("learn_mode",key_learn_method) ;

                intent.setClass(this, EquipLearnActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    // 弹出框
    private void showLongClickDialog(final int key_id, final String key_name) {
        if (DevInfo.checkLoginType(handle, EquipControlTVActivity.this, getBaseContext())) {

            // Only one option exists, so a tap on it always leads to learning; the dialog closes
            // after any choice.
            final String[] items = {getString(R.string.eq_key_action_learn)};

            new CustomDialog(this).setTitle(key_name).setCancelable(true)
                    .setItems(items, new CustomDialogInterface.OnClickListener() {
                        public void onClick(CustomDialogInterface dialog, int whichButton, CharSequence item) {
                            if (item.equals(getString(R.string.eq_key_action_learn))) {
                                // Long mode makes even a learned key go to learning in onClickKey.
                                onClickKey(key_id, key_name, true);
                            }
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    protected void CallbackHandler(int event, int obj_handle, int callback_handle) {
        super.CallbackHandler(event, obj_handle, callback_handle);
        // Events 4 and 624 both reload the equipment, 620 opens learning for add_key, 621 and 623
        // only show failure toasts, and any other event does nothing beyond the base handler.
        switch (event) {
            case 4:
                getEqData();
                break;
            case 624:
                getEqData();
                break;
            case 620:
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
}
