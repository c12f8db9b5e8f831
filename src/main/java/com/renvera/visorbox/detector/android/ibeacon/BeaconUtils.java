package com.renvera.visorbox.detector.android.ibeacon;

import android.bluetooth.le.ScanResult;
import android.util.Pair;

import java.util.Arrays;
import java.util.UUID;

/**
 * Simple helpers methods for parsing iBeacons from scans.
 */
public final class BeaconUtils {

	private BeaconUtils() {
	}

	/**
	 * Check whether or not the data of a scan matches the iBeacon advertisement pattern.
	 *
	 * @param scanRecord the result of the scan
	 * @return a pair of {@code true} if the pattern is recognized as an iBeacon, and the byte where it starts
	 */
	public static Pair<Boolean, Integer> isBeaconPattern(ScanResult scanRecord) {
		// A null scan record skips every check in the loop, so the result is always no match.
		byte[] scanRecordBytes = scanRecord.getScanRecord() != null ? scanRecord.getScanRecord().getBytes() : null;

		int startByte;
		// Tries offsets 2 to 5. Each needs startByte + 24 bytes to hold UUID, major and minor;
		// offset 5, for example, needs 29 bytes.
		for (startByte = 2; startByte <= 5; startByte++) {
			if (scanRecordBytes != null && scanRecordBytes.length >= startByte + 24
					&& ((int) scanRecordBytes[startByte + 2] & 0xff) == 0x02 && ((int) scanRecordBytes[startByte + 3] & 0xff) == 0x15) {
				return new Pair<>(true, startByte);
			}
		}

		// On no match the loop has run out, so startByte is 6 here and is not a usable offset.
		return new Pair<>(false, startByte);
	}

	/**
	 * Create an iBeacon from scan data.
	 *
	 * @param scanData  the data of the scan
	 * @param startByte the byte where the iBeacon data starts
	 * @return an iBeacon
	 */
	public static IBeacon createBeaconFromScanRecord(byte[] scanData, int startByte) {
		byte[] uuidBytes = new byte[16];
		// Layout from startByte: UUID at +4..+19, major at +20..+21, minor at +22..+23. Pass only
		// an offset accepted by isBeaconPattern, or the copy runs past the array and throws.
		System.arraycopy(scanData, startByte + 4, uuidBytes, 0, 16);
		UUID uuid = ConversionUtils.bytesToUuid(uuidBytes);
		int major = ConversionUtils.byteArrayToInteger(Arrays.copyOfRange(scanData, startByte + 20, startByte + 22));
		int minor = ConversionUtils.byteArrayToInteger(Arrays.copyOfRange(scanData, startByte + 22, startByte + 24));

		return new IBeacon(uuid, major, minor);
	}

}
