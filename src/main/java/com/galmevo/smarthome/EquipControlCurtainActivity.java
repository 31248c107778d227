/*
 * Drives a curtain device through open, stop and close buttons, either sending a learned key's
 * control or starting the flow that adds or learns the key. onStart reloads the equipment by
 * eq_handle and highlights the buttons whose keys are learned. A tap goes through onClickKey:
 * learned keys send CLib.onClickCtrl, known unlearned keys open the learn-method dialog, and
 * absent keys are requested with CLib.EqAddKey, kept in add_key and offered for learning when
 * CallbackHandler receives event 620. A long press offers relearning, and events 4 and 624 reload
 * the screen.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class EquipControlCurtainActivity extends BaseActivity 
{
    
    @ViewInject(R.id.imageView_curtain_bg)ImageView img_bg;
    @ViewInject(R.id.imageView_curtain_left)ImageView img_bg_left;
    @ViewInject(R.id.imageView_curtain_right)ImageView img_bg_right;
    @ViewInject(R.id.RelativeLayout_curtain_open)View view_open;
    @ViewInject(R.id.RelativeLayout_curtain_close)View view_close;
    @ViewInject(R.id.RelativeLayout_curtain_stop)View view_stop;
    @ViewInject(R.id.text_curtain_open)TextView txt_open;
    @ViewInject(R.id.text_curtain_close)TextView txt_close;
    @ViewInject(R.id.text_curtain_stop)TextView txt_stop;
 
    private Bundle Extras;
    /**
     * handle is passed to the login check before any learning; eq_handle selects the curtain
     * equipment. Both stay 0 without extras.
     */
    private int handle = 0;
    private int eq_handle = 0;
    /**
     * Refreshed by getEqData; while it is null, taps are ignored.
     */
    private Equipment eq = null;
    /**
     * The key last requested through CLib.EqAddKey, kept so the add-success callback can open the
     * learn dialog for it. It is null until a key has been requested here.
     */
    private Key add_key;
    
    // Key ids: 1 = open, 2 = close, 3 = stop
    @OnClick(R.id.RelativeLayout_curtain_open) public void ClickOpen(View view){
         onClickKey(Key.KEY_ID_CURTAIN_OPEN, getString(R.string.eq_curtain_btn_open), false); 
    }
    @OnClick(R.id.RelativeLayout_curtain_stop) public void ClickStop(View view){
         onClickKey(Key.KEY_ID_CURTAIN_STOP, getString(R.string.eq_curtain_btn_stop), false); 
    }
    @OnClick(R.id.RelativeLayout_curtain_close) public void ClickClose(View view){
         onClickKey(Key.KEY_ID_CURTAIN_CLOSE ,getString(R.string.eq_curtain_btn_close), false); 
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_control_curtain_rf);
        Extras = getIntent().getExtras();
        if (Extras != null)
        {
            handle = Extras.getInt("handle", 0);
            eq_handle = Extras.getInt("eq_handle", 0);
        }
        initViews();
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        // Reloading in onStart rather than only in onCreate redraws the learned state each time
        // the screen becomes visible again, such as after returning from EquipLearnActivity.
        getEqData();
    }
    
    private void initViews()
    {   
        img_bg.setImageResource(R.drawable.eq_curtain_bg);
        // Only the single background image is used; the left and right panels are hidden.
        img_bg_left.setVisibility(View.GONE);
        img_bg_right.setVisibility(View.GONE);
        
        view_open.setOnLongClickListener(new View.OnLongClickListener() 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                showLongClickDialog(Key.KEY_ID_CURTAIN_OPEN, getString(R.string.eq_curtain_btn_open));
                // Returning true consumes the long press, so Android does not also deliver the
                // normal click on release.
                return true;
            }
        });
        
        view_stop.setOnLongClickListener(new View.OnLongClickListener() 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                showLongClickDialog(Key.KEY_ID_CURTAIN_STOP, getString(R.string.eq_curtain_btn_stop));
                return true;
            }
        });
        
        view_close.setOnLongClickListener(new View.OnLongClickListener() 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                showLongClickDialog(Key.KEY_ID_CURTAIN_CLOSE, getString(R.string.eq_curtain_btn_close));
                return true;
            }
        });
    }
    
    private void getEqData()
    {
        // The lookup result is cast to Equipment. A null result shows the generic error toast and
        // leaves the title and buttons unchanged.
        eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
        if (eq == null) AlertToast.showAlert(this, getString(R.string.common_err));
        else
        {
            setTitle(eq.name);
            // Each learned key with an open, stop or close id restyles its button with the learned
            // background and the main text colour. Keys with other ids, or not yet learned, change
            // nothing.
            for (int i = 0; i < eq.key_count; i++)
            {
                Key tmp_key = eq.key[i];
                if (tmp_key.key_id == Key.KEY_ID_CURTAIN_OPEN && tmp_key.had_learned)
                {   
                    view_open.setBackgroundResource(R.drawable.broad_btn_circle_learned_selector);
                    txt_open.setTextColor(getResources().getColor(R.color.main_color));
                }
                else if (tmp_key.key_id == Key.KEY_ID_CURTAIN_STOP && tmp_key.had_learned)
                {
                    view_stop.setBackgroundResource(R.drawable.broad_btn_circle_learned_selector);
                    txt_stop.setTextColor(getResources().getColor(R.color.main_color));
                }
                else if (tmp_key.key_id == Key.KEY_ID_CURTAIN_CLOSE && tmp_key.had_learned)
                {
                    view_close.setBackgroundResource(R.drawable.broad_btn_circle_learned_selector);
                    txt_close.setTextColor(getResources().getColor(R.color.main_color));
                }
            }
        }
    }
    
    /**
     * Uses the first key whose id matches. With relearned false this is a normal tap; with true it
     * comes from the long-press menu and forces learning even for a learned key.
     */
    private void onClickKey(int key_id, String key_name, boolean relearned)
    {
        if (eq == null) return;
        Key tmp_key = null;
        boolean is_found_key = false;
        boolean is_learned_key = false;
        for (int i = 0; i < eq.key_count; i++)
        {
            tmp_key = eq.key[i];
            if (tmp_key.key_id == key_id)
            {
                is_found_key = true;
                is_learned_key = tmp_key.had_learned;
                break;
            }
        }
        // Example: if the open key exists and is learned, a normal tap sends the control. If it
        // exists unlearned, the learn dialog opens. If it is absent, an add request is sent and
        // learning waits for the callback.
        if (is_learned_key)
        {
            if (!relearned) CLib.onClickCtrl(this, eq_handle, key_id);
            else LearnKey(tmp_key);
        }
        else if (is_found_key) LearnKey(tmp_key);
        else 
        {
            // add_key is only a local record of the requested key. The device side is changed by
            // CLib.EqAddKey, whose result arrives later in CallbackHandler.
            add_key = new Key();
            add_key.key_id = key_id;
            add_key.name = key_name;
            CLib.EqAddKey(this, eq_handle, key_id, key_name);
        }
    }
    
    /**
     * Offers host learning or equipment learning, then opens EquipLearnActivity with the key name,
     * key id, eq_handle, handle and a learn_mode of 2 or 3 according to the choice. Nothing
     * happens when the login check fails, and a null key only shows the loading alert.
     */
    public void LearnKey(Key key)
    {
        if (DevInfo.checkLoginType(handle, this, getBaseContext()))
        {
            if (key == null) AlertToast.showAlert(this, getString(R.string.common_load_data));
            else
            {
                final Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                bundle.putString("key_name", key.name);
                bundle.putInt("key_id", key.key_id);
                bundle.putInt("eq_handle", eq_handle);
                bundle.putInt("handle", handle);
                String[] items = new String[] { getString(R.string.eq_learn_method_host), getString(R.string.eq_learn_method_eq) };
                new CustomDialog(this)
                    .setTitle(getString(R.string.eq_learn_method_title)).setCancelable(true)
                    .setItems(items, new CustomDialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(CustomDialogInterface dialog, int which, CharSequence item) 
                        {
                            // The chosen row is identified by comparing its text with the same
                            // string resources used to build the items.
                            if (item.equals(getString(R.string.eq_learn_method_host)))
                            {
                                bundle.putInt("learn_mode", 2);
                                intent.setClass(EquipControlCurtainActivity.this, EquipLearnActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                            else if (item.equals(getString(R.string.eq_learn_method_eq)))
                            {
                                bundle.putInt("learn_mode", 3);
                                intent.setClass(EquipControlCurtainActivity.this, EquipLearnActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                            // The dialog closes after any choice, including one that matched
                            // neither item.
                            dialog.dismiss();
                        }
                    }).show();
            }
        }
    }
    
    private void showLongClickDialog(final int key_id, final String key_name) 
    {
        // The long-press menu has a single learn action. It reruns onClickKey with relearned true,
        // so a missing key is added and an existing one is relearned.
        if (DevInfo.checkLoginType(handle, this, getBaseContext()))
        {
            String[] items = new String[] { getString(R.string.eq_key_action_learn) };
            new CustomDialog(this)
                .setTitle(key_name).setCancelable(true)
                .setItems(items, new CustomDialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(CustomDialogInterface dialog, int which, CharSequence item) 
                    {
                        if (item.equals(getString(R.string.eq_key_action_learn)))
                            onClickKey(key_id, key_name, true);
                        
                        dialog.dismiss();
                    }
                }).show();
        }
    }
    
    @Override
    protected void CallbackHandler(int event, int obj_handle, int callback_handle)
    {
        // The base handler runs first for every event; this screen then reacts only to the event
        // codes below.
        super.CallbackHandler(event, obj_handle, callback_handle);
        switch (event)
        {
            case 4:
                getEqData();
                break;
            // On 620 the pending add_key goes straight into the learn dialog. Events 621 and 623
            // only show failure toasts, while 4 and 624 reload the equipment.
            case 620:
                LearnKey(add_key);
                break;
            case 621:
                AlertToast.showAlert(this, getString(R.string.eq_key_add_fail));
                break;
            case 623:
                AlertToast.showAlert(this, getString(R.string.eq_key_del_fail));
                break;
            case 624:
                getEqData();
                break;
            default:
                break;
        }
    }
}
