/*
 * Lazily loads application.properties from the classpath as UTF-8 on the first lookup and answers
 * every later lookup from that same Properties object.
 */
package cn.js.icode.common.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 应用配置：读取类路径中的 application.properties 文件（UTF-8编码），只读取一次。
 */
public final class Config {
	/**
	 * If the resource is missing or loading throws, lookups keep using whatever was loaded,
	 * possibly nothing, and no reload is attempted.
	 */
	private static Properties properties = null;

	/**
	 * 返回指定键的配置值，没有配置时返回null
	 * @param key 配置的键
	 */
	public static synchronized String getProperty(String key) {
		if(properties == null) {
			properties = new Properties();
			InputStream is = Config.class.getClassLoader().getResourceAsStream("application.properties");
			if(is != null) {
				try {
					properties.load(new InputStreamReader(is, "UTF-8"));
					is.close();
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		return properties.getProperty(key);
	}
}
