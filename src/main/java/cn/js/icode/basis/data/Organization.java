/*
 * Plain holder of an organization's id, parent id, name and active flag.
 */
package cn.js.icode.basis.data;

/**
 * 机构（由权限管理系统提供）
 */
public class Organization {
	public Long id = null;
	public Long parentId = null;
	public String name = null;
	public Boolean active = null;
}
