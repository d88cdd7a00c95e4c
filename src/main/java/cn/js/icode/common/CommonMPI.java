/*
 * Collects static helpers shared by the web layer: 1-based dictionary lists from string arrays,
 * attachment files under a configured directory, random codes, request URL and client IP lookup, a
 * lazily created sequence generator, and the cached console root used by remote services.
 * Attachment paths follow root/table/[yearMonth/]pk.dat, and the write, read and delete methods
 * each rebuild that path, so they reach the same file only when given the same table, date and
 * key. SQL fragments for null handling and the current time are picked once from the database name
 * when the class loads.
 */
package cn.js.icode.common;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.data.KeyValue;
import cn.js.icode.common.data.generator.Sequence;
import cn.js.icode.common.exception.ICodeException;
import cn.js.icode.common.file.FileReader;
import cn.js.icode.common.file.FileWriter;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.sql.SQLPool;
import cn.js.icode.common.utility.LogicUtility;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

/**
 * Common业务服务
 *
 */
public final class CommonMPI {
	private static Logger log = Logger.getInstance(CommonMPI.class);

	private static Sequence sequenceInstance = null;

	/**
	 * Order matters: getDictionaryList numbers entries from 1, so index 0 becomes flag 1 and index
	 * 1 becomes flag 2.
	 */
	private final static String[] sexFlags = new String[]{"男", "女"};

	/**
	 * Evaluated once at class load; Oracle gets NVL, MySQL gets IFNULL, and any other name,
	 * matched without regard to case, gets ISNULL.
	 */
	public final static String ISNULL = "Oracle".equalsIgnoreCase(SQLPool.getDatabaseName()) ?"NVL" : ("MySQL".equalsIgnoreCase(SQLPool.getDatabaseName()) ?"IFNULL" : "ISNULL");

	/**
	 * Follows the same rule as ISNULL: Oracle gets SYSDATE, MySQL gets NOW(), and every other
	 * database name gets getDate().
	 */
	public final static String NOW = "Oracle".equalsIgnoreCase(SQLPool.getDatabaseName()) ?"SYSDATE" : ("MySQL".equalsIgnoreCase(SQLPool.getDatabaseName()) ?"NOW()" : "getDate()");

	/**
	 * 返回 性别 序列
	 *
	 */
	public static List<KeyValue> getSexList() {
		return getDictionaryList(sexFlags);
	}
		
	/**
	 * 返回指定标志位的 性别 名称
	 *
	 * @param sexFlag 性别标志
	 */
    public static String getSexName(Integer sexFlag) {
    	return getDictionaryName(sexFlags, sexFlag);
	}

	/**
	 * 返回 布尔值 序列
	 *
	 */
	public static List<KeyValue> getBooleanList() {
		// Keys here are Boolean objects, unlike getDictionaryList, which uses 1-based Integer
		// keys.
		List<KeyValue> lst = new ArrayList<KeyValue>();
			
		KeyValue kv1 = new KeyValue(new Boolean(true), "是");
		lst.add(kv1);
		
		KeyValue kv2 = new KeyValue(new Boolean(false), "否");
		lst.add(kv2);

		return lst;
	}

	/**
	 * 返回 有效性 序列
	 *
	 */
	public static List<KeyValue> getActiveList() {
		List<KeyValue> lst = new ArrayList<KeyValue>();
			
		KeyValue kv1 = new KeyValue(new Boolean(true), "有效");
		lst.add(kv1);
		
		KeyValue kv2 = new KeyValue(new Boolean(false), "无效");
		lst.add(kv2);

		return lst;
	}

	/**
	 * 返回指定字符串数组的字典序列
	 *
	 * @param arr 字符串数组
	 */
	public static List<KeyValue> getDictionaryList(String[] arr) {
		List<KeyValue> lst = new ArrayList<KeyValue>();
		
		// A null array gives an empty list rather than an error, because the null test is part of
		// the loop condition.
		for(int i=0;arr!=null&&i<arr.length;i++) {
			KeyValue kv = new KeyValue(new Integer(i+1), arr[i]);
			lst.add(kv);
		}
		
		return lst;
	}

	/**
	 * 返回指定字符串数组中指定序号（从1开始）的值
	 *
	 * @param arr 字符串数组
	 * @param flag 序列值
	 */
	public static String getDictionaryName(String[] arr, Integer flag) {
        if(arr == null) 
        	return null;
        
        // A null flag becomes 0 and then -1 after the decrement, so it fails the range check and
        // returns null; flag 2 with a two-element array reads arr[1].
        int nIndex = flag == null ? 0: flag.intValue();
        nIndex--;
            
        if(nIndex < 0 || nIndex >= arr.length)
        	return null;
        
        return arr[nIndex];
	}

	/** 保存指定表的主键的文件，设置为关联文件 **/
	public static void writeAttachFile(String tableName, Date dt, String pkValue, byte[] content) throws IOException {
		String root = Config.getProperty("file.attachment.directory");
		if(root==null)
			throw new IOException("为了存放记录关联文件，请在application.properties文件中配置{file.attachment.directory}目录！");
		
		// The date only adds a year-month subfolder, and a null date keeps files directly under
		// the table folder, so reads and deletes must pass the same date or null.
		String dir = root + "/" + tableName + "/";
		if(dt != null)
			dir = dir + LogicUtility.getYearMonth(dt) + "/";

		File f = new File(dir);
		// Creates every missing parent folder; the return value of mkdirs is not checked.
		if(!f.exists())
			f.mkdirs();
			
		try {
	        // The name is the key value plus ".dat", the same path that readAttachFile and
	        // deleteAttachFile build.
	        FileWriter fw = new FileWriter(dir + pkValue + ".dat");
	        fw.writeBytes(content);
		}
		catch(IOException e) {
			throw e;
		}
	}
	
	/** 返回指定表的主键的文件关联文件 **/
	public static byte[] readAttachFile(String tableName, Date dt, String pkValue) throws IOException {
		String root = Config.getProperty("file.attachment.directory");
		if(root==null)
			throw new IOException("在application.properties文件中没有配置{file.attachment.directory}目录！");
		
		String file = root+"/" + tableName + "/";
		if(dt != null)
			file = file + LogicUtility.getYearMonth(dt) + "/";
		file = file + pkValue + ".dat";

		File f = new File(file);
		// A missing file returns null rather than throwing, so callers must treat null as no
		// attachment.
		if(!f.exists())
			return null;
			
		byte[] by = null;
		try {
			FileReader reader = new FileReader(file);
			by = reader.readBytes();
		}
		catch(IOException e) {
			throw e;
		}
		
		return by;
	}
	
	/** 删除指定表的主键的文件关联文件 **/
	public static boolean deleteAttachFile(String tableName, Date dt, String pkValue) throws IOException {
		String root = Config.getProperty("file.attachment.directory");
		if(root==null)
			throw new IOException("在application.properties文件中没有配置{file.attachment.directory}目录！");
		
		String file = root+"/" + tableName + "/";
		if(dt != null)
			file = file + LogicUtility.getYearMonth(dt) + "/";
		file = file + pkValue + ".dat";

		File f = new File(file);
		// False is returned both when the file is absent and, below, when File.delete fails.
		if(!f.exists())
			return false;

		f = new File(file);
		return f.delete();
	}

	/**
	 * 返回指定长度的随机字符串 
	 *
	 * @param length 长度
	 */
   	public static String getRandomString(int length) {
    	// Each position is drawn on its own from this set with SecureRandom, so a length of zero
    	// or less gives an empty string.
    	String codeSerial = "123456789abcdefghkmnpqrstwxyABCDEFGHKLMNPQRSTWXY";	//校验码字符
		Random random = new SecureRandom();
        int n = codeSerial.length();
        StringBuffer code = new StringBuffer();
        for(int i=0;i<length;i++) {
        	code.append(codeSerial.charAt(random.nextInt(n)));
        }
        
        return code.toString();
	}
	
	/**
	 * 返回指定长度的随机数组成的字符串 
	 *
	 * @param length 长度
	 */
   	public static String getRandomNumber(int length) {
    	// Digits include 0, so the result can start with zero and should be kept as a string, not
    	// parsed to a number.
    	String serial = "0123456789";	//校验码字符
		Random random = new SecureRandom();
        int n = serial.length();
        StringBuffer code = new StringBuffer();
        for(int i=0;i<length;i++) {
        	code.append(serial.charAt(random.nextInt(n)));
        }
        
        return code.toString();
	}

	/**
	 * 返回当前Http访问的Url
	 *
	 */
	public static String getApplicationUrl(HttpServletRequest request) {
		// Any scheme starting with "https" becomes https and every other scheme becomes http.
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
	 * 生成下一个序列
	 */
	public static synchronized long generateSequenceId() {
		// The method is synchronized, so concurrent first calls create only one Sequence and ids
		// are drawn one at a time.
		if(sequenceInstance == null)
			sequenceInstance = new Sequence();
		
		return sequenceInstance.nextId();
	}
	
	/** 读取客户IP值 **/
    public static String getRequestIP(HttpServletRequest request) {
    	// Headers are tried in the order x-forwarded-for, Proxy-Client-IP, WL-Proxy-Client-IP, and
    	// each is skipped when absent, empty or "unknown", with the socket address as the last
    	// fallback; the x-forwarded-for value is returned whole, so it may hold a comma-separated
    	// list.
    	String ip = request.getHeader("x-forwarded-for");
    	if(ip==null||ip.length()==0||"unknown".equalsIgnoreCase(ip)) {
    		ip = request.getHeader("Proxy-Client-IP");
    	}
    	
    	if(ip==null||ip.length()==0||"unknown".equalsIgnoreCase(ip)) {
    		ip = request.getHeader("WL-Proxy-Client-IP");
    	}
    	
    	if(ip==null||ip.length()==0||"unknown".equalsIgnoreCase(ip)) {
    		ip = request.getRemoteAddr();
    	}

    	return ip;
    }
    
    /**
     * Holds the root once found; the "/" fallback is not stored, so an unset property is read and
     * logged again on every call.
     */
    private static String CONSOLE_ROOT = null;
    /** 读取 console.root 配置的访问根地址 **/
    public static String getConsoleRoot() {
    	if(CONSOLE_ROOT != null)
    		return CONSOLE_ROOT;
    	
    	String consoleRoot = Config.getProperty("console.root");
    	if(consoleRoot==null || consoleRoot.trim().length() == 0) {
    		log.log(9994, "当前应用未配置 console.root 参数，无法定位权限管理系统的根地址");
    		return "/";
    	}
    	
    	// The trailing slash lets callers append a relative path such as "api/basis/getFullName"
    	// directly.
    	if(!consoleRoot.endsWith("/"))
    		consoleRoot += "/";
    	
    	CONSOLE_ROOT = consoleRoot;
    	return CONSOLE_ROOT;
    }
    
    /** 返回指定账户的临时文件路径 **/
    public static String getAccountTemporaryFile(Object accountId) throws ICodeException {
    	if(accountId == null)
    		throw new ICodeException("指定的账户编号为空！");
    	
    	String root = Config.getProperty("file.attachment.directory");
    	if(root == null || root.trim().length()==0)
    		throw new ICodeException("在 application.properties 文件中没有配置 附件文件根目录（KEY: file.attachment.directory）！");
    	
    	// A separator is added only when neither slash style ends the root, so "/data" and
    	// "/data/" both lead to the same Temp folder.
    	if(!root.endsWith("/") && !root.endsWith("\\"))
    		root += File.separator;
    	
    	String tempFolder = root + "Temp" + File.separator;
    	File folder = new File(tempFolder);
    	if(!folder.exists())
    		folder.mkdirs();
    	
    	// One temporary file per account, e.g. root "/data" and id 42 give "/data/Temp/42.dat"
    	// where the separator is "/".
    	return tempFolder + accountId + ".dat";
    }
}
