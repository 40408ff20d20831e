package cn.zenmerel.ch34xuartdriver.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRC16UtilTest
{
	/** Each command ends in the CRC of the bytes before it, high byte first. */
	@Test
	public void commandsCarryTheirCrc()
	{
		for (byte[] command : new byte[][]{CMD.BootLoader_CMD, CMD.App_CMD, CMD.Confirm_CMD, CMD.Error_CMD,
				{'*', 'A', 'S', 'K', (byte) 0xEF, '$'}})
		{
			int length = command.length - 2;
			int carried = (command[length] & 0xFF) << 8 | (command[length + 1] & 0xFF);
			assertEquals(carried, CRC16Util.calcCrc16(command, length));
		}
	}
}
