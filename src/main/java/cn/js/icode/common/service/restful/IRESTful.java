package cn.js.icode.common.service.restful;

import org.json.JSONObject;

/**
 * 后台所有Servlet接口父类<br/>
 *
 * 要求：具体实现类对象必须是线程安全的<br/>
 * 
 * 所有需要提供GET、POST、PUT、DELETE服务的servlet都应该实现此接口
 */
public interface IRESTful
{
	/**
	 * 无效请求IP
	 */
	public static final JSONObject INVALID_REQUEST_IP=new JSONObject().put("errcode", 101).put("errmsg", "invalid request ip");

	/**
	 * URL请求过于频繁（即在指定时间内请求超过了指定的次数）
	 */
	public static final JSONObject REQUEST_OUT_LIMIT=new JSONObject().put("errcode", 102).put("errmsg", "request out of limit");

	/**
	 * 调用函数无效
	 */
	public static final JSONObject INVALID_FUNCTION=new JSONObject().put("errcode", 201).put("errmsg", "invalid function call");
	/**
	 * URL中参数无效：如账号、密码等参数无效
	 */
	public static final JSONObject INVALID_PARAMETER=new JSONObject().put("errcode", 202).put("errmsg", "invalid url parameter(s)");
	/**
	 * BODY中数据无效：如post上传的JSON数据格式无效
	 */
	public static final JSONObject INVALID_BODY=new JSONObject().put("errcode", 203).put("errmsg", "invalid body data");
	/**
	 * token无效：如根据token查找到的账户不存在
	 */
	public static final JSONObject NO_MATCH_TOKEN=new JSONObject().put("errcode", 204).put("errmsg", "no matched token");
	/**
	 * token超时过期：用户已超过设置的登录时间没有操作系统
	 */
	public static final JSONObject EXPIRE_TOKEN=new JSONObject().put("errcode", 205).put("errmsg", "expired token");
	/**
	 * 请求中没包含唯一一标识的消息
	 */
	public static final JSONObject NO_APPID=new JSONObject().put("errcode", 206).put("errmsg", "no parameter: appId");
	/**
	 * 请求中没包含消息验证签名
	 */
	public static final JSONObject NO_SIGN=new JSONObject().put("errcode", 207).put("errmsg", "no parameter: sign");
	/**
	 * 签名验证无效，不合法检验码
	 */
	public static final JSONObject INVALID_SIGN=new JSONObject().put("errcode", 208).put("errmsg", "invalid sign");
	/**
	 * 数据库操作异常
	 */
	public static final JSONObject DATABASE_EXCEPTION=new JSONObject().put("errcode", 301).put("errmsg", "database exception");
	/**
	 * 查找数据不存在（如根据账号、密码获取用户信息操作时，未找到用户信息）
	 */
	public static final JSONObject RECORD_NOT_FOUND=new JSONObject().put("errcode", 302).put("errmsg", "record not found");
	/**
	 * 不必要的重复操作（如已经是待付款状态的订单，不用再进行待付款申请）
	 */
	public static final JSONObject NEEDLESS_REQUEST=new JSONObject().put("errcode", 303).put("errmsg", "needless request for completed business");
	/**
	 * 无数据返回（如账户余额等数据返回时，此数据实际值为null，而非是正确的0）
	 */
	public static final JSONObject BLANK=new JSONObject().put("errcode", 999).put("errmsg", "no data");
	
	/**
	 * GET请求处理接口
	 * @param params 输入的url参数
	 * @return 返回业务处理后的数据(JSON格式字符串)
	 */
	String doGet(JSONObject params);
	/**
	 * POST请求处理接口
	 * @param params 输入的url参数
	 * @param body 输入的body内容
	 * @return 返回业务处理后的数据(JSON格式字符串)
	 */
	String doPost(JSONObject params,JSONObject body);
	/**
	 * PUT请求处理接口
	 * @param params 输入的url参数
	 * @param body 输入的body内容
	 * @return 返回业务处理后的数据(JSON格式字符串)
	 */
	String doPut(JSONObject params,JSONObject body);
	/**
	 * DELETE请求处理接口
	 * @param params 输入的url参数
	 * @param body 输入的body内容
	 * @return 返回业务处理后的数据(JSON格式字符串)
	 */
	String doDelete(JSONObject params,JSONObject body);
}
