/*
 * Robolectric tests that drive MainActivity through its views, with StandInBoard plugged into the
 * UsbManager and the Cable shadow routing USB transfers to it. Each test builds the activity with
 * start, or with open to also tap Open. The app's replies arrive asynchronously, so waitForLog
 * sleeps and drains the main looper until the expected text appears. The @After step closes the
 * port, since MyApp.driver is static.
 */
package cn.zenmerel.ch34xuartdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import cn.zenmerel.ch34xuartdemo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBoard.Cable.class)
public class MainActivityTest
{
	/**
	 * The exact log lines that end a download; waitForLog matches them as substrings.
	 */
	private static final String DONE = "程序下载完毕,并跳转至APP";
	private static final String FAILED = "程序下载失败，请重新下载";

	private final File folder = new File(Environment.getExternalStorageDirectory(), "iap");
	private MainActivity activity;
	private StandInBoard board;

	/** A user's firmware file, copied into the iap folder. */
	private byte[] firmware(int size) throws Exception
	{
		byte[] data = new byte[size];
		// Seeding with the size makes the bytes repeatable for each size.
		new Random(size).nextBytes(data);
		folder.mkdirs();
		// The fixed name means a second call replaces the file in place, so the next Boot sends
		// the new content without a new spinner selection.
		Files.write(new File(folder, "fw.bin").toPath(), data);
		return data;
	}

	private void start(boolean usbHost)
	{
		// This must be set before the activity is built, because its startup already decides
		// whether to show the no-USB-host dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Plugs in the adapter with permission, starts the app and taps Open. */
	private void open() throws Exception
	{
		// The adapter must be registered before the activity starts.
		board = StandInBoard.plugIn(RuntimeEnvironment.getApplication(), true);
		start(true);
		click(R.id.open_device);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main looper, such as toasts and label changes, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String selected(int id)
	{
		return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
	}

	/** Waits for a line in the log, or for a toast. */
	private void waitForLog(String line) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 10000;
		// A toast that equals the line exactly also ends the wait, for messages shown only as
		// toasts.
		while (!text(R.id.txt_rec).contains(line) && !line.equals(ShadowToast.getTextOfLatestToast()))
		{
			// Fails after 10 s and shows the whole log.
			assertTrue("no \"" + line + "\" in:\n" + text(R.id.txt_rec), System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void closePort()
	{
		if (activity != null && text(R.id.open_device).equals("Close"))
		{
			click(R.id.open_device);
		}
	}

	@Test
	public void startShowsTheSettingsAndTheFiles() throws Exception
	{
		firmware(100);
		start(false);
		assertTrue(text(R.id.txt_rec).contains("感谢使用本公司产品！"));
		assertEquals("SampleUpData:20200221.202609", text(R.id.btn_refresh));
		assertEquals("115200", selected(R.id.baudRateValue));
		assertEquals("1", selected(R.id.stopBitValue));
		assertEquals("8", selected(R.id.dataBitValue));
		assertEquals("None", selected(R.id.parityValue));
		assertEquals("fw.bin", selected(R.id.sp_file));
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("不支持USB HOST"));
	}

	@Test
	public void startWithoutFilesMakesTheFolderAndOneEmptyEntry()
	{
		start(true);
		assertTrue(folder.isDirectory());
		Spinner files = activity.findViewById(R.id.sp_file);
		// With no firmware files, the spinner still holds one empty-string entry.
		assertEquals(1, files.getCount());
		assertEquals("", files.getSelectedItem());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void spinnersSetTheLineSettings()
	{
		start(true);
		((Spinner) activity.findViewById(R.id.baudRateValue)).setSelection(5);
		((Spinner) activity.findViewById(R.id.stopBitValue)).setSelection(1);
		((Spinner) activity.findViewById(R.id.dataBitValue)).setSelection(0);
		((Spinner) activity.findViewById(R.id.parityValue)).setSelection(2);
		// Selection listeners fire only once the looper runs. Baud index 5 gives 9600, stop-bit
		// index 1 gives 2, data-bit index 0 gives 5, and parity index 2 gives 2.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9600, activity.baudRate);
		assertEquals(2, activity.stopBit);
		assertEquals(5, activity.dataBit);
		assertEquals(2, activity.parity);
	}

	@Test
	public void clearEmptiesTheLog()
	{
		start(true);
		click(R.id.btn_clear);
		assertEquals("", text(R.id.txt_rec));
	}

	@Test
	public void openThenClose() throws Exception
	{
		open();
		assertEquals("打开设备成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("Close", text(R.id.open_device));
		assertTrue(MyApp.driver.isConnected());
		click(R.id.open_device);
		assertEquals("Open", text(R.id.open_device));
		assertFalse(MyApp.driver.isConnected());
	}

	@Test
	public void openWithoutAdapterFails()
	{
		start(true);
		click(R.id.open_device);
		assertEquals("打开设备失败!", ShadowToast.getTextOfLatestToast());
		assertEquals("Open", text(R.id.open_device));
	}

	@Test
	public void adapterWithoutPermission()
	{
		// Without permission, startup asks for it and toasts a failure, and Open then shows a
		// dialog instead of opening.
		StandInBoard.plugIn(RuntimeEnvironment.getApplication(), false);
		start(true);
		assertEquals("获取权限失败!", ShadowToast.getTextOfLatestToast());
		click(R.id.open_device);
		assertEquals("未授权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Open", text(R.id.open_device));
	}

	@Test
	public void bootEntersTheBootloader() throws Exception
	{
		// No .bin file, so the board's download request finds no path; the port still reads after it.
		open();
		// Spoiling the very first frame, BootLoader_CMD, makes the board answer Error_CMD, so only
		// the first Boot fails.
		board.noise(0, 1);
		click(R.id.btn_boot);
		waitForLog("进入BootLoader失败，请重新进入");
		click(R.id.btn_boot);
		waitForLog("进入Bootloader成功");
		// Clearing first ensures that the third success message is new, not left over from the
		// second Boot.
		click(R.id.btn_clear);
		click(R.id.btn_boot);
		waitForLog("进入Bootloader成功");
	}

	@Test
	public void downloadsTheFile() throws Exception
	{
		// 2600 bytes make three packets, 1024 + 1024 + 552, hence 1K, 2K and 3K in the log.
		byte[] file = firmware(2600);
		open();
		click(R.id.btn_boot);
		waitForLog(DONE);
		String log = text(R.id.txt_rec);
		assertTrue(log, log.contains("接收到下载指令，文件共2600字节\n已下载1K\n已下载2K\n已下载3K\n数据发送完毕"));
		assertArrayEquals(file, board.image());

		// A whole number of KB, and a second round after the first.
		file = firmware(2048);
		click(R.id.btn_clear);
		click(R.id.btn_boot);
		waitForLog(DONE);
		log = text(R.id.txt_rec);
		assertTrue(log, log.startsWith("进入Bootloader成功\n接收到下载指令，文件共2048字节\n已下载1K\n已下载2K\n数据发送完毕"));
		assertFalse(log, log.contains(FAILED));
		assertArrayEquals(file, board.image());
	}

	@Test
	public void downloadErrors() throws Exception
	{
		byte[] file = firmware(2600);
		open();
		// Boot passes, the first data frame is spoiled once and sent again.
		board.noise(1, 1);
		click(R.id.btn_boot);
		waitForLog(DONE);
		assertTrue(text(R.id.txt_rec).contains("数据传输错误，重新发送中"));
		assertArrayEquals(file, board.image());

		// The frame and all 5 retries are spoiled.
		click(R.id.btn_clear);
		board.noise(1, 6);
		click(R.id.btn_boot);
		waitForLog(FAILED);
		assertFalse(text(R.id.txt_rec).contains(DONE));

		// An error after the last frame: App_CMD is spoiled.
		click(R.id.btn_clear);
		// Frames one to four are boot plus three data packets, so the fifth frame, App_CMD, is the
		// spoiled one.
		board.noise(4, 1);
		click(R.id.btn_boot);
		waitForLog(FAILED);
		assertFalse(text(R.id.txt_rec).contains(DONE));

		// The cable is pulled after the spoiled frame, so its resend fails.
		board.noise(1, 1);
		// pull(2) lets BootLoader_CMD and the spoiled data frame arrive, then later writes return
		// -1.
		board.pull(2);
		click(R.id.btn_boot);
		waitForLog("写失败!");
	}
}
