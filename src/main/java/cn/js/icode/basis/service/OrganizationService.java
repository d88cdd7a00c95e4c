/*
 * Fetches organization data from a remote console service over HTTP, caching single-record results
 * as JSON strings. Each lookup first checks the shared cache, then resolves the base address
 * through CommonMPI.getConsoleRoot, calls an endpoint under "api/basis/", and reads the "dto"
 * member of the JSON reply. Failure paths log and return null or an empty set instead of throwing,
 * so callers must handle missing results. Only getObject and getFullName use the cache, while
 * getAllIds and refreshRoot go to the remote service on every call.
 */
package cn.js.icode.basis.service;

import cn.js.icode.basis.data.Organization;
import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.data.ICodeCache;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.ehcache.Cache;

public final class OrganizationService {
	private static Logger log = Logger.getInstance(OrganizationService.class);
	/**
	 * Shared by every method, and each use checks it for null, so lookups still reach the remote
	 * service when there is no cache.
	 */
	private static Cache<String,Object> cache = ICodeCache.createCache("OrganizationService", 300);
	private static HttpClient hc = new HttpClient();
	
	public static Organization getObject(Long organizationId) {
		// The prefix keeps organization records apart from full names in the same cache, e.g. id
		// 12 is stored under "Organization:12".
		final String cacheKey = "Organization:" + organizationId;
		
		if(cache != null && cache.containsKey(cacheKey)) {
			try {
				String s = (String)cache.get(cacheKey);
				// Cached entries are JSON text, so each hit parses a new Organization; a cast or
				// parse failure returns null rather than fetching again.
				return JSONObject.parseObject(s).toJavaObject(Organization.class);
			}
			catch(Exception ex) {
				return null;
			}
		}
		
		String consoleRoot = CommonMPI.getConsoleRoot();
		// Rejects a missing root and also the "/" that getConsoleRoot returns when console.root is
		// unset, since that value is shorter than five characters.
		if(consoleRoot == null || consoleRoot.length() < 5)
			return null;
		 
		// A null or zero id gets null before any request; the cache check above runs first, so a
		// key like "Organization:null" is looked up but never stored.
		if(organizationId == null || organizationId == 0)
			return null;
		
		final String service = consoleRoot + "api/basis/getOrganization";
		try {
			ResponseHandler rh = hc.post(service, "organizationId="+organizationId,"application/x-www-form-urlencoded");
			
			JSONObject json = rh.toJSONObject();
			if(rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}
			
			// A reply without "dto" yields null, and only a non-null dto is cached, so a missing
			// organization is requested again on every call.
			json = json.containsKey("dto") ? json.getJSONObject("dto"): null;
			if(cache != null && json != null) {
				cache.put(cacheKey, json != null ? json.toJSONString() : null);
			}
			
			return json != null ? json.toJavaObject(Organization.class) : null;
		}
		catch(Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return null;
		}
	}
	
	public static String getFullName(Long organizationId) {
		// Full names use their own prefix, and the cached value is the plain "dto" string with no
		// JSON parsing on a hit.
		final String cacheKey = "OrganizationFullName:" + organizationId;
		
		if(cache != null && cache.containsKey(cacheKey)) {
			try {
				return (String)cache.get(cacheKey);
			}
			catch(Exception ex) {
				return null;
			}
		}
		
		String consoleRoot = CommonMPI.getConsoleRoot();
		if(consoleRoot == null || consoleRoot.length() < 5)
			return null;
				
		if(organizationId == null || organizationId == 0)
			return null;
		
		final String service = consoleRoot + "api/basis/getFullName";
		try {
			ResponseHandler rh = hc.post(service, "organizationId="+organizationId,"application/x-www-form-urlencoded");
			
			JSONObject json = rh.toJSONObject();
			if(rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}
			
			// getString turns whatever "dto" holds into text; a missing key leaves fName null and
			// nothing is cached.
			String fName = json.containsKey("dto") ? json.getString("dto"): null;
			if(cache != null && fName != null) {
				cache.put(cacheKey, fName);
			}
			
			return fName;
		}
		catch(Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return null;
		}
	}
	
	/**
	 * A missing console root or a thrown exception gives an empty set, but a non-200 status or a
	 * reply without "dto" gives null, so callers must check both.
	 */
	public static Collection<Object> getAllIds(boolean blContainsInactive) {
		String consoleRoot = CommonMPI.getConsoleRoot();
		if(consoleRoot == null || consoleRoot.length() < 5)
			return Collections.emptySet();
		
		// The flag is sent in the query string as "true" or "false".
		final String service = consoleRoot + "api/basis/getAllOrganizationIds?containsInactive="+blContainsInactive;
		try {
			ResponseHandler rh = hc.get(service);
			
			JSONObject json = rh.toJSONObject();
			if(rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}
			
			JSONArray arr = json.containsKey("dto") ? json.getJSONArray("dto"): null;
			// The array is converted to a Set of Long, then returned through a raw Collection cast
			// to match the declared type.
			return arr != null ? (Collection)arr.toJavaObject(new TypeReference<Set<Long>>(){}) : null;
		}
		catch(Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return Collections.emptySet();
		}
	}
	
	public static void refreshRoot() {
		String consoleRoot = CommonMPI.getConsoleRoot();
		if(consoleRoot == null || consoleRoot.length() < 5)
			return ;
		
		// Appends the current time in milliseconds, so repeated calls send different URLs; the
		// reply is discarded and errors are only logged.
		final String service = consoleRoot + "api/basis/refreshOrganizationRoot?t="+System.currentTimeMillis();
		try {
			hc.get(service);
		}
		catch(Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
		}
	}
}
