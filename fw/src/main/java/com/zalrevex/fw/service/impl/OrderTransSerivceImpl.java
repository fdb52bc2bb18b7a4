/*
 * Forwards OrderTransService calls by reflection to one instance of a class named by a fixed
 * string, created in the constructor. Five methods forward: each looks up the target's public
 * method of the same name, taking a HttpServletRequest, a Map or nothing, and invokes it on that
 * instance. Four of them return the String result, and init returns nothing. Every Throwable,
 * including errors and exceptions raised inside the target, is caught and logged with its stack
 * frames. It then turns into a null return, so null may mean either a failure or a null result.
 */
package com.zalrevex.fw.service.impl;

import com.zalrevex.fw.service.OrderTransService;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderTransSerivceImpl implements OrderTransService {
	
	private static Logger logger = LoggerFactory.getLogger(OrderTransSerivceImpl.class.getName());

	private Class<?> classObj;
	private Object obj = null;
	private String className = "com.zalrevex.fw.transaction.impl.OrderCreateImpl";

	public OrderTransSerivceImpl() {
		try {
			classObj = Class.forName(className);
			if (classObj != null) {
				// Catching Throwable means even a NoClassDefFoundError or an initializer error
				// from the target class leaves this object constructed, with obj null.
				obj = classObj.newInstance();
			}else{
				logger.error("OrderTransSerivceImpl() className=" + className + "|classObj=" + classObj);
			}
		} catch (Throwable t) {
			logger.error("OrderTransSerivceImpl() " + t.toString());
			for (StackTraceElement elment : t.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
	}
	
	/**
	 * 通过反射调用实现类的同名方法
	 * 
	 * @param request
	 *            request
	 * @return 调用结果，失败时为 null
	 */
	public String OrderServletReceive(HttpServletRequest request) throws Exception {

		String methodCode = "OrderServletReceive";
		try {
			// getMethod needs a public method with exactly this parameter type; m is null only
			// when the class failed to load, since a missing method throws NoSuchMethodException
			// into the catch below.
			Method m = (classObj != null)?classObj.getMethod(methodCode, HttpServletRequest.class):null;
			if(m == null){
				logger.error(methodCode + "()=" + m);
				return null;
			}
			
			Object retObj = m.invoke(obj, request);
			return (retObj != null)?(String) retObj:null;
		} catch (Throwable t) {
			logger.error(methodCode + "() " + t.toString());
			for (StackTraceElement elment : t.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
		return null;
	}

	/**
	 * 通过反射调用实现类的同名方法
	 * 
	 * @param map
	 *            map
	 * @return 调用结果，失败时为 null
	 */
	public String OrderHessianReceive(Map<String, Object> map) {
		
		String methodCode = "OrderHessianReceive";
		try {
			Method m = (classObj != null)?classObj.getMethod(methodCode, Map.class):null;
			if(m == null){
				logger.error(methodCode + "()=" + m);
				return null;
			}
			
			Object retObj = m.invoke(obj, map);
			return (retObj != null)?(String) retObj:null;
		} catch (Throwable t) {
			logger.error(methodCode + "() " + t.toString());
			for (StackTraceElement elment : t.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
		return null;
	}
	
	@Override
	public String orderMapReceive(Map<String, Object> map){
		
		String methodCode = "orderMapReceive";
		try {
			Method m = (classObj != null)?classObj.getMethod(methodCode, Map.class):null;
			if(m == null){
				logger.error(methodCode + "()=" + m);
				return null;
			}
			
			Object retObj = m.invoke(obj, map);
			return (retObj != null)?(String) retObj:null;
		} catch (Throwable t) {
			logger.error(methodCode + "() " + t.toString());
			for (StackTraceElement elment : t.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
		return null;
	}
	
	public String methodMapReceive(Map<String, Object> map){
		
		String methodCode = "methodMapReceive";
		try {
			Method m = (classObj != null)?classObj.getMethod(methodCode, Map.class):null;
			if(m == null){
				logger.error(methodCode + "()=" + m);
				return null;
			}
			
			Object retObj = m.invoke(obj, map);
			return (retObj != null)?(String) retObj:null;
		} catch (Throwable t) {
			logger.error(methodCode + "() " + t.toString());
			for (StackTraceElement elment : t.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
		return null;
	}
	
	/**
	 * 通过反射调用实现类的 init 方法
	 */
	@Override
	public void init(){
		
		String methodCode = "init";
		try {
			// The lookup passes no parameter types, so only a public no-argument init on the
			// target class matches.
			Method m = (classObj != null)?classObj.getMethod(methodCode):null;
			if(m == null){
				logger.error(methodCode + "()=" + m);
				return;
			}
			
			m.invoke(obj);
		} catch (Throwable t) {
			logger.error(methodCode + "() " + t.toString());
			for (StackTraceElement elment : t.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
	}

	public Object orderExec(Map<String, Object> map, long beginTime) {
		return null;
	}
}
