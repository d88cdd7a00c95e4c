/*
 * Service response that carries, besides status code and message, one typed payload that stays
 * null until setDto is called.
 */
package cn.js.icode.common.data.response;

/**
 * 带有数据（dto）的服务响应
 */
public class DTOResponse<T> extends ResponseBase {
	private T dto = null;

	public DTOResponse(int statusCode, String message) {
		super(statusCode, message);
	}

	public T getDto() {
		return dto;
	}

	public void setDto(T dto) {
		this.dto = dto;
	}
}
