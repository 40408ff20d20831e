/*
 * Byte constants for a serial frame protocol: single-byte frame markers and command codes, plus
 * fixed multi-byte command sequences.
 */
package cn.zenmerel.ch34xuartdriver.utils;

public class CMD {
	/**
	 * Values above 0x7f exceed Java's signed byte range, so each literal needs the cast; 0xfa is
	 * stored as -6.
	 */
	public static final byte Begin = (byte) 0xfa;// 帧起始指令
	public static final byte End = (byte) 0xfe;// 帧结束指令
	public static final byte Cmd = (byte) 0xb0;// 通信承载指令
	public static final byte Error = (byte) 0xa3;// 错误命令
	public static final byte Failure = (byte) 0xa6;// 失败命令
	public static final byte Length = (byte) 0xA4;// 长度命令
	public static final byte BootLoader = (byte) 0xa0;// 引导
	public static final byte Data = (byte) 0xb1;// 数据
	/**
	 * These three codes, like Error, Failure and Length, sit in the 0xa0 range, while Cmd and Data
	 * sit at 0xb0 and 0xb1.
	 */
	public static final byte DownLoad = (byte) 0xa1;
	public static final byte App = (byte) 0xa5;
	public static final byte Confirm = (byte) 0xa2;

	//寻址广播命令
	public static final byte[] BootLoader_CMD= {(byte) 0x7E, (byte) 0x7E,  (byte)0x5A, (byte)0x00,(byte)0xB4,(byte)0x42};
	//确认命令
	public static final byte[] Confirm_CMD= {(byte) 0x2b, (byte) 0x4f,  (byte)0x4b, (byte)0xcf,(byte)0x75};
	//错误命令
	public static final byte[] Error_CMD= {(byte) 0x2d, (byte) 0x45,  (byte)0x52, (byte)0x52,(byte)0x00,(byte)0xa4};
	//启动APP命令
	public static final byte[] App_CMD= {(byte) 0x7E, (byte) 0x7E,  (byte)0x5A, (byte)0x02,(byte)0x75,(byte)0xC3};

	
	
}
