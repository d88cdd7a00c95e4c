/*
 * Reads the current user from one cookie holding URL-safe Base64 of UTF-8 JSON, returning null
 * when the cookie is absent, malformed or not valid JSON.
 */
package cn.js.icode.common.utility;

import cn.js.icode.common.config.Constants;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Cookie处理工具
 */
public final class CookieUtility {

	/**
	 * 返回当前登录用户：Cookie KEY_CURRENT_USER 中以URL安全的Base64编码的用户JSON，没有或无法读取时返回null
	 * @param request 当前请求
	 */
	public static JSONObject getUser(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		// A null cookie array, which servlets return when no cookies were sent, is handled by the
		// loop condition.
		for(int i = 0; cookies != null && i < cookies.length; i++) {
			if(!Constants.KEY_CURRENT_USER.equals(cookies[i].getName()))
				continue;
			
			// Only the first cookie with the matching name is tried; a decode or parse failure
			// returns null instead of looking further.
			try {
				byte[] by = Base64.getUrlDecoder().decode(cookies[i].getValue());
				return JSON.parseObject(new String(by, "UTF-8"));
			}
			catch(Exception ex) {
				return null;
			}
		}
		
		return null;
	}
}
