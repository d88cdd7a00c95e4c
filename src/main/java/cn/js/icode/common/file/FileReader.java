/*
 * Reads the whole file at the path given at construction into memory in one call; a missing file
 * makes readBytes throw.
 */
package cn.js.icode.common.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读取
 */
public class FileReader {
	private String path = null;

	public FileReader(String path) {
		this.path = path;
	}

	/**
	 * 读取文件的全部字节
	 */
	public byte[] readBytes() throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
