/*
 * Checked exception whose message is meant to be shown to users, or which wraps a cause.
 */
package cn.js.icode.common.exception;

/**
 * 业务异常，带有提示给用户的消息。
 */
public class ICodeException extends Exception {
	private static final long serialVersionUID = 2936217418523170181L;

	public ICodeException(String message) {
		super(message);
	}

	public ICodeException(Throwable cause) {
		super(cause);
	}
}
