/*
 * Classifies a notification from the box by its last byte. 0x01 means ready, 0x17 or 0x0D mean
 * sending is in progress, and 0x03 means terminated. Any other byte, or an empty array, gives
 * NONE.
 */
package com.renvera.visorbox.detector.android.visorbox.bt;

public enum VisorBoxResponse {
    NONE,
    READY,
    SENDING_IN_PROGRESS,
    TERMINATED;

    /**
     * Earlier bytes are ignored, so {0x03, 0x01} is classified as READY.
     */
    public static VisorBoxResponse fromBytes(final byte[] value) {
        if (value.length > 0) {
            if (value[value.length - 1] == 0x01) {
                return READY;
            } else if (value[value.length - 1] == 0x17 || value[value.length - 1] == 0x0D) {
                return SENDING_IN_PROGRESS;
            } else if (value[value.length - 1] == 0x03) {
                return TERMINATED;
            }
        }
        return NONE;
    }
}
