package cn.js.icode.common.exp;

public interface IDataTransformation {

	/**
	 * @param obj the value of column in the current row
	 * @param objRow the row of resultset
	 * @return the value to write in place of obj
	 */
	Object transform(Object obj, Object objRow);
	
	
	
}
