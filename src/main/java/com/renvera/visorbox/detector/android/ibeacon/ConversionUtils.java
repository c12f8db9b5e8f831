package com.renvera.visorbox.detector.android.ibeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Byte conversions for iBeacon advertisements, all big-endian.
 */
public final class ConversionUtils {

	private ConversionUtils() {
	}

	/**
	 * @param bytes the 16 UUID bytes, most significant first
	 */
	public static UUID bytesToUuid(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return new UUID(buffer.getLong(), buffer.getLong());
	}

	/**
	 * Unsigned big-endian value of the bytes: two bytes give 0 to 65535.
	 */
	public static int byteArrayToInteger(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
