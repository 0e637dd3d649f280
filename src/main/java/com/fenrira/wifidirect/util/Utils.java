/*
 * Static address lookups. One returns this device's own IPv4 address from its network interfaces.
 * The other finds a peer's IP from the kernel ARP table by hardware address. Both log any failure
 * and return null.
 */
package com.fenrira.wifidirect.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Utils {
	
	/**
	 * This device's IPv4 address: the first one of its network interfaces that is not loopback,
	 * or null when there is none.
	 */
	public static String getLocalIPAddress() {
		try {
			// Interfaces and addresses are taken in the order the system lists them, so when
			// several are up, the result depends on that order.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(intf.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Ngelog.v("getLocalIPAddress : " + e.toString());
		}
		return null;
	}
	
	/**
	 * The IP address that the ARP table gives for a hardware address, or null when it has none.
	 */
	public static String getIPFromMac(String mac) {
		try {
			// Each row of this file is one neighbour entry, with the columns given below.
			BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// IP address, HW type, Flags, HW address, Mask, Device
					String[] columns = line.trim().split(" +");
					// The hardware address is the fourth token and is compared ignoring case. The
					// header row's fourth token is the word type, so it never matches.
					if (columns.length > 3 && columns[3].equalsIgnoreCase(mac)) {
						return columns[0];
					}
				}
			} finally {
				// Closing in finally also runs on the early return after a match.
				reader.close();
			}
		} catch (IOException e) {
			Ngelog.v("getIPFromMac : " + e.toString());
		}
		return null;
	}
}
