/*
 * Wraps the console server's approval-task API: each method posts form parameters to a fixed path
 * under CommonMPI.getConsoleRoot() and reads the "dto" field of the JSON reply. All methods share
 * one static HttpClient and logger. No method throws to its caller. A non-200 status or any
 * exception is logged under code 9993 and replaced by a default value: 0, false, "", null or an
 * empty list, depending on the return type.
 */
package cn.js.icode.config.service;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.config.data.AuditTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AuditTaskService{
	private static Logger log=Logger.getInstance(AuditTaskService.class);
	/**
	 * One client instance is reused for every request these methods send, from any caller.
	 */
	private static HttpClient hc=new HttpClient();
	/**
	 * 生成审批任务
	 * @param applicantId 申请人ID
	 * @param bizCode 单据类型编码，参考工作流 cn.js.icode.common.kit.WfCode
	 * @param bizNo 单据ID
	 * @return 生成的任务数量
	 */
	public static int createTasks(Long applicantId,String bizCode,Object bizNo){
		// The root is read on each call and joined to the path with no separator added, so it must
		// end with '/' for the URL to form.
		String consoleRoot=CommonMPI.getConsoleRoot();
		String service=consoleRoot+"api/config/createAuditTasks";
		try{
			Map<String,String> params=new HashMap<String,String>();
			// String.valueOf turns a null id into the text "null", so the parameter is still sent
			// rather than omitted.
			params.put("applicantId",String.valueOf(applicantId));
			params.put("bizCode",bizCode);
			params.put("bizNo",String.valueOf(bizNo));
			ResponseHandler rh=hc.post(service,params);
			// The body is parsed before the status check so that an error reply can be logged. A
			// body that fails to parse falls through to the catch block.
			JSONObject json=rh.toJSONObject();
			if(rh.getHttpStatus()!=200){
				log.log(9993,"调用 "+service+" 出现异常："+json);
				return 0;
			}
			// A reply without "dto" counts as zero tasks created.
			return json.containsKey("dto")?json.getIntValue("dto"):0;
		}catch(Exception e){
			// Network, parse and server failures all end here and report 0, so a caller cannot
			// tell a failed call from one that created no tasks.
			e.printStackTrace();
			log.log(9993,"调用 "+service+" 出现异常："+e.getMessage());
			return 0;
		}
	}
	
	/**
	 * 获取我的审批任务列表
	 * @param auditUserId 审批人ID
	 * @param bizCode 单据类型编码，参考工作流 cn.js.icode.common.kit.WfCode
	 * @param hasAudited 是否已审批
	 * @param pageNo 分页页码
	 * @param pageSize 分页大小
	 * @return 返回我的审批任务列表；服务返回非200状态或无数据时为null，调用出错时为空列表
	 */
	public static List<AuditTask> getMyAuditTaskList(Long auditUserId,String bizCode,boolean hasAudited,Integer pageNo,Integer pageSize){
		String consoleRoot=CommonMPI.getConsoleRoot();
		String service=consoleRoot+"api/config/getMyAuditTaskList";
		try{
			Map<String,String> params=new HashMap<String,String>();
			params.put("auditUserId",String.valueOf(auditUserId));
			params.put("bizCode",bizCode);
			params.put("hasAudited",String.valueOf(hasAudited));
			// Paging values are sent only when given; a null page number or size leaves that
			// parameter out of the request.
			if(pageNo!=null)
				params.put("pageNo",String.valueOf(pageNo));
			if(pageSize!=null)
				params.put("pageSize",String.valueOf(pageSize));
			ResponseHandler rh=hc.post(service,params);
			JSONObject json=rh.toJSONObject();
			if(rh.getHttpStatus()!=200){
				log.log(9993,"调用 "+service+" 出现异常："+json);
				return null;
			}
			JSONArray arr=json.containsKey("dto")?json.getJSONArray("dto"):null;
			// toJavaList maps each element of the dto array onto an AuditTask by property name. An
			// empty array gives an empty list, not null.
			return arr!=null?arr.toJavaList(AuditTask.class):null;
		}catch(Exception e){
			e.printStackTrace();
			log.log(9993,"调用 "+service+" 出现异常："+e.getMessage());
			return Collections.emptyList();
		}
	}
	
	/**
	 * 获取某个人是否有待审批任务
	 * @param auditUserId 审批人ID
	 * @param bizCode 单据类型编码，参考工作流 cn.js.icode.common.kit.WfCode
	 * @param bizNo 单据ID
	 * @return 是否有
	 */
	public static boolean hasPendingAuditTask(Long auditUserId,String bizCode,String bizNo){
		String consoleRoot=CommonMPI.getConsoleRoot();
		String service=consoleRoot+"api/config/hasPendingAuditTask";
		try{
			Map<String,String> params=new HashMap<String,String>();
			params.put("auditUserId",String.valueOf(auditUserId));
			params.put("bizCode",bizCode);
			params.put("bizNo",String.valueOf(bizNo));
			ResponseHandler rh=hc.post(service,params);
			JSONObject json=rh.toJSONObject();
			if(rh.getHttpStatus()!=200){
				log.log(9993,"调用 "+service+" 出现异常："+json);
				return false;
			}
			// A false result covers both "no pending task" and any failed call, so it does not
			// confirm absence.
			return json.containsKey("dto")?json.getBooleanValue("dto"):false;
		}catch(Exception e){
			e.printStackTrace();
			log.log(9993,"调用 "+service+" 出现异常："+e.getMessage());
			return false;
		}
	}
	
	/**
	 * 获取我的审批任务数量
	 * @param auditUserId 审批人ID
	 * @param bizCode 单据类型编码，参考工作流 cn.js.icode.common.kit.WfCode
	 * @param hasAudited 是否已审批
	 * @return 返回我的审批任务数量
	 */
	public static int getMyAuditTaskCount(Long auditUserId,String bizCode,boolean hasAudited){
		String consoleRoot=CommonMPI.getConsoleRoot();
		String service=consoleRoot+"api/config/getMyAuditTaskCount";
		try{
			Map<String,String> params=new HashMap<String,String>();
			params.put("auditUserId",String.valueOf(auditUserId));
			params.put("bizCode",bizCode);
			params.put("hasAudited",String.valueOf(hasAudited));
			ResponseHandler rh=hc.post(service,params);
			JSONObject json=rh.toJSONObject();
			if(rh.getHttpStatus()!=200){
				log.log(9993,"调用 "+service+" 出现异常："+json);
				return 0;
			}
			// The count comes straight from dto; 0 also stands for a missing dto, a non-200 status
			// or an exception.
			return json.containsKey("dto")?json.getIntValue("dto"):0;
		}catch(Exception e){
			e.printStackTrace();
			log.log(9993,"调用 "+service+" 出现异常："+e.getMessage());
			return 0;
		}
	}
	
	/**
	 * 获取单据审批任务列表
	 * @param bizCode 单据类型编码，参考工作流 cn.js.icode.common.kit.WfCode
	 * @param bizNo 单据ID
	 * @return 单据审批任务列表
	 */
	public static List<AuditTask> getBillAuditTaskList(String bizCode,Object bizNo){
		String consoleRoot=CommonMPI.getConsoleRoot();
		String service=consoleRoot+"api/config/getBillAuditTaskList";
		try{
			Map<String,String> params=new HashMap<String,String>();
			params.put("bizCode",bizCode);
			params.put("bizNo",String.valueOf(bizNo));
			ResponseHandler rh=hc.post(service,params);
			JSONObject json=rh.toJSONObject();
			if(rh.getHttpStatus()!=200){
				log.log(9993,"调用 "+service+" 出现异常："+json);
				return null;
			}
			JSONArray arr=json.containsKey("dto")?json.getJSONArray("dto"):null;
			// Same result rules as getMyAuditTaskList: null for a non-200 status or a missing dto,
			// and an empty list when an exception is caught.
			return arr!=null?arr.toJavaList(AuditTask.class):null;
		}catch(Exception e){
			e.printStackTrace();
			log.log(9993,"调用 "+service+" 出现异常："+e.getMessage());
			return Collections.emptyList();
		}
	}
	
	/**
	 * 获取单据审批任务信息列表，HTML展现
	 * @param bizCode 单据类型编码，参考工作流 cn.js.icode.common.kit.WfCode
	 * @param bizNo 单据ID
	 * @return 单据审批任务信息列表，HTML展现
	 */
	public static String getBillAuditTaskHtml(String bizCode,Object bizNo){
		String consoleRoot=CommonMPI.getConsoleRoot();
		String service=consoleRoot+"api/config/getBillAuditTaskHtml";
		try{
			Map<String,String> params=new HashMap<String,String>();
			params.put("bizCode",bizCode);
			params.put("bizNo",String.valueOf(bizNo));
			ResponseHandler rh=hc.post(service,params);
			JSONObject json=rh.toJSONObject();
			if(rh.getHttpStatus()!=200){
				log.log(9993,"调用 "+service+" 出现异常："+json);
				return "";
			}
			// Every failure path yields "" rather than null, so the result can be placed into a
			// page without a null check.
			return json.containsKey("dto")?json.getString("dto"):"";
		}catch(Exception e){
			e.printStackTrace();
			log.log(9993,"调用 "+service+" 出现异常："+e.getMessage());
			return "";
		}
	}
	
	/**
	 * 删除指定单据的待审批任务
	 * @param bizCode 单据类型编码，参考工作流 cn.js.icode.common.kit.WfCode
	 * @param bizNo 单据ID
	 * @return 删除的任务数量
	 */
	public static int deletePendingTasks(String bizCode,Object bizNo){
		String consoleRoot=CommonMPI.getConsoleRoot();
		String service=consoleRoot+"api/config/deletePendingTasks";
		try{
			Map<String,String> params=new HashMap<String,String>();
			params.put("bizCode",bizCode);
			params.put("bizNo",String.valueOf(bizNo));
			ResponseHandler rh=hc.post(service,params);
			JSONObject json=rh.toJSONObject();
			if(rh.getHttpStatus()!=200){
				log.log(9993,"调用 "+service+" 出现异常："+json);
				return 0;
			}
			// The server-reported number of deleted tasks; 0 is returned for a missing dto and for
			// every failure.
			return json.containsKey("dto")?json.getIntValue("dto"):0;
		}catch(Exception e){
			e.printStackTrace();
			log.log(9993,"调用 "+service+" 出现异常："+e.getMessage());
			return 0;
		}
	}
}
