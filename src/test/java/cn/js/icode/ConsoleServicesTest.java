/*
 * Tests OrganizationService, UserService and AuditTaskService against the local TestConsole, each
 * route answering one console endpoint with a dto built from the request parameters. HITS counts
 * requests per path, which lets the tests prove that repeated lookups are served from a cache.
 * Routes are registered in startConsole before any test, except the audit-task routes, which that
 * test adds itself and later removes to check the results on a 404.
 */
package cn.js.icode;

import static org.junit.Assert.*;

import cn.js.icode.basis.data.Organization;
import cn.js.icode.basis.service.OrganizationService;
import cn.js.icode.config.data.AuditTask;
import cn.js.icode.config.service.AuditTaskService;
import cn.js.icode.system.data.OrganzationScope;
import cn.js.icode.system.service.UserService;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** OrganizationService、UserService、AuditTaskService 调用控制台的接口。 */
public class ConsoleServicesTest {

	@BeforeClass
	public static void startConsole() throws Exception {
		// start returns early when the server is already running, so other test classes sharing it
		// do not fail here.
		TestConsole.start();
		// Echoes the requested organizationId as id, so getObject(5L) comes back with id 5.
		TestConsole.ROUTES.put("api/basis/getOrganization", p -> JSON.parseObject("{\"id\":" + p.get("organizationId") + ",\"parentId\":1,\"name\":\"销售部\",\"active\":true}"));
		TestConsole.ROUTES.put("api/basis/getFullName", p -> "总部/销售部" + p.get("organizationId"));
		// containsInactive=true answers five ids and anything else three, so the two calls can be
		// told apart.
		TestConsole.ROUTES.put("api/basis/getAllOrganizationIds", p -> "true".equals(p.get("containsInactive")) ? Arrays.asList(1, 2, 3, 4, 5) : Arrays.asList(1, 2, 3));
		TestConsole.ROUTES.put("api/basis/refreshOrganizationRoot", p -> true);
		// User 7 gets only organization 2, user 9 gets null, and any other user gets 1 to 4.
		TestConsole.ROUTES.put("api/user/getPermissionOrganizationIds", p -> "7".equals(p.get("userId")) ? Arrays.asList(2) : "9".equals(p.get("userId")) ? null : Arrays.asList(1, 2, 3, 4));
	}

	@Test
	public void organizationsAreFetchedAndCached() {
		Organization o = OrganizationService.getObject(5L);
		assertEquals(Long.valueOf(5), o.id);
		assertEquals(Long.valueOf(1), o.parentId);
		assertEquals("销售部", o.name);
		assertTrue(o.active);
		// The second lookup of 5 must not reach the console, so the hit count stays at 1.
		assertEquals(Long.valueOf(5), OrganizationService.getObject(5L).id);
		assertEquals(Integer.valueOf(1), TestConsole.HITS.get("api/basis/getOrganization"));

		assertEquals("总部/销售部6", OrganizationService.getFullName(6L));
		assertEquals("总部/销售部6", OrganizationService.getFullName(6L));
		assertEquals(Integer.valueOf(1), TestConsole.HITS.get("api/basis/getFullName"));
		// Id 0 is expected to give null.
		assertNull(OrganizationService.getObject(0L));

		// Ids come back as Long; comparing as sets ignores their order.
		assertEquals(new HashSet<Object>(Arrays.asList(1L, 2L, 3L, 4L, 5L)), new HashSet<Object>(OrganizationService.getAllIds(true)));
		assertEquals(3, OrganizationService.getAllIds(false).size());
		OrganizationService.refreshRoot();
		assertEquals(Integer.valueOf(1), TestConsole.HITS.get("api/basis/refreshOrganizationRoot"));
	}

	@Test
	public void userScopeTakesTheSmallerSide() {
		assertEquals(new HashSet<Long>(Arrays.asList(2L)), UserService.getPermissionOrganizationIds(7L));
		// For user 7 the scope lists the permitted id directly, giving in (2).
		OrganzationScope few = UserService.getOrganizationScope(7L);
		assertEquals(" in (2)", few.toSQLWhere());
		// User 8 holds 1 to 4 of the five ids, so excluding the single remaining id, 5, is the
		// shorter clause.
		OrganzationScope many = UserService.getOrganizationScope(8L);
		assertFalse(many.isIn());
		assertEquals(" not in (5)", many.toSQLWhere());
		// A null permission list gives a scope whose SQL condition is null.
		assertNull(UserService.getOrganizationScope(9L).toSQLWhere());

		// A fresh scope gives null, but after setIn(false) with no ids it gives an empty string.
		OrganzationScope empty = new OrganzationScope();
		assertNull(empty.toSQLWhere());
		empty.setIn(false);
		assertEquals("", empty.toSQLWhere());
	}

	@Test
	public void auditTasksPassTheirParameters() {
		// Answers 2 only when all three parameters arrive as expected, so a wrong parameter shows
		// up as 0.
		TestConsole.ROUTES.put("api/config/createAuditTasks", p -> "100".equals(p.get("applicantId")) && "LEAVE".equals(p.get("bizCode")) && "B1".equals(p.get("bizNo")) ? 2 : 0);
		TestConsole.ROUTES.put("api/config/getMyAuditTaskList", p -> Arrays.asList(task(p)));
		TestConsole.ROUTES.put("api/config/getMyAuditTaskCount", p -> "false".equals(p.get("hasAudited")) ? 3 : 0);
		TestConsole.ROUTES.put("api/config/hasPendingAuditTask", p -> "B1".equals(p.get("bizNo")));
		TestConsole.ROUTES.put("api/config/getBillAuditTaskList", p -> Arrays.asList(task(p), task(p)));
		TestConsole.ROUTES.put("api/config/getBillAuditTaskHtml", p -> "<table><tr><td>" + p.get("bizNo") + "</td></tr></table>");
		TestConsole.ROUTES.put("api/config/deletePendingTasks", p -> 2);

		assertEquals(2, AuditTaskService.createTasks(100L, "LEAVE", "B1"));
		// task() puts pageNo/pageSize into bizNo, so 2/10 proves the paging values were sent.
		List<AuditTask> mine = AuditTaskService.getMyAuditTaskList(9L, "LEAVE", true, 2, 10);
		assertEquals(1, mine.size());
		assertEquals(Long.valueOf(9), mine.get(0).auditUserId);
		assertEquals("LEAVE", mine.get(0).bizCode);
		assertEquals("2/10", mine.get(0).bizNo);
		assertTrue(mine.get(0).audited);
		assertEquals(3, AuditTaskService.getMyAuditTaskCount(9L, "LEAVE", false));
		assertTrue(AuditTaskService.hasPendingAuditTask(9L, "LEAVE", "B1"));
		assertFalse(AuditTaskService.hasPendingAuditTask(9L, "LEAVE", "B2"));
		assertEquals(2, AuditTaskService.getBillAuditTaskList("LEAVE", "B1").size());
		assertEquals("<table><tr><td>B1</td></tr></table>", AuditTaskService.getBillAuditTaskHtml("LEAVE", "B1"));
		assertEquals(2, AuditTaskService.deletePendingTasks("LEAVE", "B1"));

		// Without the route the console answers 404, and the service is expected to give null here
		// and an empty string for the HTML below.
		TestConsole.ROUTES.remove("api/config/getMyAuditTaskList");
		assertNull(AuditTaskService.getMyAuditTaskList(9L, "LEAVE", true, null, null));
		TestConsole.ROUTES.remove("api/config/getBillAuditTaskHtml");
		assertEquals("", AuditTaskService.getBillAuditTaskHtml("LEAVE", "B1"));
	}

	/**
	 * Builds a task from the request parameters so assertions can check what the service sent; an
	 * absent auditUserId leaves it null.
	 */
	private static AuditTask task(Map<String, String> p) {
		AuditTask t = new AuditTask();
		t.auditUserId = p.containsKey("auditUserId") ? Long.valueOf(p.get("auditUserId")) : null;
		t.bizCode = p.get("bizCode");
		t.bizNo = p.containsKey("pageNo") ? p.get("pageNo") + "/" + p.get("pageSize") : p.get("bizNo");
		// Boolean.valueOf is true only for the text true in any case, so a missing hasAudited
		// gives false.
		t.audited = Boolean.valueOf(p.get("hasAudited"));
		return t;
	}
}
