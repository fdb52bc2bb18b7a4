/*
 * Declares two operations: one turns a parameter map into another map, the other handles an HTTP
 * servlet request.
 */
package com.zalrevex.fw.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface FwSmsApi {

	Map<String, Object> getFwParam(Map<String, Object> pMap);
	String fwSmsProc(HttpServletRequest req);

}
