/*
 * Finds the organizations a user may access by calling the console's user API, then packs that
 * into an OrganzationScope for use as a short SQL filter. getOrganizationScope first asks for the
 * permitted ids, then sets them against every organization id. A null permission result is treated
 * as an empty set.
 */
package cn.js.icode.system.service;

import cn.js.icode.basis.service.OrganizationService;
import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.common.utility.SetUtility;
import cn.js.icode.system.data.OrganzationScope;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.Set;

public final class UserService{
	private static Logger log=Logger.getInstance(UserService.class);
	private static HttpClient hc=new HttpClient();
	
	/**
	 * 得到拥有权限的机构号
	 * @param userId 用户ID
	 * @return 机构ID集合；服务返回非200状态或无数据时为null
	 */
	public static Set<Long> getPermissionOrganizationIds(Long userId){
		String consoleRoot=CommonMPI.getConsoleRoot();
		// With a null root, a root shorter than 5 characters, or a null or zero user id, the
		// method returns an empty set before sending any request.
		if(consoleRoot==null||consoleRoot.length()<5)
			return Collections.emptySet();
		if(userId==null||userId==0)
			return Collections.emptySet();
		String service=consoleRoot+"api/user/getPermissionOrganizationIds";
		try{
			ResponseHandler rh=hc.post(service,"userId="+userId,"application/x-www-form-urlencoded");
			JSONObject json=rh.toJSONObject();
			if(rh.getHttpStatus()!=200){
				log.log(9993,"调用 "+service+" 出现异常："+json);
				return null;
			}
			JSONArray arr=json.containsKey("dto")?json.getJSONArray("dto"):null;
			return arr!=null?arr.toJavaObject(new TypeReference<Set<Long>>(){}):null;
		}catch(Exception e){
			e.printStackTrace();
			log.log(9993,"调用 "+service+" 出现异常："+e.getMessage());
			return Collections.emptySet();
		}
	}
	
	/**
	 * 得到用户机构范围，一般情况用于SQL条件元素()
	 * @param userId 用户ID
	 * @return 机构范围
	 */
	public static OrganzationScope getOrganizationScope(Long userId){
		Set<Long> allIds=SetUtility.toType(OrganizationService.getAllIds(true),Long.class);
		Set<Long> inIds=getPermissionOrganizationIds(userId);
		if(inIds==null)
			inIds=Collections.emptySet();
		// notInIds comes from SetUtility.remove applied to all organization ids and the permitted
		// ids.
		Set<Long> notInIds=SetUtility.remove(allIds,inIds);
		OrganzationScope os=new OrganzationScope();
		// The smaller set is chosen to keep the SQL list short. For example, with 990 permitted
		// ids and 10 in the remainder, the result is "not in" over the 10 ids; a tie picks the
		// exclusive form. A user with no permitted ids and a non-empty remainder gets an empty
		// inclusive scope, whose toSQLWhere returns null.
		if(inIds.size()<notInIds.size()){
			os.setIn(true);
			os.setScope(inIds);
		}else{
			os.setIn(false);
			os.setScope(notInIds);
		}
		return os;
	}
}
