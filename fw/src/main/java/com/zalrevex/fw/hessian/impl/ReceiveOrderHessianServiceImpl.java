/*
 * Hessian servlet, mapped by annotation, that passes each received event map to one shared
 * OrderTransService and returns its reply unchanged.
 */
package com.zalrevex.fw.hessian.impl;

import com.caucho.hessian.server.HessianServlet;
import com.zalrevex.fw.hessian.ReceiveOrderHessianService;
import com.zalrevex.fw.service.OrderTransService;
import com.zalrevex.fw.service.impl.OrderTransSerivceImpl;

import java.util.Map;

import javax.servlet.annotation.WebServlet;

/**
 * Hessian intake of order events.
 */
@WebServlet("/ReceiveOrderHessianService")
public class ReceiveOrderHessianServiceImpl extends HessianServlet implements ReceiveOrderHessianService {
	private static final long serialVersionUID = 4310932275840160351L;

	/**
	 * Static, so every servlet instance shares one service created when the class loads.
	 */
	private static OrderTransService orderService = new OrderTransSerivceImpl();

	@Override
	public String syncEventReceive(Map<String, Object> paramMap) {
		return orderService.OrderHessianReceive(paramMap);
	}
}
