/*
 * Writes a minimal ini to a temporary folder and checks that NxtConfig.init reads its keys, that
 * getUrl adds the missing trailing slash, and that cloudId is the product name joined to this
 * machine's MAC from FileLoad.
 */
package com.zalrevex.cloud.base.load;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class NxtConfigTest {

	@Test
	public void initReadsIniAndSetsCloudId() throws Exception {
		File dir = Files.createTempDirectory("ini").toFile();
		Files.write(new File(dir, "zalrevex.ini").toPath(), "merchantCode=M9\norderUrl=http://127.0.0.1:1/cloud\n".getBytes());
		NxtConfig.getInstance().init(dir.getPath(), "SMS");
		assertEquals("M9", NxtConfig.getInstance().getIni("merchantCode"));
		assertEquals("http://127.0.0.1:1/cloud/", NxtConfig.getInstance().getUrl("orderUrl"));
		assertEquals("SMS-" + FileLoad.getInstance().getMacAddress(), NxtConfig.getInstance().getIni("cloudId"));
	}
}
