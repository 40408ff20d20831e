package cn.zenmerel.ch34xuartdriver.utils;

/**
 * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF. The frames carry it high byte
 * first.
 */
public class CRC16Util {
	public static int calcCrc16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return crc;
	}
}
