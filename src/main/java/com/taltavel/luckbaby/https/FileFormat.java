/*
 * Converts an .fhr file into its JSON file, and prepares empty target files in the temp folder.
 */
package com.taltavel.luckbaby.https;

import java.io.File;
import java.io.IOException;

public class FileFormat {

	public final static String PATH_TMP = HttpUtils.FORMAT_FILE_PATH;

	/**
	 * Writes only when reading succeeded, so -1 and -2 mean read errors if reading failed and
	 * write errors otherwise.
	 */
	public static int fhrFileFormatConversion(File fTar, File fSrc) {
		FhrDataJson fdj = new FhrDataJson();

		int res = fdj.readFhrData(fSrc);
		if (res == 0) {
			res = fdj.writeJosnData(fTar);
		}
		return res;
	}

	private static String bytesToString(byte[] buf, int len) {
		StringBuilder sbd = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sbd.append(String.valueOf(buf[i] & 0xFF) + ",");
		}
		return sbd.toString();
	}

	private static String intsToString(int[] buf, int len) {
		StringBuilder sbd = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sbd.append(String.valueOf(buf[i]) + ",");
		}
		return sbd.toString();
	}

	/**
	 * Deletes the files already in the temp folder first, so earlier targets are gone; the name
	 * abc gives temp/abc_fhr.json.
	 */
	public static File fhrFileCreat(String fName) {
		File path = new File(PATH_TMP);
		if(!path.exists()){
			path.mkdirs();
		}

		File cfs[];
		if (path.list().length > 0) {
			cfs = path.listFiles();
			for (int i = 0; i < cfs.length; i++) {
				cfs[i].delete();
			}
		}
		File fhrFile = new File(PATH_TMP, fName + "_fhr.json");

		if (!fhrFile.exists()) {
			try {
				fhrFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fhrFile;
	}

}
