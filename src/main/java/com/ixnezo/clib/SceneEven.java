package com.ixnezo.clib;

/**
 * One event of a scene.
 */
public class SceneEven {
	public int enent_type;          //1 按键 2 虚拟设备
	public int ev_type;
	public int obj_handle;
	public String event_name;
	public int action_num;
	public int []ac_values;
	public boolean is_chosed;
}
