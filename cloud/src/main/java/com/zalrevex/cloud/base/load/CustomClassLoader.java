package com.zalrevex.cloud.base.load;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the classes of the cloud's class libraries from their bytes.
 */
public class CustomClassLoader extends ClassLoader {

	private static final Logger logger = LoggerFactory.getLogger(CustomClassLoader.class);

	private static CustomClassLoader instance = null;

	private CustomClassLoader() {
		// The parent is this class's own loader, so isLoad also finds names on that class path.
		super(CustomClassLoader.class.getClassLoader());
	}

	public static synchronized CustomClassLoader getInstance() {
		if (instance == null) {
			instance = new CustomClassLoader();
		}
		return instance;
	}

	public synchronized Class<?> loadCustomClass(String name, byte[] classData) {
		try {
			// A name keeps the class from its first bytes. Defining it again would throw
			// LinkageError, so later calls return the earlier class.
			Class<?> cls = findLoadedClass(name);
			return cls != null ? cls : defineClass(name, classData, 0, classData.length);
		} catch (Throwable t) {
			logger.error("loadCustomClass(" + name + ") e=" + t.toString());
			return null;
		}
	}

	/** Whether the class loads through this loader (class path or defined). */
	public static boolean isLoad(String name) {
		try {
			// initialize is false, so no static initialiser runs.
			return Class.forName(name, false, getInstance()) != null;
		} catch (Throwable t) {
			return false;
		}
	}
}
