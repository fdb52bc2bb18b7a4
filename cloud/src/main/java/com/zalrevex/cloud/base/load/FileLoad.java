/*
 * Singleton that reads this host's identity from the network stack: the hardware address of the
 * first interface that is up and not loopback, the local host's address, and a cloudId that joins
 * a product name to that MAC.
 */
package com.zalrevex.cloud.base.load;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This machine's MAC address, IP address and cloudId.
 */
public class FileLoad {

	private static final Logger logger = LoggerFactory.getLogger(FileLoad.class);

	private static FileLoad instance = null;

	private FileLoad() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized FileLoad getInstance() {
		if (instance == null) {
			instance = new FileLoad();
		}
		return instance;
	}

	/** MAC of the first up, non-loopback interface, upper-case hex without separators; "" if none. */
	public String getMacAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				// Interfaces that are down or loopback are skipped; one with no hardware address
				// gives null and also moves on to the next.
				byte[] mac = ni.isUp() && !ni.isLoopback() ? ni.getHardwareAddress() : null;
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						// Masking with 0xff stops negative bytes from sign-extending; each byte
						// gives two upper-case digits, so -1 gives FF.
						sb.append(String.format("%02X", b & 0xff));
					}
					return sb.toString();
				}
			}
		} catch (Exception e) {
			logger.error("getMacAddress() e=" + e.toString());
		}
		return "";
	}

	public String getIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			logger.error("getIpAddress() e=" + e.toString());
			// Null on failure, unlike getMacAddress, which gives an empty string.
			return null;
		}
	}

	/** proName-MAC */
	public String getCloudId(String proName) {
		// With no usable interface, proName SMS gives "SMS-".
		return proName + "-" + getMacAddress();
	}
}
