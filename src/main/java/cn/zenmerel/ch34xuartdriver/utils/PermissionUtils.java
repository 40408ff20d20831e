/*
 * Asks once for both storage permissions, under request code 1, whenever write access is not yet
 * granted.
 */
package cn.zenmerel.ch34xuartdriver.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtils {
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static final String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	//读写外部存储的权限未授予时申请
	public static void verifyStoragePermissions(Activity activity) {
		// Only write access is checked, but the prompt covers read as well.
		if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}
}
