/*
 * Forwards FwSmsApi calls by reflection to one instance of a class named by a fixed string, which
 * the constructor loads and creates. Each call looks up the target's public method with the same
 * name and parameter type, invokes it on that instance and casts the result. Any failure is logged
 * and turns into a null return.
 */
package com.zalrevex.fw.service.impl;

import com.zalrevex.fw.service.FwSmsApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FpCreateServiceImpl implements FwSmsApi {
	
	private static Logger logger = LoggerFactory.getLogger(FpCreateServiceImpl.class.getName());

	private Class<?> classObj;
	private Object obj = null;
	private String className = "com.zalrevex.fp.impl.FpCreateImpl";

	public FpCreateServiceImpl() {
		try {
			classObj = Class.forName(className);
			if (classObj != null) {
				// newInstance needs an accessible no-argument constructor; a failure here leaves
				// obj null, and classObj too when loading failed.
				obj = classObj.newInstance();
			}else{
				logger.error("FpCreateServiceImpl() className=" + className + "|classObj=" + classObj);
			}
		} catch (Exception e) {
			logger.error("FpCreateServiceImpl() " + e.toString());
			for (StackTraceElement elment : e.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
	}

	@Override
	public String fwSmsProc(HttpServletRequest request) {

		String methodCode = "fwSmsProc";
		try {
			// m is null only when the class failed to load; a missing method throws
			// NoSuchMethodException, which the general catch below logs.
			Method m = (classObj != null)?classObj.getMethod(methodCode, HttpServletRequest.class):null;
			if(m == null){
				logger.error("Method m is null");
				return null;
			}
			
			Object retObj = m.invoke(obj, request);
			// A result that is not a String raises ClassCastException, which the general catch
			// logs before null is returned.
			return (retObj != null)?(String) retObj:null;
		} catch (InvocationTargetException e) {
			logInvocation(methodCode, e);
		} catch (Exception e) {
			logger.error(methodCode + "() e=" + e.toString());
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getFwParam(Map<String, Object> paramMap) {

		String methodCode = "getFwParam";
		try {
			Method m = (classObj != null)?classObj.getMethod(methodCode, Map.class):null;
			if(m == null){
				logger.error("Method m is null");
				return null;
			}
			
			Object retObj = m.invoke(obj, paramMap);
			return (retObj != null)?(Map<String, Object>) retObj:null;
		} catch (InvocationTargetException e) {
			logInvocation(methodCode, e);
		} catch (Exception e) {
			logger.error(methodCode + "() e=" + e.toString());
		}
		return null;
	}

	private void logInvocation(String code, InvocationTargetException e) {
		logger.error(code + "() e=" + e.toString());
		Throwable t = e.getTargetException();
		for (StackTraceElement elment : t.getStackTrace()) {
			logger.error(elment.toString());
		}
	}
}
