package com.norlevex.band;

import com.norlevex.ncu.FirmwareImageUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the native firmware tool (libfwutil), on the stand-in's own firmware.bin
 * container: the 7 version bytes, the BLE image's length (4 bytes, little-endian), the BLE image,
 * then the MCU image. Answers null for an image that is not such a container.
 */
@Implements(FirmwareImageUtil.class)
public class ShadowFirmwareImageUtil {

	public static final int VERSION_LENGTH = 7;

	@Implementation
	protected byte[] getFirmwareImageVersion(byte[] image) {
		return bleLength(image) < 0 ? null : Arrays.copyOf(image, VERSION_LENGTH);
	}

	@Implementation
	protected Object[] splitImage(byte[] image) {
		int bleLength = bleLength(image);
		if (bleLength < 0) {
			return null;
		}
		int bleStart = VERSION_LENGTH + 4;
		return new Object[] {
			Arrays.copyOfRange(image, bleStart, bleStart + bleLength),
			Arrays.copyOfRange(image, bleStart + bleLength, image.length)
		};
	}

	protected static int bleLength(byte[] image) {
		if (image == null || image.length < VERSION_LENGTH + 4) {
			return -1;
		}
		int length = ByteBuffer.wrap(image, VERSION_LENGTH, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		return length >= 0 && length <= image.length - VERSION_LENGTH - 4 ? length : -1;
	}
}
