package cn.js.icode.common.service.restful;

import org.json.JSONObject;

/**
 * REST客户端请求具体业务接口<br/>
 * 
 * 要求：实现类对象必须是线程安全的
 * 用户自定义的业务类，需要继承此接口。
 */
public interface IOperation
{
  /**
   * REST具体业务客户端请求处理接口
   * @param data 输入请求的参数(包括URL参数和body参数)
   * @return 返回请求处理结果(json数据结构)
   */
  JSONObject process(JSONObject data);
}
