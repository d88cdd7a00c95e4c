/*
 * Static helpers for date formatting, lenient integer parsing, file extensions, reading streams
 * and splitting on a literal separator.
 */
package cn.js.icode.common.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 常用逻辑处理工具
 */
public final class LogicUtility {

	/**
	 * 返回指定日期的年月，格式为 yyyyMM
	 * @param dt 日期
	 */
	public static String getYearMonth(Date dt) {
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared; for
		// example 15 March 2026 gives 202603.
		return new SimpleDateFormat("yyyyMM").format(dt);
	}

	/**
	 * 将字符串转换为整数，无法转换时返回默认值
	 * @param s 字符串
	 * @param defaultValue 默认值
	 */
	public static int parseInt(String s, int defaultValue) {
		try {
			// Null input and non-numeric text both land in the catch and yield the default;
			// surrounding spaces are trimmed first, so " 42 " gives 42.
			return Integer.parseInt(s.trim());
		}
		catch(Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * 返回文件的扩展名（不含"."），没有扩展名时返回""
	 * @param fileName 文件名
	 */
	public static String getFileExtension(String fileName) {
		if(fileName == null)
			return "";
		
		// Only the last dot counts, so a.tar.gz gives gz, and a name ending in a dot gives an
		// empty string.
		int nIndex = fileName.lastIndexOf(".");
		if(nIndex < 0)
			return "";
		
		return fileName.substring(nIndex + 1);
	}

	/**
	 * 读取输入流的全部字节
	 * @param is 输入流
	 */
	public static byte[] readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Copies 8 KB chunks until read reports end of stream; the stream is left open for the
		// caller.
		while((n = is.read(buffer)) > 0)
			bos.write(buffer, 0, n);
		
		return bos.toByteArray();
	}

	/**
	 * 按字面分隔符拆分字符串，字符串为null时返回null
	 * @param s 字符串
	 * @param separator 分隔符
	 */
	public static String[] splitString(String s, String separator) {
		if(s == null)
			return null;
		
		List<String> lst = new ArrayList<String>();
		int nStart = 0;
		int nIndex;
		// Empty pieces are kept, so splitting a,,b on a comma gives a, an empty string and b, and
		// an empty input gives one empty piece.
		while((nIndex = s.indexOf(separator, nStart)) >= 0) {
			lst.add(s.substring(nStart, nIndex));
			nStart = nIndex + separator.length();
		}
		lst.add(s.substring(nStart));
		
		return lst.toArray(new String[lst.size()]);
	}
}
