package cn.zenmerel.ch34xuartdriver.utils;

import java.io.File;
import java.util.ArrayList;

public class FileUtil {
	/**
	 * The files directly in dir whose names end with one of the suffixes; an empty list when there
	 * are none.
	 */
	public static ArrayList<File> getFileList(String dir, String[] suffixes) {
		ArrayList<File> list = new ArrayList<File>();
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return list;
		}
		for (File file : files) {
			for (String suffix : suffixes) {
				if (file.isFile() && file.getName().endsWith(suffix)) {
					list.add(file);
					break;
				}
			}
		}
		return list;
	}
}
