/*
 * Compiles a one-class library at test time, stores its bytes in the shared BaseFileCache, and
 * shows that initAll loads it only once a cipher is set. NullCipher passes bytes through
 * unchanged, so the plain class file serves as its own ciphered form.
 */
package com.zalrevex.cloud.base.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevex.cloud.base.cache.BaseFileCache;
import com.zalrevex.cloud.entity.JarLibEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.crypto.NullCipher;
import javax.tools.ToolProvider;

import org.junit.Test;

public class BaseFwLoaderTest {

	@Test
	public void initAllLoadsLibraryClassThroughHandedCipher() throws Exception {
		File dir = Files.createTempDirectory("lib").toFile();
		File src = new File(dir, "LibSample.java");
		Files.write(src.toPath(), "package lib; public class LibSample {}".getBytes());
		// Needs a JDK, not a JRE: getSystemJavaCompiler returns null without one.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));

		JarLibEntity entity = new JarLibEntity();
		entity.setLoadName("lib.LibSample");
		entity.setLoadFileByte(Files.readAllBytes(new File(dir, "lib/LibSample.class").toPath()));
		BaseFileCache.getInstance().setJarLibMap(Collections.singletonMap("sample", entity));

		new BaseFwLoader().initAll();
		// The cache is a singleton shared by every test in the JVM, so this holds only if no
		// earlier test set a cipher.
		assertFalse(CustomClassLoader.isLoad("lib.LibSample"));

		BaseFileCache.getInstance().setCipher(new NullCipher());
		new BaseFwLoader().initAll();
		assertTrue(CustomClassLoader.isLoad("lib.LibSample"));
	}
}
