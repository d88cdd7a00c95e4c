package cn.js.icode.common.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日志：按代码记录消息或异常，通过 commons-logging 输出。
 */
public final class Logger {
	private Log log = null;

	private Logger(Class<?> cls) {
		log = LogFactory.getLog(cls);
	}

	/**
	 * 返回指定类的日志
	 * @param cls 记录日志的类
	 */
	public static Logger getInstance(Class<?> cls) {
		return new Logger(cls);
	}

	/**
	 * 记录消息
	 * @param code 日志代码
	 * @param message 消息
	 */
	public void log(int code, String message) {
		log.info("[" + code + "] " + message);
	}

	/**
	 * 记录异常及其堆栈
	 * @param code 日志代码
	 * @param th 异常
	 */
	public void log(int code, Throwable th) {
		log.error("[" + code + "] " + th.getMessage(), th);
	}
}
