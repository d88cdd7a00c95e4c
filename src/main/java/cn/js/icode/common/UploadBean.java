/*
 * Handles one file upload from a JSP page: WebBean.process binds request parameters into the
 * public fields, then execute takes the uploaded name and temporary File, chooses a destination
 * path under a folder, and hands the file to the IFileManager named by fileManager. On success
 * Filedata is replaced by the value that put returns, on an IOException by an empty string, and
 * passPageData then exposes it as a request attribute.
 */
package cn.js.icode.common;

import cn.js.icode.common.exception.ICodeException;
import cn.js.icode.common.file.IFileManager;
import cn.js.icode.common.servlet.UploadServlet;
import cn.js.icode.common.utility.LogicUtility;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import javax.servlet.jsp.PageContext;

public class UploadBean extends WebBean {
	/**
	 * An empty value becomes the current year-month; any other value is URL-decoded and rejected
	 * when it holds a ".." segment.
	 */
	public String folder = null;				// 上传目录
	public Boolean overwrite = false;			// 是否覆盖同名文件
	public Boolean rename = true;				// 是否重命名上传文件时
	public String fileManager = null;			// 存储策略，参见 cn.js.icode.common.file.IFileManager
	
	/**
	 * Any of Filedata, file or upload may carry the upload, which is expected as a two-element
	 * array of original name and temporary File.
	 */
	public Object Filedata = null;					// 上传控件生成文件
	public Object file = null;						// 上传控件生成文件
	public Object upload = null;					// 上传控件生成文件
	
 	public UploadBean(PageContext pageContext) {
		super(pageContext);
	}
	
	@Override
	protected void execute() throws ICodeException {
		// The fields are tried in the order Filedata, file, upload, and the first that holds an
		// array is used; when none does, execute returns without storing anything.
		if(Filedata == null || !(Filedata instanceof Object[])) {
			Filedata = file;
		}
		
		if(Filedata == null || !(Filedata instanceof Object[])) {
			Filedata = upload;
		}
		
		if(Filedata == null || !(Filedata instanceof Object[])) {
			return;
		}
		
		final Object[] objs = (Object[])Filedata;
		if(objs == null || objs.length != 2)
			return;

		// Drops any client-side directory so only the base name is used, e.g. "C:\docs\a.txt"
		// becomes "a.txt".
		String fileName = getFileName((String)objs[0]);
		final File _file = (File)objs[1];
		
		try {
			final IFileManager manager = UploadServlet.getFileManager(fileManager);
			final String destSliceFile = getDestSliceFile(manager, fileName);
			Filedata = manager.put(_file.getAbsolutePath(), destSliceFile);
		} catch (IOException e) {
			e.printStackTrace();
			Filedata = "";
		}
	}

     private String getDestSliceFile(IFileManager manager, String fileName) throws ICodeException, IOException {
    	if(folder == null || folder.length() == 0)
    		folder = LogicUtility.getYearMonth(new Date());
    	else {
    		try {
				folder = URLDecoder.decode(folder,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    	
    	// The check runs after decoding, so an encoded "%2E%2E" segment is rejected too.
    	if(hasParentSegment(folder))
    		throw new ICodeException("上传目录不合法：" + folder);
    	
    	if(rename == null)
    		rename = true;
     	// A renamed file gets a new sequence id plus the original extension, e.g. "report.pdf"
     	// becomes folder/<id>.pdf, and the existence check below is skipped.
     	if(rename) {
     		final String ext = LogicUtility.getFileExtension(fileName);
     		return folder + "/" + CommonMPI.generateSequenceId() + "." + ext;
     	}

     	fileName = getFileName(fileName);
    	String sliceFile = folder + "/" + fileName;
    	if(overwrite == null)
    		overwrite = false;

    	if(overwrite)
    		return sliceFile;

     	int nIndex = 0;
     	// Tries numbered names until a free one is found, e.g. with "a.txt" taken it tries
     	// "a(1).txt", then "a(2).txt".
     	while(manager.exist(sliceFile)) {
     		sliceFile = folder + "/" + getNextFilePath(fileName, ++nIndex);
     	}

    	return sliceFile;
	}

	private String getFileName(final String p) {
		if(p == null || p.trim().length() == 0)
			return "";
		
		int n = Math.max(p.lastIndexOf("/"), p.lastIndexOf("\\"));
		if(n < 0)
			return p;
		
		return p.substring(n + 1);
	}

	/** 判断路径中是否包含上级目录（..） **/
	private static boolean hasParentSegment(final String path) {
		if(path == null)
			return false;
		
		// Splits on both slash styles and trims each part, so a segment written as " .." is also
		// caught.
		for(String part : path.split("[/\\\\]")) {
			if("..".equals(part.trim()))
				return true;
		}
		
		return false;
	}

	/** 生成带序号的文件名 **/
	private String getNextFilePath(String fileName, int i) {
		if(fileName == null || fileName.trim().length() == 0)
			return String.valueOf(i);
		
		final int nIndex = fileName.lastIndexOf(".");
		// The number goes before the last dot, and a name without a dot gets it at the end, e.g.
		// "README" gives "README(1)".
		if(nIndex < 0)
			return fileName + "(" + i + ")";
		
		final String name = fileName.substring(0, nIndex);
		final String ext = fileName.substring(nIndex);
		
		return name + "(" + i + ")" + ext;
	}
}
