/*
 * Converts tag icons between Bitmap and Base64 text so they fit in a string column, and reports
 * whether external storage is mounted.
 */
package com.mitano.btfinder.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/**
	 * 存储卡是否可用
	 */
	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 图片转成 Base64 字符串, 方便存储在数据库中
	 */
	public static String convertIconToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument, so the 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Base64 字符串转回图片, 无法解析时返回 null
	 */
	public static Bitmap convertStringToIcon(String st) {
		try {
			byte[] bytes = Base64.decode(st, Base64.DEFAULT);
			// decodeByteArray returns null when the bytes are not an image, so invalid Base64 and
			// non-image data both end as null.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
