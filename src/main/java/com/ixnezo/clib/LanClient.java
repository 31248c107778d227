package com.ixnezo.clib;

/**
 * A client of the gateway's LAN. cliIp is an IPv4 address packed in an int.
 */
public class LanClient {
	public String cliName;
	public int cliIp;
	public String cliMacString;
	public boolean cliIsFromWifi;
}
