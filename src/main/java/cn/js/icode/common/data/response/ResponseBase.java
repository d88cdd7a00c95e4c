/*
 * Status code and message pair returned by services, with shared constants for common failures;
 * the no-argument constructor leaves code 100 and a null message.
 */
package cn.js.icode.common.data.response;

/**
 * 服务响应：状态码及消息，状态码100表示成功。
 */
public class ResponseBase {
	/** 缺少必需的字段 **/
	public static final ResponseBase SERVICE_FIELD_EXPECTED = new ResponseBase(201, "缺少必需的字段");
	/** 文件操作失败 **/
	public static final ResponseBase ERROR_FILE_OPERATE = new ResponseBase(301, "文件操作失败");

	/**
	 * Defaults to 100 so a response built without arguments reads as success.
	 */
	private int statusCode = 100;
	private String message = null;

	public ResponseBase() {
	}

	public ResponseBase(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
