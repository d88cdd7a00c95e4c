/*
 * Sets the request character encoding for every request mapped to *.do, then passes it down the
 * chain, so parameters read later are decoded with one fixed charset. The charset comes from the
 * filter's encoding init parameter, read once in init, and falls back to UTF-8 when that parameter
 * is missing or empty. doFilter relies on init having run first.
 */
package cn.js.icode.common.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;

/**
 * 解决POST方式乱码、以及应用中其它方式中文传参乱码的问题。
 * 
 * 使用该过滤器将请求转换成指定的字符集编码。
 * 
 */
@WebFilter(filterName = "EncodingFilter", urlPatterns = "*.do")
public class EncodingFilter implements Filter {
	/**
	 * 默认编码。
	 */
	private final static String DEFAULT_ENCODEING = "UTF-8";

	/**
	 * 使用这里设置的字符集编码。默认UTF-8。
	 */
	private String encoding = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		encoding = filterConfig.getInitParameter("encoding");
		if (encoding == null || "".equals(encoding)) {
			encoding = DEFAULT_ENCODEING;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		// This must run before any parameter or body is read further down the chain, because the
		// servlet container ignores a new encoding once the request has been read.
		servletRequest.setCharacterEncoding(encoding);
		chain.doFilter(servletRequest, servletResponse);
	}
}
