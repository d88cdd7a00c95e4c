/*
 * Base for REST services that need the servlet request and response; setContext must be called
 * before a subclass uses either field, which stay null until then.
 */
package cn.js.icode.common.service.restful;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 需要使用当前请求及响应的REST服务的父类
 */
public abstract class ContextRESTful implements IRESTful {
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;

	/**
	 * 设置当前请求及响应
	 * @param request 当前请求
	 * @param response 当前响应
	 */
	public void setContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}
}
