package cn.js.icode.common.config;

public final class Constants {

	/**
	 * 当前登录用户的标识
	 * 当前登录用户
	 */
	public static String KEY_CURRENT_USER = "KEY_CURRENT_USER";

	/**
	 * organization of current user or extra organization of current user.
	 */
	public static String KEY_ORGANIZATION_SCOPE = "KEY_ORGANIZATION_SCOPE";

	/**
	 * message content.
	 */
	public static String KEY_MESSAGE = "KEY_MESSAGE";

	/**
	 * 验证码标识
	 */
	public static final String VALIDATION_CODE = "KEY_VALIDATION_CODE";

	/**
	 * 导出器的标识
	 */
	public static final String EXPORTER = "KEY_EXPORTER";

	/**
	 * 结果的标签：分页器
	 */
	public static final String PAGINATION = "pagination";

	/**
	 * 错误代码
	 */
	public static final String RESULT_CODE = "resultCode";

	/**
	 * 数据
	 */
	public static final String RESULT_DATA = "resultData";

	/**
	 * 列表
	 */
	public static final String RESULT_LIST = "resultList";


	/**
	 * 默认页大小
	 */
	public static final int PAGE_SIZE = 10;

	/**
	 * 行分隔符
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");



}
