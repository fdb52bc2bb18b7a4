package com.zalrevex.cloud.base.load;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机信息: MAC地址、IP地址与cloudId
 */
public class FileLoad {

	private static final Logger logger = LoggerFactory.getLogger(FileLoad.class);

	private static FileLoad instance = null;

	private FileLoad() {
	}

	public static synchronized FileLoad getInstance() {
		if (instance == null) {
			instance = new FileLoad();
		}
		return instance;
	}

	/** 第一个启用且非回环网卡的MAC(十六进制大写,无分隔符), 没有时为"" */
	public String getMacAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				byte[] mac = ni.isUp() && !ni.isLoopback() ? ni.getHardwareAddress() : null;
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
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
			return null;
		}
	}

	/** proName-MAC */
	public String getCloudId(String proName) {
		return proName + "-" + getMacAddress();
	}
}
