package cn.zenmerel.ch34xuartdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import cn.zenmerel.ch34xuartdriver.utils.CMD;
import cn.zenmerel.ch34xuartdriver.utils.CRC16Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the CH34x USB-serial adapter with a board's bootloader behind it, a device that
 * can't be had here. plugIn adds the adapter to Robolectric's UsbManager; Cable, a shadow of
 * UsbDeviceConnection named in a run's @Config, hands each frame that the app writes to the board
 * and the board's replies back, one frame a read. Every reply is computed from the frame it answers.
 */
public class StandInBoard
{
	private static StandInBoard board;

	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private int expected, count = -1, passing, spoiling, connected = -1;

	/** Plugs the adapter in, with or without the user's USB permission, and powers the board up. */
	public static StandInBoard plugIn(Context context, boolean permission)
	{
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[]{
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[]{usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523,
				UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, null, null, "1.0",
				new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(device, permission);
		board = new StandInBoard();
		return board;
	}

	/** Line noise: lets the next skip frames through, then spoils count frames (a byte flipped). */
	public synchronized void noise(int skip, int count)
	{
		passing = skip;
		spoiling = count;
	}

	/** Pulls the cable out once frames more frames have reached the board: later writes fail. */
	public synchronized void pull(int frames)
	{
		connected = frames;
	}

	/** The firmware image that the board has received since the last BootLoader_CMD. */
	public synchronized byte[] image()
	{
		return image.toByteArray();
	}

	private synchronized boolean receive(byte[] frame)
	{
		if (connected == 0)
		{
			return false;
		}
		connected--;
		if (passing > 0)
		{
			passing--;
		} else if (spoiling > 0)
		{
			spoiling--;
			frame[frame.length / 2] ^= 0xFF;
		}
		int length = frame.length;
		boolean valid = length > 5 && frame[0] == 0x7E && frame[1] == 0x7E && frame[2] == 0x5A
				&& CRC16Util.calcCrc16(frame, length - 2) == word(frame, length - 2);
		if (valid && frame[3] == 0x00)
		{
			expected = 0;
			count = -1;
			image.reset();
			replies.add(CMD.Confirm_CMD);
			replies.add(withCrc('*', 'A', 'S', 'K'));
			return true;
		}
		if (valid && frame[3] == 0x02)
		{
			replies.add(CMD.Confirm_CMD);
			return true;
		}
		if (valid && frame[3] == 0x01 && length == 1034 && word(frame, 4) == expected)
		{
			// Full frames carry the packet count in bytes 6-7, the last one its remainder's length.
			int field = word(frame, 6);
			if (expected == 0)
			{
				count = field;
			}
			if (expected < count)
			{
				image.write(frame, 8, expected == count - 1 && field != count ? field : 1024);
				expected++;
				replies.add(CMD.Confirm_CMD);
				return true;
			}
		}
		replies.add(CMD.Error_CMD);
		return true;
	}

	private static int word(byte[] data, int at)
	{
		return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
	}

	private static byte[] withCrc(char... text)
	{
		byte[] frame = new byte[text.length + 2];
		for (int i = 0; i < text.length; i++)
		{
			frame[i] = (byte) text[i];
		}
		int crc = CRC16Util.calcCrc16(frame, text.length);
		frame[text.length] = (byte) (crc >> 8);
		frame[text.length + 1] = (byte) crc;
		return frame;
	}

	/** The cable: OUT transfers reach the board, IN transfers return its next reply, if one comes in time. */
	@Implements(UsbDeviceConnection.class)
	public static class Cable extends ShadowUsbDeviceConnection
	{
		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
		{
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			{
				return board.receive(Arrays.copyOfRange(buffer, offset, offset + length)) ? length : -1;
			}
			try
			{
				byte[] reply = board.replies.poll(timeout, TimeUnit.MILLISECONDS);
				if (reply == null)
				{
					return 0;
				}
				System.arraycopy(reply, 0, buffer, offset, reply.length);
				return reply.length;
			} catch (InterruptedException e)
			{
				return 0;
			}
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
		{
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}
	}
}
