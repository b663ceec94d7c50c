/*
 * Preference keys for the DFU settings, plus defaults of 0x1000 (4096) for the MBR size and 12 for
 * the number of packets.
 */
package com.lantetix.dfu.settings;

public interface DfuSettingsConstants
{
	public static final String SETTINGS_MBR_SIZE = "settings_mbr_size";
	public static final String SETTINGS_PACKET_RECEIPT_NOTIFICATION_ENABLED = "settings_packet_receipt_notification_enabled";
	public static final String SETTINGS_NUMBER_OF_PACKETS = "settings_number_of_packets";
	public static final String SETTINGS_ASSUME_DFU_MODE = "settings_assume_dfu_mode";

	public static final int SETTINGS_DEFAULT_MBR_SIZE = 0x1000;
	public static final int SETTINGS_NUMBER_OF_PACKETS_DEFAULT = 12;
}
