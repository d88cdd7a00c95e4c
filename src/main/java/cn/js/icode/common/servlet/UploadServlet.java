/*
 * Stores an uploaded file through a pluggable IFileManager and replies with JSON. doPost has
 * Transport fill a map from the request, then takes the folder, overwrite, rename and manager
 * fields and a file entry holding an original name and a local File. getDestSliceFile builds the
 * destination path and the manager's put stores the file. The reply carries the path put returns,
 * SERVICE_FIELD_EXPECTED for a missing or malformed file entry, or ERROR_FILE_OPERATE for any
 * IOException.
 */
package cn.js.icode.common.servlet;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.config.Config;
import cn.js.icode.common.data.response.DTOResponse;
import cn.js.icode.common.data.response.ResponseBase;
import cn.js.icode.common.data.util.Transport;
import cn.js.icode.common.file.IFileManager;
import cn.js.icode.common.utility.LogicUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件上传通用处理
 */
@WebServlet(urlPatterns = {"/common/upload"})
public class UploadServlet extends HttpServlet
{
	private static final long serialVersionUID = 8966249419259468129L;
 
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setCharacterEncoding("UTF-8");
		//获取上传的文件
		Map<String,Object> datas=new HashMap<String,Object>();
		Transport.transport(request, datas);
		
		String folder=(String)datas.get("folder");
		// overwrite is on only for the text true in any case, while rename is on unless the text
		// is false, so a request naming neither gets a generated name.
		boolean overwrite="true".equalsIgnoreCase((String)datas.get("overwrite")); //是否覆盖同名文件或相似文件
		boolean rename=!"false".equalsIgnoreCase((String)datas.get("rename")); //是否重命名文件
		String fileManager=(String)datas.get("manager"); //文件管理器名称

		// The entry must be a two-element array with the original name first and the local File
		// second; anything else gets SERVICE_FIELD_EXPECTED.
		Object[] file=(Object[])datas.get("file"); //取出第一个文件内容
		if(file==null||file.length!=2){
			ResponseBase rb=ResponseBase.SERVICE_FIELD_EXPECTED;
			response.getWriter().print(JSONObject.toJSONString(rb));
			response.getWriter().close();
			return;
		}
		String fileName=getFileName((String)file[0]);
		File _file=(File)file[1];
		
		ResponseBase rb=null;
		try  {
			IFileManager manager=getFileManager(fileManager);
			//获取文件的保存命名空间
			String destSliceFile=getDestSliceFile(manager,fileName,folder,rename,overwrite);
			//将文件上传到指定的地方
			String remoteFile=manager.put(_file.getAbsolutePath(),destSliceFile);
			DTOResponse<String> dto=new DTOResponse<String>(100,"文件上传成功");
			dto.setDto(remoteFile);
			rb=dto;
		}catch(IOException e){
			e.printStackTrace();
			rb=ResponseBase.ERROR_FILE_OPERATE;
		}
		response.getWriter().print(JSONObject.toJSONString(rb));
		response.getWriter().close();
		return;
	}
	
	/**
	 * 获取文件上传在远程服务器上保存的路径
	 * @param manager 文件处理器
	 * @param fileName 文件名称
	 * @param folder 文件在远程服务器上保存的文件夹
	 * @param rename 是否重命名文件
	 * @param overwrite 是否覆写同名文件
	 * @return 文件在远程服务器上保存的路径
	 * @throws IOException 
	 */
	private String getDestSliceFile(IFileManager manager,String fileName,String folder,boolean rename,boolean overwrite) throws IOException
	{
		// With no folder, the file goes under a folder named by LogicUtility from the current year
		// and month.
		if(folder==null||folder.length()==0){
			folder=LogicUtility.getYearMonth(new Date());
		}
		else{
			try {
				// The folder is decoded before the .. check, so an encoded %2E%2E segment is
				// examined as ..; if decoding throws, the undecoded text is kept.
				folder=URLDecoder.decode(folder,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(hasParentSegment(folder)){
				throw new IOException("文件夹路径无效！("+folder+")");
			}
		}
		// Renaming takes precedence over overwrite: photo.jpg in docs becomes docs/<new sequence
		// id>.jpg without consulting existing files.
		if(rename){
			String ext=LogicUtility.getFileExtension(fileName);
			return folder+"/"+CommonMPI.generateSequenceId()+"."+ext;
		}
		fileName=getFileName(fileName);
		String sliceFile=folder+"/"+fileName;
		// With overwrite, folder/name is returned without asking the manager whether it already
		// exists.
		if(overwrite){
			return sliceFile;//覆盖写
		}
		int nIndex=0;
		// Otherwise numbered variants are probed until exist is false: docs/a.txt, then
		// docs/a(1).txt, docs/a(2).txt, and so on.
		while(manager.exist(sliceFile)){
			sliceFile=folder+"/"+getNextFilePath(fileName,++nIndex);
		}
		return sliceFile;
	}
	
	/**
	 * 获取文件处理器
	 * @param fileManager
	 * @return
	 * @throws IOException
	 */
	public static IFileManager getFileManager(String fileManager) throws IOException
	{
		// The class name comes from the request's manager field, else the file.attachment.manager
		// setting, else LocalFileManager.
		String clazz=fileManager;
		if(clazz==null||clazz.trim().length()==0){
			clazz=Config.getProperty("file.attachment.manager");
		}
		if(clazz==null||clazz.trim().length()==0){
			clazz="cn.js.icode.common.file.LocalFileManager"; //默认处理器
		}
		IFileManager manager=null;
		try
		{
			// The class is loaded with this servlet's class loader and not initialized at load
			// time; asSubclass rejects a class that does not implement IFileManager, and any
			// failure becomes an IOException naming the class.
			manager=Class.forName(clazz,false,UploadServlet.class.getClassLoader()).asSubclass(IFileManager.class).newInstance();
		}
		catch(Exception ex)
		{
			throw new IOException("文件上传、下载处理器配置有误！("+clazz+")");
		}
		return manager;
	}	
	
	/**
	 * 去除文件夹信息，只返回文件名称
	 * @param p 文件路径
	 * @return 文件路径Path的最后一个/或\之后的字符，返回为空时，为""
	 */
	private String getFileName(String p)
	{
		if(p==null||p.trim().length()==0){
			return "";
		}
		// The later of the last / and the last \ marks the cut, so mixed separators work; a name
		// with neither is returned unchanged.
		int n=Math.max(p.lastIndexOf("/"),p.lastIndexOf("\\"));
		if(n<0){
			return p;
		}
		return p.substring(n+1);
	}
	
	private static boolean hasParentSegment(String path)
	{
		// Splits on both / and \ and trims each segment, so a/../b, a\..\b and a/ .. /b are
		// detected, while a name such as a..b is not.
		for(String seg:path.split("[/\\\\]")){
			if("..".equals(seg.trim())){
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取存在重复文件名的下一个不存在同名文件路径
	 * @param fileName 文件名
	 * @param i 文件后缀序号
	 * @return 不存在同名的文件路径
	 */
	private String getNextFilePath(String fileName,int i)
	{
		// Inserts the counter before the last dot: report.pdf with 2 gives report(2).pdf, readme
		// with 1 gives readme(1), and a blank name gives only the number.
		if(fileName==null||fileName.trim().length()==0){
			return String.valueOf(i);
		}
		int nIndex=fileName.lastIndexOf(".");
		if(nIndex<0){
			return fileName+"("+i+")";
		}
		String name=fileName.substring(0,nIndex);
		String ext=fileName.substring(nIndex);
		return name+"("+i+")"+ext;
	}

}
