/*
 * Walks the machine's network interfaces and collects their IPv4 addresses as text, with a
 * matching interface name for each. getFirstRealIpAddress builds on getLocalIpAddresses and keeps
 * only its first entry, so the result follows the order in which NetworkInterface lists the
 * interfaces.
 */
package com.calmelio.beehd.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads this machine's IPv4 addresses from its real network interfaces (loopback and interfaces
 * that are down are left out).
 */
public class NetworkUtils {
	/** Text returned when no interface has an address; callers look for "cannot". */
	public static final String NO_ADDRESS = "cannot get local IP address";

	/** The first address of the first real interface, or NO_ADDRESS. */
	public static String getFirstRealIpAddress() {
		ArrayList<String> names = new ArrayList<String>();
		CharSequence[] addresses = getLocalIpAddresses(names);
		// Entry 0 is the "auto" copy of the first address, so this is also the first real address.
		return addresses.length > 0 ? addresses[0].toString() : NO_ADDRESS;
	}

	/**
	 * Fills names with one interface name for each returned address, in step. The first entry is
	 * "auto" with the first real address; every real interface address follows under the name of
	 * its interface (for example "wlan0", "rmnet0", "tun0"). Empty when there is no address.
	 */
	public static CharSequence[] getLocalIpAddresses(ArrayList<String> names) {
		ArrayList<CharSequence> addresses = new ArrayList<CharSequence>();
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nif.isLoopback() || !nif.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						// This runs only before the first IPv4 address is stored. For example, a
						// single interface wlan0 with address A gives names [auto, wlan0] and
						// addresses [A, A].
						if (addresses.isEmpty()) {
							names.add("auto");
							addresses.add(address.getHostAddress());
						}
						names.add(nif.getName());
						addresses.add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// A failure part way through throws away any partial results, so callers get an empty
			// array and the names list stays in step with it.
			addresses.clear();
			names.clear();
		}
		return addresses.toArray(new CharSequence[addresses.size()]);
	}
}
