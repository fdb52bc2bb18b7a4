/*
 * Declares one operation that takes a parameter map and returns a string.
 */
package com.zalrevex.fw.hessian;

import java.util.Map;

public interface ReceiveOrderHessianService {

	public String syncEventReceive(Map<String, Object> paramMap);
}
