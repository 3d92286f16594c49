/*
 * Writes a new NclInfo with a version into a 1384-byte buffer (first argument 1) and reads it back
 * into another (argument 0). Both the version and the default mode survive.
 */
package com.norlevex.ncl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NclInfoTest {

	@Test
	public void aNewInfoIsWrittenAndReadBack() {
		NclInfo info = new NclInfo();
		info.setVersion("1.2");
		byte[] bytes = new byte[1384];
		assertEquals(1384, info.serialize(1, bytes, 0));

		NclInfo read = new NclInfo();
		read.serialize(0, bytes, 0);
		assertEquals("1.2", read.getVersion());
		assertEquals(NclMode.NCL_MODE_DEFAULT, read.mode);
	}
}
