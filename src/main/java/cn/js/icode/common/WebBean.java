/*
 * Base for page beans that run one request through a fixed sequence in process: copy request
 * parameters into public fields, open a SQLHelper with auto-commit off when a datasource URL is
 * configured, call the subclass's execute, commit, then publish every public field as a request
 * attribute. Any Throwable stops the sequence and its message is set on the request, and the
 * helper is closed in all cases. When a message is present at the end, the request is forwarded to
 * the common message page, so subclasses report errors by throwing or by calling setMessage.
 */
package cn.js.icode.common;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.util.DataShaper;
import cn.js.icode.common.data.util.Transport;
import cn.js.icode.common.exception.ICodeException;
import cn.js.icode.common.sql.SQLHelper;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web请求Bean，用于所有WEB的请求处理。
 */
public abstract class WebBean {
	private final static Log log = LogFactory.getLog(WebBean.class);
	/**
	 * Decided once when the class loads from whether application.druid.url is set; without it
	 * sqlHelper stays null during execute.
	 */
	private static boolean useDatabase = Config.getProperty("application.druid.url") != null;		// 是否使用数据库
	/**
	 * When false, process skips copying request parameters into fields.
	 */
	private boolean readRequest = true;								// 是否读取请求参数到bean中
	
	protected static final String MESSAGE_URL              = "/common/message.jsp";
	protected static final String MESSAGE_URL_REFRESH              = "/common/message.jsp?refreshOpener=true";
	
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	
	/** 当前数据库操作助手 **/
	protected SQLHelper sqlHelper = null;

	/** 当前登陆用户信息 **/
	protected <T> T getCurrentUser(Class<T> cls) {
		// The user is stored as a JSONObject request attribute and converted to the given class;
		// with no attribute the result is null.
		JSONObject json = (JSONObject)request.getAttribute(Constants.KEY_CURRENT_USER);
		if(json == null)
			return null;
		return JSONObject.toJavaObject(json, cls);
	}
	
	/** 判断当前访问是否为get请求 **/
	protected boolean isGet() {
		return "get".equalsIgnoreCase(request.getMethod());
	}
	
	/** 给用户请求的页面的message属性值设置提供方法 **/
	protected void setMessage(String msg) {
		request.setAttribute(Constants.KEY_MESSAGE, msg);
	}

	/** 临时存放页面数据 **/
	protected Map<String, Object> datas = null;
	
	/**
	 * 构造函数
	 * @param pageContext pageContext对象，用于获取WEB服务器关联信息
	 */
	public WebBean(PageContext pageContext) {
		this.request = (HttpServletRequest)pageContext.getRequest();
		this.response = (HttpServletResponse)pageContext.getResponse();
	}

	/**
	 * 构造函数
	 * @param pageContext pageContext对象，用于获取WEB服务器关联信息
	 */
	public WebBean(PageContext pageContext,boolean readRequest) {
		this.request = (HttpServletRequest)pageContext.getRequest();
		this.response = (HttpServletResponse)pageContext.getResponse();
		this.readRequest = readRequest;
	}

	/**
	 * 每次运行时的核心方法，它负责整个Bean运行事务处理，
	 * 重载自己的属性和方法一般不用重载该函数。
	 */
    public void process() {
    	// A new map on each call, filled from the request before fields are bound.
    	datas = new HashMap<String, Object>();
    	
    	try {
    		if(readRequest) {
    			Transport.transport(request, datas);
    	        requestToObject(datas);
    		}
    		
	        if(useDatabase) {
	    		sqlHelper = new SQLHelper();
	    		// With auto-commit off, every statement run in execute is committed together, and
	    		// only after execute returns normally.
	    		sqlHelper.setAutoCommit(false);
	        }

	        execute();

	        if(useDatabase)
	        	sqlHelper.commit();

	        // Runs after commit, so a field read failure here becomes a page message even though
	        // the data is already committed.
	        passPageData();
		} catch (Throwable th) {
			th.printStackTrace();
			setMessage(th.getMessage() != null ? th.getMessage() : th.toString());
			// Only unexpected exceptions are logged as fatal; an ICodeException or an Error shows
			// up only as the page message.
			if(!(th instanceof ICodeException) && !(th instanceof java.lang.Error))
				log.fatal("Error occured in WebBean.onUnLoad()",th);
		}
		finally {
	        // Close runs whether execute succeeded or not, and its errors are ignored so they
	        // cannot replace the message already set.
	        if(sqlHelper != null) {
	        	try {
	        		sqlHelper.close();
	        	}
	        	catch(Exception ex) {}
	        }
		}
        
        // A message from setMessage or from a caught exception sends the request to MESSAGE_URL.
        if(request.getAttribute(Constants.KEY_MESSAGE) != null)
        	forward(MESSAGE_URL);
    }

    /** 当前操作员所使用的Web操作代码 **/
    protected abstract void execute() throws ICodeException;
    
    /** 从request对象中获取参数放到bean中 **/
    private void requestToObject(Map<String, Object> map) {
        Set<String> keys = map.keySet();
        
        Object objValue = null;
        for(String strKey : keys) {
            objValue = map.get(strKey);
            // Null values are skipped, so a field keeps its default when the map holds null for
            // it.
            if(objValue == null)
            	continue;
            DataShaper.writeField(this,strKey,objValue);
        }
    }
    
    /** 将页面数据传入给JSP **/
    private void passPageData() throws IllegalArgumentException,
			IllegalAccessException {
		// getFields returns public fields only, inherited ones included, so public subclass fields
		// such as UploadBean's become request attributes under their own names.
		final Field[] fs = this.getClass().getFields();
		for(int i=0;fs!=null&&i<fs.length;i++) {
			String name = fs[i].getName();
			Object value = fs[i].get(this);
			
			request.setAttribute(name, value);
		}
	}

    /** 转向到指定的Url，目标与当前地址相同时不转向，防止页面死循环。 **/
    protected void forward(String strUrl) {
        String fromUrl = request.getRequestURL().toString();
        try {
			URL url1 = new URL(fromUrl);
			// The target is resolved against the current URL; an identical result returns without
			// forwarding, and a malformed URL just falls through to the forward.
			URL url2 = new URL(url1,strUrl);
			if(url1.equals(url2)) return;
		}
		catch (MalformedURLException e) {
		}
        
        try {
			RequestDispatcher rd = request.getRequestDispatcher(strUrl);
			rd.forward(request,response);	
		}
		catch (Exception e) {
			// Forward failures are logged and not thrown to the caller.
			log.error("转向到 " + strUrl + " 出错", e);
			return;
		}
    }
	
	/**
	 * 返回当前Http访问的Url
	 *
	 */
	protected String getApplicationUrl() {
		String protocol = request.getScheme().toLowerCase();
		if(protocol.startsWith("https"))
			protocol = "https";
		else
			protocol = "http";
		
		String host = request.getServerName();
		int port = request.getServerPort();
		String context = request.getContextPath();
		
		String url = protocol + "://" + host;
		if((protocol.equals("http") && port==80)||(protocol.equals("https") && port==443)) {
		}
		else
			url+=":"+port;
			
		if(context!=null && context.length()>0) {
			if(!context.startsWith("/"))
				url+="/";
			url+=context+"/";
		}
		else
			url+="/";
		
		return url;
	}
	
	/** 
	 * 返回当前应用程序的根地址，不带 http://host/channel/，只有具体信息。
	 * 比如 D:/product/iCode4.0/application/
	 */
	protected String getApplicationRoot() {
		String fileSep = System.getProperty("file.separator");

		String root = request.getSession().getServletContext().getRealPath("/");
		// A platform separator is added when the real path lacks one, so callers can append file
		// names directly.
		if(!root.endsWith(fileSep))
			root += fileSep;
		
		return root;
	}
	
	protected void logHistory(String moduleName, String pojoName, Object recordId, String recordName) throws ICodeException {
		
	}
}
