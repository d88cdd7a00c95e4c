/*
 * Builds the organization scope for one fixed user id and prints its SQL fragment inside brackets.
 */
package cn.js.tools;

import cn.js.icode.system.data.OrganzationScope;
import cn.js.icode.system.service.UserService;

public class UserOrganizationIdsTest {
	public static void main(String[] args) {
		OrganzationScope ss=UserService.getOrganizationScope(1042765789025083392L);
		System.out.print("["+ss.toSQLWhere()+"]");
	}
}
