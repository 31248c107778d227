/*
 * Counters of bytes and packets sent and received, held as longs.
 */
package com.ixnezo.clib;

public class TrafficStat {
	public long tx_bytes;
	public long rx_bytes;
	public long tx_pkts;
	public long rx_pkts;
}
