/*
 * Exporter contract: list columns as key-value pairs, select columns by code, then export to a
 * string.
 */
package cn.js.icode.common.exp;

import cn.js.icode.common.data.KeyValue;
import cn.js.icode.common.exception.ICodeException;

import java.util.List;

public interface IExporter {

	public List<KeyValue> getColumnList();

	public void selectColumn(String columnCodes);

	public String export() throws ICodeException;
}
