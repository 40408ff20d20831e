package cn.zenmerel.ch34xuartdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cn.zenmerel.ch34xuartdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The app's start here: a phone with USB host, the file given by -Dfirmware copied into iap, the
 * adapter with its board plugged in with permission; then Open and Boot, as a user would tap them.
 * A run, not a test: it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBoard.Cable.class)
public class FirmwareDownloadExample
{
	@Test
	public void run() throws Exception
	{
		File firmware = new File(System.getProperty("firmware"));
		File folder = new File(Environment.getExternalStorageDirectory(), "iap");
		folder.mkdirs();
		Files.copy(firmware.toPath(), new File(folder, firmware.getName()).toPath());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		StandInBoard board = StandInBoard.plugIn(RuntimeEnvironment.getApplication(), true);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.open_device).performClick();
		activity.findViewById(R.id.btn_boot).performClick();
		TextView log = activity.findViewById(R.id.txt_rec);
		long deadline = System.currentTimeMillis() + 30000;
		while (!log.getText().toString().matches("(?s).*程序下载(完毕|失败).*")
				&& System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		activity.findViewById(R.id.open_device).performClick();

		System.out.println(log.getText());
		System.out.println("最近的提示: " + ShadowToast.getTextOfLatestToast());
		System.out.println("板上收到的镜像与文件一致: "
				+ Arrays.equals(board.image(), Files.readAllBytes(firmware.toPath())));
	}
}
