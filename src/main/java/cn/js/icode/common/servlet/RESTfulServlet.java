/*
 * Dispatches HTTP requests to pluggable IRESTful handlers and writes their JSON text back. Each
 * verb method turns the request path into a dotted function key, collects URL parameters and, for
 * POST, PUT and DELETE, a body parsed as JSON, XML or form pairs. It then asks RESTfulFactory for
 * a handler and calls the matching handler method. An unknown key yields INVALID_FUNCTION, a null
 * handler result yields BLANK, and a jsoncallback parameter wraps whatever text is written.
 */
package cn.js.icode.common.servlet;

import cn.js.icode.common.service.restful.ContextRESTful;
import cn.js.icode.common.service.restful.IRESTful;
import cn.js.icode.common.service.restful.RESTfulFactory;
import cn.js.icode.common.utility.LogicUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.json.XML;

/**
 * 支持REST服务的Servlet，提供GET、POST、PUT、DELETE服务
 */
@SuppressWarnings("deprecation")
@WebServlet(urlPatterns="/common/restful")
public class RESTfulServlet extends HttpServlet
{
  private static final long serialVersionUID=1406945522548245568L;
  private static final Log log=LogFactory.getLog(RESTfulServlet.class);
  /**
   * Set once in init from the servlet's debug init parameter; when true, each request logs its
   * method, URL parameters, body and output.
   */
  private boolean debug=false;
  /**
   * Name of the URL parameter that turns the reply into a JSONP call; only URL parameters are
   * checked for it, never the body.
   */
  public static final String JSONCALLBACK="jsoncallback";
  @Override
  public void init(ServletConfig config)
  {
    // The value is trimmed and lower-cased, so TRUE with surrounding spaces enables debug; a
    // missing parameter leaves debug false.
    String s=config.getInitParameter("debug");
    if(s!=null){
      s=s.trim().toLowerCase();
    }
    this.debug="true".equals(s);
  }
  
  /**
   * 处理GET请求
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
  {
    //设置跨域请求头
    response.addHeader("Access-Control-Allow-Origin", "*");
    
    // A path with fewer than two segments gives null here, which the factory turns into a null
    // handler and so the INVALID_FUNCTION reply.
    String function=this.getFunction(request);
    JSONObject params=this.readUrlParams(request);
    
    if(this.debug){
      log.info("["+function+"][HTTP METHOD: GET]");
      log.info("["+function+"][URL PARAMETERS]"+params);
    }
    
    // The factory builds a new handler instance on every call, so a handler's instance fields do
    // not carry over between requests.
    IRESTful rest=RESTfulFactory.getRESTFul(function);
    
    //创建输出流并输出处理的结果信息
    response.setCharacterEncoding("UTF-8");
    // A context-aware handler is given the raw request and response before the writer is taken and
    // before its verb method runs.
    if(rest!=null&&rest instanceof ContextRESTful){
      ((ContextRESTful)rest).setContext(request, response);
    }
    PrintWriter writer=response.getWriter();
    
    // The error reply still honours jsoncallback, so a JSONP client receives the error through its
    // callback.
    if(rest==null){
      String result=IRESTful.INVALID_FUNCTION.toString();
      if(params.has(JSONCALLBACK)){
        result=this.getJSONCallback(params.getString(JSONCALLBACK), result);
      }
      writer.write(result);
      writer.close();
      return;
    }
    String result=rest.doGet(params);
    if(result==null){
      result=IRESTful.BLANK.toString();
    }
    if(params.has(JSONCALLBACK)){
      result=this.getJSONCallback(params.getString(JSONCALLBACK), result);
    }
    writer.write(result);
    writer.close();
    if(this.debug){
      log.info("["+function+"][OUTPUT]\n"+result);
    }
    return;
  }
  
  /**
   * 处理POST请求
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
  {
    //设置跨域请求头
    response.addHeader("Access-Control-Allow-Origin", "*");

    String function=this.getFunction(request);
    // The body and URL parameters are passed to the handler as two separate objects and are never
    // merged.
    JSONObject body=this.readBody(request);
    JSONObject urlParams=this.readUrlParams(request);
    
    IRESTful rest=RESTfulFactory.getRESTFul(function);
    
    //创建输出流并输出处理的结果信息
    response.setCharacterEncoding("UTF-8");
    if(rest!=null&&rest instanceof ContextRESTful){
      ((ContextRESTful)rest).setContext(request, response);
    }
    PrintWriter writer=response.getWriter();
    
    // In debug mode the request is logged here only on the failure path; on success it is logged
    // inside the branch chosen below, so the logged method matches the handler method called.
    if(rest==null){
      if(this.debug){
        log.info("["+function+"][HTTP METHOD: POST]");
        log.info("["+function+"][URL PARAMETERS]"+urlParams);
        log.info("["+function+"][BODY]"+body);
        log.error("["+function+"]Invalid request in doPost()");
      }
      String result=IRESTful.INVALID_FUNCTION.toString();
      if(urlParams.has(JSONCALLBACK)){
        result=this.getJSONCallback(urlParams.getString(JSONCALLBACK), result);
      }
      writer.write(result);
      writer.close();
      return;      
    }
    // _method is read only from URL parameters and compared case-insensitively: _method=PUT routes
    // to doPut, _method=delete to doDelete, and any other value or none goes to doPost.
    String mtd=urlParams.has("_method")?urlParams.getString("_method"):null;
    String result=null;
    
    if("put".equalsIgnoreCase(mtd)){
      if(this.debug){
        log.info("["+function+"][HTTP METHOD: PUT]");
        log.info("["+function+"][URL PARAMETERS]"+urlParams);
        log.info("["+function+"][BODY]"+body);
      }
      result=rest.doPut(urlParams, body);
    }
    else if("delete".equalsIgnoreCase(mtd)){
      if(this.debug){
        log.info("["+function+"][HTTP METHOD: DELETE]");
        log.info("["+function+"][URL PARAMETERS]"+urlParams);
        log.info("["+function+"][BODY]"+body);
      }
      result=rest.doDelete(urlParams, body);
    }
    else{
      if(this.debug){
        log.info("["+function+"][HTTP METHOD: POST]");
        log.info("["+function+"][URL PARAMETERS]"+urlParams);
        log.info("["+function+"][BODY]"+body);
      }
      result=rest.doPost(urlParams, body);
    }

    if(result==null){
      result=IRESTful.BLANK.toString();
    }
    if(urlParams.has(JSONCALLBACK)){
      result=this.getJSONCallback(urlParams.getString(JSONCALLBACK), result);
    }
    writer.write(result);
    writer.close();
    if(this.debug){
      log.info("["+function+"][OUTPUT]\n"+result);
    }
    return;
  }
  
  /**
   * 处理PUT请求
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  public void doPut(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
  {
    //设置跨域请求头
    response.addHeader("Access-Control-Allow-Origin", "*");

    String function=this.getFunction(request);
    JSONObject body=this.readBody(request);
    JSONObject urlParams=this.readUrlParams(request);
    
    // Unlike doPost, this logs the request before the handler lookup, so debug output appears even
    // for an unknown function.
    if(this.debug){
      log.info("["+function+"][HTTP METHOD: PUT]");
      log.info("["+function+"][URL PARAMETERS]"+urlParams);
      log.info("["+function+"][BODY]"+body);
    }
    
    IRESTful rest=RESTfulFactory.getRESTFul(this.getFunction(request));
    
    //创建输出流并输出处理的结果信息
    response.setCharacterEncoding("UTF-8");
    if(rest!=null&&rest instanceof ContextRESTful){
      ((ContextRESTful)rest).setContext(request, response);
    }
    PrintWriter writer=response.getWriter();
    if(rest==null){
      if(this.debug){
        log.error("["+function+"]Invalid request in doPut()");
      }
      String result=IRESTful.INVALID_FUNCTION.toString();
      if(urlParams.has(JSONCALLBACK)){
        result=this.getJSONCallback(urlParams.getString(JSONCALLBACK), result);
      }
      writer.write(result);
      writer.close();
      return;
    }
    String result=rest.doPut(urlParams,body);
    if(result==null){
      result=IRESTful.BLANK.toString();
    }
    if(urlParams.has(JSONCALLBACK)){
      result=this.getJSONCallback(urlParams.getString(JSONCALLBACK), result);
    }
    writer.write(result);
    writer.close();
    if(this.debug){
      log.info("["+function+"][OUTPUT]\n"+result);
    }
    return;
  }
  
  /**
   * 处理DELETE请求
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  public void doDelete(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
  {
    //设置跨域请求头
    response.addHeader("Access-Control-Allow-Origin", "*");

    String function=this.getFunction(request);
    JSONObject body=this.readBody(request);
    JSONObject urlParams=this.readUrlParams(request);
    
    if(this.debug){
      log.info("["+function+"][HTTP METHOD: DELETE]");
      log.info("["+function+"][URL PARAMETERS]"+urlParams);
      log.info("["+function+"][BODY]"+body);
    }
    
    IRESTful rest=RESTfulFactory.getRESTFul(this.getFunction(request));
    
    //创建输出流并输出处理的结果信息
    response.setCharacterEncoding("UTF-8");
    if(rest!=null&&rest instanceof ContextRESTful){
      ((ContextRESTful)rest).setContext(request, response);
    }
    PrintWriter writer=response.getWriter();
    if(rest==null){
      if(this.debug){
        log.error("["+function+"]Invalid request in doDelete()");
      }
      String result=IRESTful.INVALID_FUNCTION.toString();
      if(urlParams.has(JSONCALLBACK)){
        result=this.getJSONCallback(urlParams.getString(JSONCALLBACK), result);
      }
      writer.write(result);
      writer.close();
      return;
    }
    // The body argument is null when the request has no body, so handlers must accept a null body.
    String result=rest.doDelete(urlParams,body);
    if(result==null){
      result=IRESTful.BLANK.toString();
    }
    if(urlParams.has(JSONCALLBACK)){
      result=this.getJSONCallback(urlParams.getString(JSONCALLBACK), result);
    }
    writer.write(result);
    writer.close();
    if(this.debug){
      log.info("["+function+"][OUTPUT]\n"+result);
    }
    return;
  }
  
  /**
   * 获取调用函数
   * @param request 请求
   * @return 调用函数
   */
  private String getFunction(HttpServletRequest request)
  {
    // Removes the context path: with context /app, /app/user/login/ becomes /user/login/; anything
    // shorter than two characters, such as / alone, has no function.
    String strURI=request.getRequestURI().trim().substring(request.getContextPath().length());
    if(strURI.length()<2){
      return null;
    }
    // Trimming slashes gives user/login; a slash must then remain, so a single segment such as
    // user returns null.
    strURI=strURI.replaceAll("^/+|/+$", "");
    int nIndex=strURI.indexOf("/", 1);
    if(nIndex<=0){
      return null;
    }
    // Each remaining slash becomes a dot, so user/login maps to the configuration key user.login
    // and a/b/c to a.b.c.
    return strURI.replace('/', '.');
  }
  
  /**
   * 读取URL参数
   * @param request 请求
   * @return URL参数
   * @throws IOException
   */
  private JSONObject readUrlParams(HttpServletRequest request) throws IOException
  {
    JSONObject params=new JSONObject();
    // getParameter yields only the first value of a repeated key, so ?id=1&id=2 stores id as 1;
    // every value is stored as a string.
    Enumeration<String> er=request.getParameterNames();
    while(er!=null&&er.hasMoreElements()){
      String key=er.nextElement();
      String value=request.getParameter(key);
      params.put(key, value);
    }
    return params;
  }
  
  /**
   * 读取请求的BODY内容
   * @param request 请求
   * @return BODY内容
   * @throws IOException
   */
  private JSONObject readBody(HttpServletRequest request) throws IOException
  {
    JSONObject json=null;
    InputStream is=null;
    byte[]body=null;
    try
    {
      is=request.getInputStream();
      if(is==null){
        return json;
      }
      body=LogicUtility.readInputStream(is);
    }
    catch(Exception ex)
    {
      // Any read failure is rethrown as IOException with the cause attached and leaves the verb
      // method.
      throw new IOException("读取请求内容出错", ex);
    }
    finally
    {
      if(is!=null){
        is.close();
      }
    }
    // A missing or empty body yields null rather than an empty object.
    if(body==null||body.length==0){
      return json;
    }
    String s=new String(body, "UTF-8");
    try
    {
      // Formats are tried in order, JSON then XML then form pairs; a failure just clears json so
      // the next format is tried.
      json=new JSONObject(s);
    }
    catch(Exception ex)
    {
      json=null;
    }
    try
    {
      if(json==null){
        // Runs only when JSON parsing failed; elements become keys, so <a>x</a> gives an object
        // with key a.
        json=XML.toJSONObject(s);
      }
    }
    catch(Exception ex)
    {
      json=null;
    }
    // Form decoding also runs when a parser succeeded but produced no keys, such as the body {}.
    if(json==null||json.keySet().isEmpty()){
      String[]ss=LogicUtility.splitString(s,"&");
      if(ss!=null&&ss.length>0){
        json=new JSONObject();
        for(int i=0;i<ss.length;i++){
          String temp=ss[i];
          // Pieces such as flag or =2 are skipped; a repeated key keeps its last value because put
          // replaces it.
          if(temp==null||temp.indexOf("=")<=0){
            continue;
          }
          int index=temp.indexOf("=");
          String key=temp.substring(0, index);
          // Only the value is URL-decoded, so b=x%20y+z stores b as x y z while keys stay as
          // written.
          String value=URLDecoder.decode(temp.substring(index+1), "UTF-8");
          json.put(key, value);
        }
      }
    }
    return json;
  }
  
  /**
   * 构造返回结果的JSONCALLBACK形式的结果
   * @param callback
   * @param result
   * @return
   */
  private String getJSONCallback(String callback,String result)
  {
    //只保留合法的函数名字符，防止脚本注入
    String safeCallback=callback==null?null:callback.replaceAll("[^\\w$.]", "");
    StringBuffer sb=new StringBuffer();
    sb.append(safeCallback).append("(");
    // The result goes in as a quoted string, not an object literal: callback cb and result {"a":1}
    // produce cb("{\"a\":1}"), so the client must parse the string itself.
    sb.append(JSONObject.quote(result));
    sb.append(")");
    return sb.toString();
  }
}
