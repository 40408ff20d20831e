package cn.zenmerel.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the USB-serial chip vendor's driver class, which no registry serves: a small working
 * replacement written from MainActivity's calls, over Android's own USB host API. It keeps only the
 * members that the app calls.
 */
public class CH34xUARTDriver
{
	/** The chip vendor's USB vendor id. */
	private static final int VENDOR_ID = 0x1A86;
	/** A short read timeout, so that the read thread waits instead of spinning. */
	private static final int READ_TIMEOUT = 100;
	private static final int WRITE_TIMEOUT = 1000;

	private final UsbManager manager;
	private final Context context;
	private final String action;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint inEndpoint, outEndpoint;

	public CH34xUARTDriver(UsbManager manager, Context context, String action)
	{
		this.manager = manager;
		this.context = context;
		this.action = action;
	}

	public boolean UsbFeatureSupported()
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	/** -1: no adapter or it can't be opened; -2: permission asked for; 0: opened. */
	public int ResumeUsbList()
	{
		device = findDevice();
		if (device == null)
		{
			return -1;
		}
		if (!manager.hasPermission(device))
		{
			requestPermission();
			return -2;
		}
		connection = manager.openDevice(device);
		return connection == null ? -1 : 0;
	}

	/** -2 when an attached adapter has no permission yet (it is asked for), else 0. */
	public int ResumeUsbPermission()
	{
		device = findDevice();
		if (device != null && !manager.hasPermission(device))
		{
			requestPermission();
			return -2;
		}
		return 0;
	}

	public boolean isConnected()
	{
		return connection != null;
	}

	/** Claims the adapter's interface and finds its bulk endpoints. */
	public boolean UartInit()
	{
		if (connection == null || device.getInterfaceCount() == 0)
		{
			return false;
		}
		usbInterface = device.getInterface(0);
		if (!connection.claimInterface(usbInterface, true))
		{
			return false;
		}
		inEndpoint = outEndpoint = null;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
			{
				continue;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
			{
				inEndpoint = endpoint;
			} else
			{
				outEndpoint = endpoint;
			}
		}
		return inEndpoint != null && outEndpoint != null;
	}

	/**
	 * Sends the line settings as a USB CDC SET_LINE_CODING request: rate (4 bytes, low first), stop
	 * bits (0: 1, 2: 2), parity (0 None, 1 Odd, 2 Even, 3 Mark, 4 Space), data bits.
	 */
	public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl)
	{
		if (connection == null || baudRate <= 0 || dataBit < 5 || dataBit > 8 || stopBit < 1
				|| stopBit > 2 || parity < 0 || parity > 4 || flowControl < 0 || flowControl > 1)
		{
			return false;
		}
		byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
				(byte) (baudRate >> 24), (byte) (stopBit == 1 ? 0 : 2), parity, dataBit};
		return connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, 0x20, 0,
				usbInterface.getId(), coding, coding.length, WRITE_TIMEOUT) == coding.length;
	}

	/** The count of bytes read into buf, 0 when nothing came. */
	public int ReadData(byte[] buf, int len)
	{
		if (connection == null || inEndpoint == null)
		{
			return 0;
		}
		return Math.max(connection.bulkTransfer(inEndpoint, buf, len, READ_TIMEOUT), 0);
	}

	/** The count of bytes written, negative on failure or when nothing is open. */
	public int WriteData(byte[] buf, int len)
	{
		if (connection == null || outEndpoint == null)
		{
			return -1;
		}
		return connection.bulkTransfer(outEndpoint, buf, len, WRITE_TIMEOUT);
	}

	public void CloseDevice()
	{
		if (connection != null)
		{
			if (usbInterface != null)
			{
				connection.releaseInterface(usbInterface);
			}
			connection.close();
		}
		connection = null;
		usbInterface = null;
		inEndpoint = outEndpoint = null;
	}

	private UsbDevice findDevice()
	{
		for (UsbDevice usbDevice : manager.getDeviceList().values())
		{
			if (usbDevice.getVendorId() == VENDOR_ID)
			{
				return usbDevice;
			}
		}
		return null;
	}

	private void requestPermission()
	{
		manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
				new Intent(action), PendingIntent.FLAG_IMMUTABLE));
	}
}
