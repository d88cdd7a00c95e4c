/*
 * Stores files under the directory configured as file.attachment.directory, resolving each
 * relative path against it on every call, so the setting is read from Config each time.
 */
package cn.js.icode.common.file;

import cn.js.icode.common.config.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 默认的文件存储策略：保存在 file.attachment.directory 目录下。
 */
public class LocalFileManager implements IFileManager {

	public String put(String localFile, String destSliceFile) throws IOException {
		File dest = getFile(destSliceFile);
		// Missing parent directories are created, and the copy overwrites any file already at the
		// destination.
		dest.getParentFile().mkdirs();
		Files.copy(new File(localFile).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		
		// Returns the relative path as given, not the absolute location.
		return destSliceFile;
	}

	public boolean exist(String sliceFile) throws IOException {
		return getFile(sliceFile).exists();
	}

	private File getFile(String sliceFile) throws IOException {
		String root = Config.getProperty("file.attachment.directory");
		// A missing or blank root fails with an IOException instead of resolving against the
		// working directory.
		if(root == null || root.trim().length() == 0)
			throw new IOException("在 application.properties 文件中没有配置 附件文件根目录（KEY: file.attachment.directory）！");
		
		return new File(root, sliceFile);
	}
}
