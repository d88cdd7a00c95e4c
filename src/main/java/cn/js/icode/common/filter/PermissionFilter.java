/*
 * Guards every *.do request in several steps. It rebuilds the session when the logged-in user's
 * logon time changes, and forces a logout when the user's stored console root differs from the
 * current one. It then lets whitelisted URIs through, sends anonymous users to the console root,
 * and asks a remote permission service whether the user may open the URI. A User built from the
 * request attribute or the cookie, with the session's organization scope attached, becomes the
 * current-user attribute that canVisit and hasRole read. The whitelists are static and parsed once
 * in init, and both static checks cache their answers as request attributes.
 */
package cn.js.icode.common.filter;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.config.Config;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.response.ResponseBase;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.common.utility.CookieUtility;
import cn.js.icode.system.data.OrganzationScope;
import cn.js.icode.system.data.User;
import cn.js.icode.system.service.UserService;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * 权限验证过滤器。
 * </p>
 * 
 * <p>
 * 主要检测是否登录、以及是否有权限访问指定URI。
 * </p>
 * 
 */
@WebFilter(filterName="PermissionFilter", urlPatterns="*.do")
public class PermissionFilter implements Filter {
	
	private static Logger log = Logger.getInstance(PermissionFilter.class);
	
	//用来调用获取权限信息
	private static HttpClient hc = new HttpClient();
	
	/**
	 * 标记是否忽略该过滤器。
	 */
	private static boolean ignore = Config.getProperty("filter.PermissionFilter.ignore")!=null && Config.getProperty("filter.PermissionFilter.ignore").trim().toLowerCase().equals("true");
	
	/**
	 * 可以免过滤URL的模块。
	 */
	private static String modules = Config.getProperty("filter.PermissionFilter.parameter.no_validation_modules");
	/**
	 * 可以免过滤的URL。
	 */
	private static String urls = Config.getProperty("filter.PermissionFilter.parameter.no_validation_urls");
	
	/**
	 * 可以免过滤URL的模块列表。
	 */
	private static String[] no_validation_modules = null;
	/**
	 * 可以免过滤的URL列表。
	 */
	private static String[] no_validation_urls = null;
	
	/**
	 * 用户信息中控制台根目录的Key值。
	 */
	public static final String KEY_CONSOLE_ROOT = "_consoleRoot";

	/**
	 * 用户登录时间在用户信息及Session中的Key值。
	 */
	public static final String KEY_LOGON_TIME = "_logonTime";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		//解释配置文件中的模块值。
		if (modules != null && modules.trim().length() > 0) {
			// Commas become spaces, so entries may be separated by commas, whitespace or both;
			// e.g. "/a/, /b/" becomes "/a/  /b/" and splits into ["/a/", "/b/"].
			modules = modules.replace(',', ' '); 
			no_validation_modules = modules.split("\\s+");
		}
		// An unset or blank property leaves an empty array, so the loops in ignoreValidation run
		// zero times instead of failing on null.
		if (no_validation_modules == null) {
			no_validation_modules = new String[0];
		}
		
		//解释配置文件中的URL值。
		if (urls != null && urls.trim().length() > 0) {
			urls = urls.replace(',', ' ');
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
		
		//如果忽略该过滤器，直接进入下一个。
		if(ignore){
			// When filter.PermissionFilter.ignore is true (any case, spaces trimmed), every
			// request passes unchecked and no User attribute is set for canVisit or hasRole.
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		//标注当前请求，用于导航。
		String strURI = (request.getContextPath() + request.getServletPath() + (request.getPathInfo()==null ? "" : request.getPathInfo())).trim();
		
		// Repeated slashes are collapsed and the context path is then cut off by length, e.g.
		// /app//system///user.do becomes /system/user.do, so the whitelist and logout comparisons
		// see one form.
		strURI = strURI.replaceAll("/+","/");
		
		/**
		 * 修正URI，去掉应用名称。
		 */
		strURI = strURI.substring(request.getContextPath().length());
		
		//验证是否已经登录	
		Object objUser = request.getAttribute(Constants.KEY_CURRENT_USER);
		// A JSONObject user already stored as an attribute takes precedence. Any other attribute
		// type is ignored and the cookie is parsed instead.
		JSONObject cUser = (objUser!=null && objUser instanceof JSONObject) ? (JSONObject)objUser : CookieUtility.getUser(request);
		
		//获取控制台根目录
		String consoleRoot = CommonMPI.getConsoleRoot();
		
		/**检查用户登录时间与Session中的值是否一致，如果不一致，重建Session。*/
		
		if(cUser!=null) {
			User user = JSONObject.toJavaObject(cUser, User.class);
			long lt1 = cUser.getLongValue(KEY_LOGON_TIME);
			Long lt2 = (Long) request.getSession(true).getAttribute(KEY_LOGON_TIME);
			// getLongValue gives 0 when the key is missing. A missing or different logon time in
			// the session means this session was not built for the current login.
			if(lt2==null || lt2.longValue()!=lt1) {
				// Dropping the old session discards attributes left from a previous login. Each
				// later getSession(true) returns the fresh session.
				request.getSession(true).invalidate();
				// The organization scope is loaded once per login and cached in the session; a
				// null scope is simply not stored.
				OrganzationScope os = UserService.getOrganizationScope(cUser.getLong("id"));
				if(os!=null) {
					request.getSession(true).setAttribute(Constants.KEY_ORGANIZATION_SCOPE, os);
				}
				// The logon time is stored last, marking the session as built for this login, so
				// later requests skip the rebuild.
				request.getSession(true).setAttribute(KEY_LOGON_TIME, new Long(lt1));
			}
			// The logout URI is exempt from both console-root checks, otherwise the redirect to
			// logout would be redirected again.
			if(!strURI.equals("/system/logout.do") && !cUser.containsKey(KEY_CONSOLE_ROOT)) {
				//用户信息中没有控制台根目录，强制退出。
				response.sendRedirect(consoleRoot+"system/logout.do");
				return;
			} else if(!strURI.equals("/system/logout.do") && !consoleRoot.equals(cUser.getString(KEY_CONSOLE_ROOT))) {
				//用户信息中的控制台根目录与当前不一致，强制退出。
				response.sendRedirect(consoleRoot+"system/logout.do");
				return;
			}
			// The scope is read from the session on every request, so the User carries the scope
			// cached at login, or null if none was found.
			OrganzationScope os = (OrganzationScope)request.getSession(true).getAttribute(Constants.KEY_ORGANIZATION_SCOPE);
			user.setOrganzationScope(os);
			// This replaces any JSONObject attribute with a User object, the only form that
			// canVisit and hasRole accept.
			request.setAttribute(Constants.KEY_CURRENT_USER, user);
		}

		//免验证的URI直接放行。
		if (ignoreValidation(strURI)) {
			// Whitelisted URIs pass even for anonymous users, but only after the session handling
			// above.
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		//到此，表示strURL是需要客户登录的。
		//以下，用户没登录，返回登录页面。
		if (cUser == null) {
			// The session is invalidated before the redirect to drop anything left from an earlier
			// login.
			request.getSession(true).invalidate(); //clean session variablies.
			response.sendRedirect(consoleRoot);
			return;
		}
		//用户已经登录，下面继续检测权限。
		boolean blCanVisit = canVisit(request,strURI);
		if (!blCanVisit) {
			// The denied URI is appended after #, e.g. deniedPage.html#/system/user.do.
			response.sendRedirect(consoleRoot+"deniedPage.html#"+strURI);
			return;
		}
		chain.doFilter(servletRequest, servletResponse);
		return;
	}

	private boolean ignoreValidation(String strURI) {
		//以"Select"或"Frame"作为结尾的直接忽略。
		int nIndex = strURI.lastIndexOf(".");
		String strTemp = strURI;
		// When there is no dot, or the only dot is at position 0, the whole URI is tested.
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
			// Unlike a module entry, a URL entry without * must equal the whole URI.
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
		
	/**
	 * 判断用户当前是否有权限访问。
	 * 
	 * @param request 当前请求。
	 * @param uri 要检测的权限URI。具体格式等请参照授权模块。
	 * @return 如果有则返回true。
	 */
	public static boolean canVisit(HttpServletRequest request,String uri){
		// A blank URI is refused before any cache lookup or remote call.
		if(uri==null || uri.trim().length()==0) return false;

		//先从请求中获取是否已经判断过。
		String key = "__canVisit:"+uri;
		// A Boolean cached by an earlier call for the same URI in this request is returned,
		// avoiding a second remote call.
		Object obj = request.getAttribute(key);
		if(obj!=null && (obj instanceof Boolean)){
			return (Boolean)obj;
		}
		
		obj = request.getAttribute(Constants.KEY_CURRENT_USER);
		User cUser = null;
		// Only a User attribute counts; a JSONObject current user yields false.
		if(obj!=null && (obj instanceof User)){
			cUser = (User)obj;
		}
		if(cUser==null){
			request.setAttribute(key, false);
			return false;
		}
		
		long userId = cUser.getId();
		
		//控制台根目录为相对路径时，补全为接收本请求的本机地址。
		String consoleRoot = CommonMPI.getConsoleRoot();
		String service = consoleRoot+"api/permission/canVisit";
		if(consoleRoot.startsWith("/")){
			String local = request.getLocalAddr();
			String host = request.getScheme()+"://"+(local.indexOf(':')<0 ? local : "["+local+"]")+":"+request.getLocalPort();
			service = host + service;
		}
		try {
			ResponseHandler rh = hc.post(
					service,
					"userId="+userId+"&uri="+URLEncoder.encode(uri, "UTF-8"),"application/x-www-form-urlencoded");
			JSONObject json = rh.toJSONObject();
			// A non-200 reply returns false without caching, so another call in the same request
			// asks the service again; an IOException below behaves the same way.
			if(rh.getHttpStatus()!=200){
				log.log(9993, "调用 "+service+" 出现异常："+json);
				return false;
			}
			ResponseBase rb = json.toJavaObject(ResponseBase.class);
			// Status code 100 in the response body means access is granted. Any other code denies,
			// and the answer is cached for this request.
			boolean bl = rb.getStatusCode()==100;
			request.setAttribute(key, bl);
			return bl;
		} catch (IOException e) {
			e.printStackTrace();
			log.log(9993, "调用 "+service+" 出现异常："+e.getMessage());
			return false;
		}
	}

	/**
	 * 判断当前用户是否有指定的角色。
	 * @param request 当前请求。
	 * @param roleId 角色ID。
	 * @return 如果有则返回true。
	 */
	public static boolean hasRole(HttpServletRequest request, Long roleId) {
		// Unlike canVisit, this answers from the user's in-memory role IDs with no remote call,
		// caching each role ID's result as a request attribute.
		if(roleId==null) return false;
		

		//先从请求中获取是否已经判断过。
		String key = "__hasRole:"+roleId;
		Object obj = request.getAttribute(key);
		if(obj!=null && (obj instanceof Boolean)){
			return (Boolean)obj;
		}
		
		obj = request.getAttribute(Constants.KEY_CURRENT_USER);
		User cUser = null;
		if(obj!=null && (obj instanceof User)){
			cUser = (User)obj;
		}
		
		//没有当前用户，返回false。
		if(cUser==null){
			request.setAttribute(key, false);
			return false;
		}
		Set<Long> roleIds = cUser.getRoleIds();
		//当前用户没有任何角色，返回false。
		if(roleIds==null || roleIds.isEmpty()){
			request.setAttribute(key, false);
			return false;
		}
		boolean bl = roleIds.contains(roleId);
		request.setAttribute(key, bl);
		return bl;
	}
}
