/*
 * 权限管理系统（控制台）的替身，仅供本机试用和开发：不是真正的控制台。
 * 用 JDK 自带的 HTTP 服务在 localhost:8090 上应答框架调用的接口，数据来自同目录的 console.json，
 * 审批任务只保存在内存中。应答形如 {"statusCode":100,"dto":...}。
 *
 * 启动（在项目根目录，项目构建过一次之后）：
 *   java -cp ~/.m2/repository/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar stubs/console/Console.java
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Console {
	private static final String ROOT = "http://localhost:8090/";
	private static final Path DATA = Paths.get(System.getProperty("console.data", "stubs/console/console.json"));
	private static Map<Long, JSONObject> organizations = new LinkedHashMap<>();
	private static Map<Long, JSONObject> users = new LinkedHashMap<>();
	private static JSONObject auditors = new JSONObject();
	private static final List<JSONObject> tasks = new ArrayList<>();
	private static long nextTaskId = 1;

	public static void main(String[] args) throws Exception {
		load();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
		server.createContext("/", Console::handle);
		server.start();
		System.out.println("控制台替身已启动：" + ROOT);
	}

	/** 读取（或重新读取）数据文件 **/
	private static synchronized void load() throws Exception {
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8));
		Map<Long, JSONObject> orgs = new LinkedHashMap<>();
		for(Object o : data.getJSONArray("organizations"))
			orgs.put(((JSONObject)o).getLong("id"), (JSONObject)o);
		Map<Long, JSONObject> us = new LinkedHashMap<>();
		for(Object o : data.getJSONArray("users"))
			us.put(((JSONObject)o).getLong("id"), (JSONObject)o);
		organizations = orgs;
		users = us;
		auditors = data.getJSONObject("auditors");
	}

	private static void handle(HttpExchange ex) {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			Object dto;
			int statusCode = 100;
			synchronized(Console.class) {
				switch(path) {
				case "/":
					signIn(ex, p);
					return;
				case "/system/logout.do":
					ex.getResponseHeaders().add("Set-Cookie", "KEY_CURRENT_USER=; Path=/; Max-Age=0");
					page(ex, "已退出。<a href=\"" + ROOT + "\">重新登录</a>");
					return;
				case "/deniedPage.html":
					page(ex, "访问被拒绝：没有访问该地址的权限。");
					return;
				case "/api/basis/getOrganization":
					dto = organizations.get(lng(p, "organizationId"));
					break;
				case "/api/basis/getFullName":
					dto = fullName(lng(p, "organizationId"));
					break;
				case "/api/basis/getAllOrganizationIds":
					dto = organizations.values().stream().filter(o -> "true".equals(p.get("containsInactive")) || o.getBooleanValue("active"))
							.map(o -> o.getLong("id")).collect(Collectors.toList());
					break;
				case "/api/basis/refreshOrganizationRoot":
					load();
					dto = true;
					break;
				case "/api/user/getPermissionOrganizationIds":
					JSONObject user = users.get(lng(p, "userId"));
					dto = user == null ? new JSONArray() : user.getJSONArray("organizationIds");
					break;
				case "/api/permission/canVisit":
					statusCode = canVisit(users.get(lng(p, "userId")), p.get("uri")) ? 100 : 403;
					dto = statusCode == 100;
					break;
				case "/api/config/createAuditTasks":
					dto = createTasks(p);
					break;
				case "/api/config/getMyAuditTaskList":
					List<JSONObject> mine = myTasks(p);
					int size = p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize")) : mine.size();
					int from = p.containsKey("pageNo") ? (Integer.parseInt(p.get("pageNo")) - 1) * size : 0;
					dto = mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()));
					break;
				case "/api/config/getMyAuditTaskCount":
					dto = myTasks(p).size();
					break;
				case "/api/config/hasPendingAuditTask":
					dto = billTasks(p).stream().anyMatch(t -> !t.getBooleanValue("audited") && t.getString("auditUserId").equals(p.get("auditUserId")));
					break;
				case "/api/config/getBillAuditTaskList":
					dto = billTasks(p);
					break;
				case "/api/config/getBillAuditTaskHtml":
					StringBuilder sb = new StringBuilder("<table><tr><th>审批人</th><th>状态</th></tr>");
					for(JSONObject t : billTasks(p)) {
						JSONObject u = users.get(t.getLong("auditUserId"));
						sb.append("<tr><td>").append(u == null ? t.getString("auditUserId") : u.getString("name"))
								.append("</td><td>").append(t.getBooleanValue("audited") ? "已审批" : "待审批").append("</td></tr>");
					}
					dto = sb.append("</table>").toString();
					break;
				case "/api/config/deletePendingTasks":
					List<JSONObject> pending = billTasks(p).stream().filter(t -> !t.getBooleanValue("audited")).collect(Collectors.toList());
					tasks.removeAll(pending);
					dto = pending.size();
					break;
				default:
					send(ex, 404, "application/json", "{\"statusCode\":404,\"message\":\"没有该接口\"}");
					return;
				}
			}
			JSONObject answer = new JSONObject();
			answer.put("statusCode", statusCode);
			answer.put("dto", dto);
			send(ex, 200, "application/json", JSON.toJSONString(answer));
		}
		catch(Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "application/json", "{\"statusCode\":500,\"message\":" + JSON.toJSONString(String.valueOf(e.getMessage())) + "}");
			}
			catch(Exception ignored) {
			}
		}
	}

	/** 登录：?userId=N 设置 Cookie KEY_CURRENT_USER，否则列出可登录的用户 **/
	private static void signIn(HttpExchange ex, Map<String, String> p) throws Exception {
		JSONObject user = users.get(lng(p, "userId"));
		if(user == null) {
			StringBuilder sb = new StringBuilder("请选择登录的用户：<ul>");
			for(JSONObject u : users.values())
				sb.append("<li><a href=\"").append(ROOT).append("?userId=").append(u.getLong("id")).append("\">").append(u.getString("name")).append("</a></li>");
			page(ex, sb.append("</ul>").toString());
			return;
		}
		JSONObject cookie = new JSONObject();
		cookie.put("id", user.getLong("id"));
		cookie.put("roleIds", user.getJSONArray("roleIds"));
		cookie.put("_consoleRoot", ROOT);
		cookie.put("_logonTime", System.currentTimeMillis());
		String value = Base64.getUrlEncoder().withoutPadding().encodeToString(JSON.toJSONString(cookie).getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().add("Set-Cookie", "KEY_CURRENT_USER=" + value + "; Path=/");
		page(ex, user.getString("name") + " 已登录。");
	}

	/** 从根机构到指定机构的名称 **/
	private static String fullName(Long id) {
		List<String> names = new ArrayList<>();
		for(JSONObject o = organizations.get(id); o != null && names.size() <= organizations.size(); o = organizations.get(o.getLong("parentId")))
			names.add(0, o.getString("name"));
		return names.isEmpty() ? null : String.join("/", names);
	}

	/** 用户的URI：不含*时按前缀匹配，含*时按通配符匹配（与过滤器相同） **/
	private static boolean canVisit(JSONObject user, String uri) {
		if(user == null || uri == null)
			return false;
		for(Object o : user.getJSONArray("uris")) {
			String m = (String)o;
			if(m.indexOf('*') < 0 ? uri.startsWith(m) : uri.matches("^" + m.replaceAll("\\*", ".+") + "$"))
				return true;
		}
		return false;
	}

	/** 为单据类型的每个审批人生成一个待审批任务 **/
	private static int createTasks(Map<String, String> p) {
		JSONArray ids = auditors.getJSONArray(p.get("bizCode"));
		for(int i = 0; ids != null && i < ids.size(); i++) {
			JSONObject t = new JSONObject(new LinkedHashMap<>());
			t.put("id", nextTaskId++);
			t.put("applicantId", lng(p, "applicantId"));
			t.put("auditUserId", ids.getLong(i));
			t.put("bizCode", p.get("bizCode"));
			t.put("bizNo", p.get("bizNo"));
			t.put("audited", false);
			tasks.add(t);
		}
		return ids == null ? 0 : ids.size();
	}

	private static List<JSONObject> myTasks(Map<String, String> p) {
		return tasks.stream().filter(t -> t.getString("auditUserId").equals(p.get("auditUserId"))
				&& (p.get("bizCode") == null || p.get("bizCode").equals(t.getString("bizCode")))
				&& String.valueOf(t.getBooleanValue("audited")).equals(p.get("hasAudited"))).collect(Collectors.toList());
	}

	private static List<JSONObject> billTasks(Map<String, String> p) {
		return tasks.stream().filter(t -> t.getString("bizCode").equals(p.get("bizCode")) && t.getString("bizNo").equals(p.get("bizNo")))
				.collect(Collectors.toList());
	}

	private static Long lng(Map<String, String> p, String key) {
		try {
			return Long.valueOf(p.get(key));
		}
		catch(Exception e) {
			return null;
		}
	}

	/** 查询串及表单请求体中的参数 **/
	private static Map<String, String> params(HttpExchange ex) throws Exception {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		for(String kv : ((query == null ? "" : query) + "&" + body).split("&")) {
			int n = kv.indexOf('=');
			if(n > 0)
				p.put(URLDecoder.decode(kv.substring(0, n), "UTF-8"), URLDecoder.decode(kv.substring(n + 1), "UTF-8"));
		}
		return p;
	}

	private static void page(HttpExchange ex, String html) throws Exception {
		send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>控制台替身</title></head><body>" + html + "</body></html>");
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws Exception {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try(OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
