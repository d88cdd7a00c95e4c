/*
 * Wraps an OkHttp status code and body; the body is read into text at most once, and later
 * toJSONObject calls reparse the cached text.
 */
package cn.js.icode.common.net.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * HTTP响应：状态码及响应报文，报文只读取一次。
 */
public class ResponseHandler {
	private int httpStatus = 0;
	private ResponseBody body = null;
	private String text = null;

	public ResponseHandler(int httpStatus, ResponseBody body) {
		this.httpStatus = httpStatus;
		this.body = body;
	}

	/**
	 * 返回HTTP状态码
	 */
	public int getHttpStatus() {
		return httpStatus;
	}

	/**
	 * 读取响应报文（读取后关闭），并解析为JSON
	 */
	public JSONObject toJSONObject() throws IOException {
		if(text == null && body != null) {
			try {
				// The body is closed whether or not reading succeeds.
				text = body.string();
			}
			finally {
				body.close();
			}
		}
		
		// With a null body, text stays null and null is passed to the parser.
		return JSON.parseObject(text);
	}
}
