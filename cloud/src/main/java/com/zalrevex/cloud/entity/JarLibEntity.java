/*
 * Serializable holder pairing a class library's load name with its file bytes; the array is stored
 * and returned by reference.
 */
package com.zalrevex.cloud.entity;

import java.io.Serializable;

public class JarLibEntity implements Serializable {
	private static final long serialVersionUID = 5126734892311658243L;
	private String loadName;
	private byte[] loadFileByte;

	public String getLoadName() {
		return loadName;
	}

	public void setLoadName(String loadName) {
		this.loadName = loadName;
	}

	public byte[] getLoadFileByte() {
		return loadFileByte;
	}

	public void setLoadFileByte(byte[] loadFileByte) {
		this.loadFileByte = loadFileByte;
	}
}
