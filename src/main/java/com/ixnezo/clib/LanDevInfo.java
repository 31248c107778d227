/*
 * Record of a device seen on the local network; dev_run_mode takes a DR_MODE_* value.
 */
package com.ixnezo.clib;

public class LanDevInfo {

	public long dev_sn;
	public int dev_type;
	public int dev_run_mode;
	public int last_alive_time;
	public final static  int DR_MODE_SLAVE = 0;     
	public final static  int DR_MODE_MASTER = 1;    
	public final static  int DR_MODE_INDPD = 2;
}
