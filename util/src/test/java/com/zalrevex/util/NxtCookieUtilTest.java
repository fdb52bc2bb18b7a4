/*
 * Checks how NxtCookieUtil picks a cookie's Domain from the request's server name, and how it
 * writes, reads and removes cookies, using Spring's mock request and response. Each test builds
 * fresh mocks, while one shared util instance serves both tests.
 */
package com.zalrevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class NxtCookieUtilTest {

	private final NxtCookieUtil util = new NxtCookieUtil();

	/**
	 * Builds a request for the given host, writes cookie "id" with max-age 60, and returns the
	 * Domain the util put on it, or null if it set none.
	 */
	private String domainFor(String serverName) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName(serverName);
		MockHttpServletResponse response = new MockHttpServletResponse();
		util.setCookie(request, response, "id", "v1", 60);
		return response.getCookie("id").getDomain();
	}

	@Test
	public void domainRules() {
		assertNull(domainFor("192.168.1.1"));
		assertEquals(".sample.example", domainFor("www.sample.example"));
		assertEquals(".sample.example", domainFor("sample.example"));
		assertEquals("localhost", domainFor("localhost"));

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("192.168.1.1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The cross-site variant follows the same rule and sets no Domain for an IP host.
		util.setCrossCookie(request, response, "x", "y", 1);
		assertNull(response.getCookie("x").getDomain());
	}

	@Test
	public void setGetRemove() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("www.sample.example");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A value of only whitespace writes no cookie at all.
		util.setCookie(request, response, "blank", " ");
		assertNull(response.getCookie("blank"));

		util.setCookie(request, response, "id", "v1");
		// The overload with no max-age still scopes the cookie to the whole site.
		assertEquals("/", response.getCookie("id").getPath());

		// Reading trims the stored value, so " v1 " comes back as "v1", and a name not in the
		// request gives null.
		request.setCookies(new Cookie("id", " v1 "), new Cookie("JSESSIONID", "s"));
		assertEquals("v1", util.getCookie(request, "id"));
		assertNull(util.getCookie(request, "other"));

		// Removal writes a cookie with max-age 0 even when the request never sent that name.
		util.removeCookie(request, response, "gone");
		assertEquals(0, response.getCookie("gone").getMaxAge());

		util.setCrossCookie(request, response, "x", "y", 1);
		// Index 2 is the third Set-Cookie header: "blank" was never written, so the headers are
		// "id", "gone", then "x". The cross cookie must carry the parent domain, Secure and
		// SameSite=None.
		String header = response.getHeaders("Set-Cookie").get(2);
		assertTrue(header, header.startsWith("x=y;") && header.contains("Domain=.sample.example")
				&& header.contains("Secure") && header.contains("SameSite=None"));
	}
}
