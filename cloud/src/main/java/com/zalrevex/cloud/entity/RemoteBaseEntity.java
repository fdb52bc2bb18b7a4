/*
 * Result envelope for a remote call, holding a verify code where 0 means success, a message, and
 * an untyped payload in obj.
 */
package com.zalrevex.cloud.entity;

import java.io.Serializable;

public class RemoteBaseEntity implements Serializable {

	private static final long serialVersionUID = 1662308868841831982L;
	
	/** 验证结果: 0=成功 *. */
	private int verifyRet;

	/**
	 * 验证提示信息.
	 */
	private String verifyMsg;
	
	private Object obj;

	public int getVerifyRet() {
		return verifyRet;
	}

	public void setVerifyRet(int verifyRet) {
		this.verifyRet = verifyRet;
	}

	public String getVerifyMsg() {
		return verifyMsg;
	}

	public void setVerifyMsg(String verifyMsg) {
		this.verifyMsg = verifyMsg;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	@Override
	public String toString() {
		// obj is left out of the string, so logging an entity shows only the verify code and
		// message.
		return "RemoteBaseEntity [verifyRet=" + verifyRet + ", verifyMsg="
				+ verifyMsg + "]";
	}
}
