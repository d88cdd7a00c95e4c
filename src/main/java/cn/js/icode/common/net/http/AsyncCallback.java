package cn.js.icode.common.net.http;

/**
 * HTTP异步请求的回调
 */
public interface AsyncCallback {

	/**
	 * 请求完成时调用
	 * @param rh HTTP响应
	 */
	public void complete(ResponseHandler rh);
}
