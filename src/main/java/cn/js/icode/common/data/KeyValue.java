/*
 * Immutable pair of an untyped key and its display value, both set once in the constructor.
 */
package cn.js.icode.common.data;

/**
 * 键值对：键及其显示的值，用于字典序列等。
 */
public class KeyValue {
	private Object key = null;
	private Object value = null;

	public KeyValue(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
