/*
 * Copies a servlet request's parameters into a caller-supplied map. Plain requests go through
 * getParameterMap; multipart requests are parsed with Commons FileUpload, form fields are merged
 * through put, and each named file part is written to a temp file and stored as {client file name,
 * File}.
 */
package cn.js.icode.common.data.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 将请求参数转入Map：一个值为String，多个值为String[]；
 * multipart请求中的文件为 Object[]{客户端文件名, 保存文件内容的File}。
 */
public final class Transport {

	public static void transport(HttpServletRequest request, Map<String, Object> datas) throws IOException {
		if(!ServletFileUpload.isMultipartContent(request)) {
			for(Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
				datas.put(e.getKey(), e.getValue().length == 1 ? e.getValue()[0] : e.getValue());
			return;
		}
		
		try {
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			for(FileItem item : items) {
				if(item.isFormField()) {
					// Fields are decoded as UTF-8, and repeated names accumulate through put.
					put(datas, item.getFieldName(), item.getString("UTF-8"));
				}
				else if(item.getName() != null && item.getName().length() > 0) {
					File f = File.createTempFile("upload", ".dat");
					// The temp file is removed when the JVM exits, so callers must copy it
					// elsewhere to keep it.
					f.deleteOnExit();
					item.write(f);
					datas.put(item.getFieldName(), new Object[]{item.getName(), f});
				}
			}
		}
		catch(Exception ex) {
			// Any parse or write failure is rethrown as an IOException wrapping the cause.
			throw new IOException(ex);
		}
	}

	/** 同名字段的多个值合并为String[] **/
	private static void put(Map<String, Object> datas, String name, String value) {
		// Example: values a, b, c under one name give a, then {a, b}, then {a, b, c}.
		Object old = datas.get(name);
		if(old == null) {
			datas.put(name, value);
		}
		else if(old instanceof String[]) {
			String[] arr = (String[])old;
			String[] arr2 = Arrays.copyOf(arr, arr.length + 1);
			arr2[arr.length] = value;
			datas.put(name, arr2);
		}
		else {
			datas.put(name, new String[]{(String)old, value});
		}
	}
}
