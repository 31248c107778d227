package com.ixnezo.clib;

/**
 * A network interface of the gateway. ipaddr is an IPv4 address packed in an int.
 */
public class NinterfaceInfo {
	public int ipaddr;
	public boolean isIpValid;
	public int mtu;
	public long rxBytes;
	public long txBytes;
}
