/*
 * Scene record with its events and timers, plus a mapping from the reserved image id to a built-in
 * scene picture.
 */
package com.ixnezo.clib;

import com.galmevo.smarthome.R;

public class Scene {
	public static final int ACTION_ADD = 1;       
	public static final int ACTION_MOD = 2;
	public static final int MAX_SCENE_NAME_LENGTH = 64;
	
	public static final int SCENCE_ID_GONHOME = 1;
	public static final int SCENCE_ID_LHOME = 2;
	public static final int SCENCE_ID_SAFE_ON = 3;
	public static final int SCENCE_ID_SAFE_OFF = 4;
	
	public int scene_handle;
	public String scene_name;
	public boolean last_executed;   //保留
	public int next_time;           //保留
	public int img_resv;            //场景使用的图像
	public int create_time;
	public SceneEven []events;      //场景按键
	public int event_count;
	public Timer []timer;           //定时器
	/**
	 * Ids 1 to 4 map to the go-home, leave-home, guard-on and guard-off pictures. Any other value,
	 * such as 0 or a custom id, gets the generic scene_img.
	 */
	public static int getDefaultSceneImg(int img_resv){
		int default_img;
        switch (img_resv) {
        case Scene.SCENCE_ID_GONHOME:
        	default_img = R.drawable.scene_gohome;
        	break;
        case Scene.SCENCE_ID_LHOME:
        	default_img = R.drawable.scene_leavehome;
			break;
        case Scene.SCENCE_ID_SAFE_ON:
        	default_img = R.drawable.scene_safe_on;
        	break;
        case Scene.SCENCE_ID_SAFE_OFF:
        	default_img = R.drawable.scene_safe_off;
        	break;
     	default:
     		default_img = R.drawable.scene_img;
     		break;
		}
		return default_img;
	}
}
