package cn.js.icode.common.file;

import java.io.IOException;

/**
 * 文件存储策略：上传的文件保存在哪里。
 */
public interface IFileManager {

	/**
	 * 保存本地文件
	 * @param localFile 本地文件路径
	 * @param destSliceFile 保存的相对路径
	 * @return 保存后的文件路径
	 */
	public String put(String localFile, String destSliceFile) throws IOException;

	/**
	 * 判断相对路径的文件是否已存在
	 * @param sliceFile 相对路径
	 */
	public boolean exist(String sliceFile) throws IOException;
}
