/*
 * Writes a byte array to the path given at construction, creating the file or truncating existing
 * content; parent directories must already exist.
 */
package cn.js.icode.common.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件写入
 */
public class FileWriter {
	private String path = null;

	public FileWriter(String path) {
		this.path = path;
	}

	/**
	 * 写入全部字节，替换原有内容
	 * @param content 内容
	 */
	public void writeBytes(byte[] content) throws IOException {
		Files.write(Paths.get(path), content);
	}
}
