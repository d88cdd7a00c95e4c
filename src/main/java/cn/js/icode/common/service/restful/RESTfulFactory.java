/*
 * Maps a configuration key to a new IRESTful instance: the trimmed key is looked up in Config and
 * the named class is built by its no-argument constructor; blank input, no mapping or any failure
 * gives null.
 */
package cn.js.icode.common.service.restful;

import cn.js.icode.common.config.Config;

/**
 * 具体REST服务Servlet工厂
 */
public class RESTfulFactory
{
  /**
   * 获取具体REST服务Servlet
   * @param key 配置中的键值
   * @return REST服务Servlet
   */
  public static IRESTful getRESTFul(String key)
  {
    if(key==null){
      return null;
    }
    key=key.trim();
    if(key.length()==0){
      return null;
    }
    String clazz=Config.getProperty(key);
    if(clazz==null||clazz.trim().length()==0){
      return null;
    }
    IRESTful rest=null;
    try
    {
      rest=(IRESTful)Class.forName(clazz.trim()).newInstance();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
    return rest;
  }
}
