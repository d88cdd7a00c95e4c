package cn.js.icode.common.net.http;

/**
 * HTTP异步请求的回调
 */
public interface AsyncCallback {

	/**
	 * 请求完成时调用；请求失败时HTTP状态为0
	 * @param rh HTTP响应
	 */
	public void complete(ResponseHandler rh);
}
