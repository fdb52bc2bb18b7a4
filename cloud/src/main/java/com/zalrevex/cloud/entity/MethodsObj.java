/*
 * Serializable holder pairing a target object with two reflective Method references, one stored as
 * exeMethod and one as testMethod. It has only plain getters and setters. Nothing here invokes the
 * methods or checks that they belong to methodObj's class.
 */
package com.zalrevex.cloud.entity;

import java.io.Serializable;
import java.lang.reflect.Method;

public class MethodsObj implements Serializable {
	private static final long serialVersionUID = 938614394065771857L;
	private Object methodObj;
	private Method exeMethod;
	private Method testMethod;

	public Object getMethodObj() {
		return methodObj;
	}

	public Method getExeMethod() {
		return exeMethod;
	}

	public Method getTestMethod() {
		return testMethod;
	}

	public void setMethodObj(Object methodObj) {
		this.methodObj = methodObj;
	}

	public void setExeMethod(Method exeMethod) {
		this.exeMethod = exeMethod;
	}

	public void setTestMethod(Method testMethod) {
		this.testMethod = testMethod;
	}

}
