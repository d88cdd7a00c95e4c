/*
 * Lets a request through when a user can be read from the cookie, storing that JSONObject as the
 * current-user request attribute. Otherwise only whitelisted URIs pass and the rest are redirected
 * to a login URL. The login URL and whitelists come from the filter's init parameters, parsed once
 * in init into static fields. The URI whitelist rules are the same as PermissionFilter's.
 */
package cn.js.icode.common.filter;

import cn.js.icode.common.config.Constants;
import cn.js.icode.common.utility.CookieUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * 会话过滤器。
 * </p>
 * 
 * <p>
 * 用于检测用户是否登录。
 * </p>
 * 
 */

public class SessionFilter implements Filter {
	
	/**
	 * 可以免过滤URL的模块列表。
	 */
	private static String[] no_validation_modules = null;
	/**
	 * 可以免过滤的URL列表。
	 */
	private static String[] no_validation_urls = null;
	
	private static String login_url = null;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		String modules = filterConfig.getInitParameter("no_validation_modules");
		String urls = filterConfig.getInitParameter("no_validation_urls");
		login_url = filterConfig.getInitParameter("login_url");
		
		// A missing or blank login_url falls back to "/"; any other value is trimmed.
		if(login_url==null || login_url.trim().length()==0){
			login_url = "/";
		}else{
			login_url = login_url.trim();
		}
		//解释配置文件中的模块值。
		if (modules != null && modules.trim().length() > 0) {
			// Unlike PermissionFilter, only whitespace separates entries, so a comma stays part of
			// an entry.
			no_validation_modules = modules.split("\\s+");
		}
		// Empty arrays keep the match loops valid when a parameter is absent.
		if (no_validation_modules == null) {
			no_validation_modules = new String[0];
		}
		
		//解释配置文件中的URL值。
		if (urls != null && urls.trim().length() > 0) {
			no_validation_urls = urls.split("\\s+");
		}
		if (no_validation_urls == null) {
			no_validation_urls = new String[0];
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws java.io.IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		
		//验证是否已经登录	
		JSONObject cUser = CookieUtility.getUser(request);
		// A logged-in user skips the whitelist check entirely. The stored JSONObject is the form
		// PermissionFilter reads if it runs later.
		if(cUser!=null){
			request.setAttribute(Constants.KEY_CURRENT_USER, cUser);
			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		//标注当前请求，用于导航。
		String strURI = (request.getContextPath() + request.getServletPath() + (request.getPathInfo()==null ? "" : request.getPathInfo())).trim();

		// Slashes are collapsed and the context path is removed, e.g. /app//a/b.do becomes
		// /a/b.do.
		strURI = strURI.replaceAll("/+","/");
		strURI = strURI.substring(request.getContextPath().length());
		

		//免验证的URI直接放行。
		if (ignoreValidation(strURI)) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		//以下，用户没登录，返回登录页面。
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// login_url is sent as given, so a value starting with / resolves against the server root,
		// not the context path.
		response.sendRedirect(login_url);
		return;
	}

	/**
	 * Same rules as in PermissionFilter: Select or Frame name endings, prefix match for modules,
	 * exact match for URLs, and * standing for one or more characters.
	 */
	private boolean ignoreValidation(String strURI) {
		//以"Select"或"Frame"作为结尾的直接忽略。
		int nIndex = strURI.lastIndexOf(".");
		String strTemp = strURI;
		if (nIndex > 0) {
			strTemp = strTemp.substring(0, nIndex);
		}
		if (strTemp.endsWith("Select") || strTemp.endsWith("Frame")) {
			return true;
		}
		//免验证的模块，按前缀匹配，含"*"时按通配符匹配。
		for (String m : no_validation_modules) {
			if (m.indexOf("*") < 0) {
				if (strURI.startsWith(m)) {
					return true;
				}
			} else {
				String regx = m.replaceAll("\\*",".+");
				boolean bl = strURI.matches("^"+regx+"$");
				if(bl) return true;
			}
		}

		//免验证的URL，按全等匹配，含"*"时按通配符匹配。
		for (String e : no_validation_urls) {
			if (e.indexOf("*") < 0) {
				if (strURI.equals(e)) {
					return true;
				}
			} else {
				String regx = e.replaceAll("\\*",".+");
				boolean bl = strURI.matches("^"+regx+"$");
				if(bl) return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {

	}
}
