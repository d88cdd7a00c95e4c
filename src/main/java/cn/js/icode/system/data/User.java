/*
 * Bean for the signed-in user's id, role ids and organization scope; every field starts null and
 * is filled only through the setters.
 */
package cn.js.icode.system.data;

import java.util.Set;

/**
 * 当前登录用户，由Cookie中的用户信息（JSON）生成
 */
public class User {
	private Long id = null;
	private Set<Long> roleIds = null;
	private OrganzationScope organzationScope = null;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Set<Long> getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(Set<Long> roleIds) {
		this.roleIds = roleIds;
	}

	public OrganzationScope getOrganzationScope() {
		return organzationScope;
	}

	public void setOrganzationScope(OrganzationScope organzationScope) {
		this.organzationScope = organzationScope;
	}
}
