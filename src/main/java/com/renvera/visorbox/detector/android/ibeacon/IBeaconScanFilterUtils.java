package com.renvera.visorbox.detector.android.ibeacon;

import android.bluetooth.le.ScanFilter;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Scan filters for iBeacon advertisements.
 */
public final class IBeaconScanFilterUtils {

	/** Apple's company id, under which iBeacons send their manufacturer data. */
	private static final int MANUFACTURER_ID_APPLE = 0x004C;

	private IBeaconScanFilterUtils() {
	}

	/**
	 * Matches Apple manufacturer data 0x02 0x15, the 16 UUID bytes, major and minor; the mask
	 * covers the prefix and the UUID, so any major and minor pass.
	 */
	public static ScanFilter getScanFilter(UUID uuid) {
		byte[] data = new byte[23];
		byte[] mask = new byte[23];
		data[0] = 0x02;
		data[1] = 0x15;
		System.arraycopy(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array(), 0, data, 2, 16);
		for (int i = 0; i < 18; i++) {
			mask[i] = (byte) 0xFF;
		}
		return new ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID_APPLE, data, mask).build();
	}
}
