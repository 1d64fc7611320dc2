package com.solderel.nddaily.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.solderel.nddaily.R;

/** The update check compares packages by this checksum (standard CRC-32, hex without leading zeros). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CRC32Test {

	@Test
	public void digestOfBytesAndFileIsStandardCrc32() throws Exception {
		assertEquals("NDDaily", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		byte[] data = "123456789".getBytes("US-ASCII");
		assertEquals("cbf43926", CRC32.digest(data));
		File f = File.createTempFile("crc", ".bin");
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		assertEquals("cbf43926", CRC32.digest(f));
	}
}
