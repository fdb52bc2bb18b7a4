package com.zalrevex.fw.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Order intake is reachable by servlet, by Hessian or by a map, and each path returns a String
 * result.
 */
public interface OrderTransService {

	public String OrderServletReceive(HttpServletRequest req) throws Exception;
	/**
	 * hessian 으로 수신한 주문 처리
	 *
	 * @param paramMap
	 */
	public String OrderHessianReceive(Map<String, Object> paramMap); 

	public String orderMapReceive(Map<String, Object> paramMap);

	public String methodMapReceive(Map<String, Object> paramMap);

	/**
	 * Executes an order from the parameter map; beginTime is passed as is, and the result
	 * type is left to implementations.
	 */
	public Object orderExec(Map<String, Object> paramMap, long beginTime);

	public void init();
}
