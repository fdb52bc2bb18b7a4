/*
 * Writes, reads and deletes servlet cookies at path "/", taking the domain from the request's
 * server name through getDomian and getDomainIn. The setters skip blank values and only log them,
 * and they catch and log exceptions instead of throwing. setCrossCookie writes the Set-Cookie
 * header itself so it can add SameSite=None and Secure, with an expiry from getGMTString.
 * getCookie reads back by exact trimmed name.
 */
package com.zalrevex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NxtCookieUtil {

	private static final Logger logger = LoggerFactory.getLogger(NxtCookieUtil.class);

	private static final String DIGITS = "0123456789";
	
	/**
	 * 设置cookie
	 * 
	 * @param request
	 * @param response
	 * @param name
	 * @param value
	 * @param expireTime
	 *            最大生存时间，单位：秒
	 */
	public void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value,
			int expireTime) {
		// The derived domain is null for a dotted-quad IP host, so such a cookie gets no Domain
		// attribute and stays host-only.
		setCookie(request, response, getDomian(request), name, value, expireTime);
	}

	/**
	 * 设置cookie
	 * 
	 * @param request
	 * @param response
	 * @param domain
	 * @param name
	 * @param value
	 * @param expireTime
	 *            最大生存时间，单位：秒
	 */
	public void setCookie(HttpServletRequest request, HttpServletResponse response, String domain, String name,
			String value, int expireTime) {
		try {
			// A value that is null, empty or only whitespace writes no cookie and is logged as an
			// error instead.
			if (StringUtils.isNotBlank(value)) {
				Cookie cookie = new Cookie(name, value);
				cookie.setPath("/");
				if (domain != null) {
					cookie.setDomain(domain);
				}
				// expireTime is in seconds: 0 asks the browser to delete the cookie, and a
				// negative value makes it last only for the browser session.
				cookie.setMaxAge(expireTime);
				response.addCookie(cookie);
			} else {
				logger.error("setCookie" + "()" + " name=" + name + ",value=" + value);
			}
		} catch (Exception e) {
			logger.error("setCookie(" + request.getContextPath() + ")" + " e=" + e.toString());
		}
	}

	/**
	 * 设置cookie
	 * 
	 * @param request
	 * @param response
	 * @param name
	 * @param value
	 */
	public void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) {
		// With no domain and no max age set, this cookie is host-only and lasts for the browser
		// session.
		try {
			if (StringUtils.isNotBlank(value)) {
				Cookie cookie = new Cookie(name, value);
				cookie.setPath("/");
				response.addCookie(cookie);
				logger.debug("setCookie" + "()" + " " + cookieToString(cookie));
			} else {
				logger.error("setCookie" + "()" + " name=" + name + ",value=" + value);
			}
		} catch (Exception e) {
			logger.error("setCookie(" + request.getContextPath() + ")" + " e=" + e.toString());
		}
	}

	/**
	 * 保存跨站cookie（SameSite=None; Secure）
	 * 
	 * @param request
	 * @param response
	 * @param key
	 * @param value
	 * @param offSet
	 *            有效年数，不大于0时为当前时间
	 */
	public void setCrossCookie(HttpServletRequest request, HttpServletResponse response, String key, String value,
			int offSet) {
		// offSet is counted in whole years, and an offSet of 0 or less gives an expiry of the
		// current moment.
		String expiresTime = getGMTString(offSet);
		String domain = getDomian(request);
		// The javax Cookie class has no SameSite setter, so the header is built as plain text and
		// the value is added without encoding.
		response.addHeader("Set-Cookie", key + "=" + value + (domain != null ? "; domain=" + domain : "") + "; expires="
				+ expiresTime + "; path=/;" + "SameSite=None;" + "Secure");
	}

	/**
	 * 获取指定cookie值
	 * 
	 * @param request
	 * @param name
	 * @return
	 */
	public String getCookie(HttpServletRequest request, String name) {
		if (name == null || "".equals(name)) {
			logger.error("getCookie() name=" + name);
			return null;
		}
		// Names and values are trimmed before matching, and when a name appears twice, the later
		// entry in the array replaces the earlier one.
		Map<String, String> cookieMap = new HashMap<String, String>();
		try {
			Cookie[] cookieArray = request.getCookies();
			String cookieName = null;
			String cookieValue = null;
			if (cookieArray != null && cookieArray.length > 0) {
				for (Cookie cookie : request.getCookies()) {
					cookieName = cookie.getName();
					cookieValue = cookie.getValue();
					if (cookieName != null && cookieValue != null) {
						cookieMap.put(cookieName.trim(), cookieValue.trim());
					}
				}
			}
			String value = cookieMap.get(name);
			if (value != null) {
				return value;
			}
			// On a miss, only the cookie names and the lengths of their values are logged, with
			// JSESSIONID left out, for example {uid=8,lang=2}.
			if (cookieMap != null && cookieMap.size() > 0) {
				// 未找到时只记录已有cookie的名称和值长度
				StringBuffer sb = new StringBuffer();
				for (String key : cookieMap.keySet()) {
					if ("JSESSIONID".equals(key)) {
						continue;
					}
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(key + "=" + cookieMap.get(key).length());
				}
				if (sb.length() > 0) {
					logger.debug("getCookie() {" + sb.toString() + "}");
				}
				return null;
			}
		} catch (Exception e) {
			logger.error("getCookie() name=" + name + ",cookieMap=" + cookieMap + " e=" + e.toString());
		}
		return null;
	}

	/**
	 * 删除cookie中的值
	 * 
	 * @param request
	 * @param response
	 * @param name
	 */
	public void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		removeCookie(request, response, getDomian(request), name);
	}

	/**
	 * 删除cookie中的值
	 * 
	 * @param request
	 * @param response
	 * @param domain
	 * @param name
	 */
	public void removeCookie(HttpServletRequest request, HttpServletResponse response, String domain, String name) {
		try {
			// The browser drops the cookie only if the name, path and domain match the ones used
			// when it was set, so this uses the same "/" path and domain rule as setCookie.
			Cookie cookie = new Cookie(name, "");
			if (domain != null) {
				cookie.setDomain(domain);
			}
			cookie.setPath("/");
			cookie.setMaxAge(0);
			response.addCookie(cookie);
			logger.debug("removeCookie name=" + name + "|cookie=" + cookieToString(cookie));
		} catch (Exception e) {
			logger.error("removeCookie() error=" + e);
		}
	}

	private String cookieToString(Cookie cookie) {
		if (cookie == null) {
			return "null";
		}
		// Values longer than 32 characters are cut to 32 and marked with " ..." so that log lines
		// stay short.
		int size = cookie.getValue() != null ? cookie.getValue().length() : 0;
		String value = size > 32 ? (cookie.getValue().substring(0, 32) + " ...") : cookie.getValue();
		return "name=" + cookie.getName() + ", value=" + value + ",size=" + size + ",domain=" + cookie.getDomain()
				+ ",path=" + cookie.getPath() + ", " + cookie.getMaxAge();
	}

	/**
	 * 获取系统所需域
	 * 
	 * @param request
	 * @return
	 */
	private String getDomian(HttpServletRequest request) {
		String serverName = request.getServerName();
		return getDomainIn(serverName);
	}

	/**
	 * 获取系统所需域
	 * 
	 * @param serverName
	 * @return
	 */
	private String getDomainIn(String serverName) {
		int count = StringUtils.countMatches(serverName, ".");
		boolean isDigit = (count == 3 ? isDigit(serverName) : false);
		if (isDigit) {
			return null;
		}
		if (count >= 2) {
			int firstDot = serverName.indexOf(".");
			// A server name that starts with a dot has firstDot 0 and is returned as it is.
			return (firstDot > 0 ? serverName.substring(firstDot, serverName.length()) : serverName);
		}

		// 一级域名
		if (count >= 1) {
			return "." + serverName;
		}
		return serverName;
	}

	/***************************************************************************
	 * 是否为数字
	 * 
	 * @param domain
	 * @return
	 */
	private static boolean isDigit(String domain) {
		// Dots are removed first, then every remaining character must be a decimal digit, so an
		// empty string counts as digits.
		String ck = domain.replaceAll("\\.", "");
		for (int i = 0; (ck != null) && (i < ck.length()); i++) {
			char c = ck.charAt(i);
			if (DIGITS.indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}

	public void testCase(String domain) {
		System.out.println(
				"domain=" + domain + " isDigit=" + isDigit(domain) + " ret=" + getDomainIn(domain));
	}

	/**
	 * 获取有效时间
	 * @param offSet
	 * @return
	 */
	public String getGMTString(int offSet) {
		// Locale.UK keeps the day and month names in English, and the GMT zone gives the form that
		// cookie expires values use.
		SimpleDateFormat df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.UK);
		df.setTimeZone(new SimpleTimeZone(0, "GMT"));
		if (offSet > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			// The expiry moves forward by calendar years from now, not by seconds.
			calendar.add(Calendar.YEAR, offSet); 
			return df.format(calendar.getTime());
		}
		return df.format(new Date());
	}
	
	/**
	 * Runs getDomainIn on an IP address, on two-dot and three-dot hosts and on a dotless host,
	 * then prints the expiry for offsets 0 and 68.
	 */
	public static void main(String[] args) {
		
		NxtCookieUtil nxtCookieUtil = new NxtCookieUtil();
		nxtCookieUtil.testCase("192.168.1.1");
		nxtCookieUtil.testCase("fp.sample.example");
		nxtCookieUtil.testCase("www.sample.example");
		nxtCookieUtil.testCase("www.sample.co.example");
		nxtCookieUtil.testCase("localhost");
		
		String gmt = nxtCookieUtil.getGMTString(0);
		System.out.println("gmt(0)=" + gmt);
		gmt = nxtCookieUtil.getGMTString(68);
		System.out.println("gmt(68)=" + gmt);
	}
}
