/*
 * Boots one embedded Jetty server for the class, built from src/main/webapp, a generated overlay
 * folder and target/classes, with annotations, web.xml and JSP enabled, beside a small /console
 * context, and drives it over HTTP. TestConsole routes give the filters fixed console answers, and
 * cookie() builds the signed-in user the filters read. The tests cover REST dispatch and body
 * parsing, uploads, JSP page beans, session and permission redirects, and the listener's workers
 * and shutdown hooks. One test swaps CommonMPI.CONSOLE_ROOT and restores it in finally; another
 * stops and restarts the shared context.
 */
package cn.js.icode.common;

import static org.junit.Assert.*;

import cn.js.icode.TestConsole;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.filter.PermissionFilter;
import cn.js.icode.common.service.ICodeContextListener;
import cn.js.icode.common.service.IWorker;
import cn.js.icode.common.service.restful.ContextRESTful;
import cn.js.icode.system.data.OrganzationScope;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 按 web.xml 及注解组装的Web应用：REST服务、上传、页面Bean、过滤器及监听器。 */
public class WebApplicationTest {
	/**
	 * Port 0 lets Jetty pick a free port, and root keeps the resulting base URL for all helpers.
	 */
	private static Server server = null;
	private static WebAppContext context = null;
	private static String root = null;
	/**
	 * Redirects are not followed, so the tests can read the Location header the filters send.
	 */
	private static final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();

	/** 配置在 common.restful 下的REST服务：应答方法、参数及请求体 **/
	public static class EchoRESTful extends ContextRESTful {
		/**
		 * Returning null for answer=none shows how the servlet answers an empty result. Otherwise
		 * the reply echoes the method, the parameters, the parsed body and the URI from the
		 * inherited request.
		 */
		private String answer(String method, JSONObject params, JSONObject body) {
			return "none".equals(params.optString("answer")) ? null
					: new JSONObject().put("method", method).put("params", params).put("body", body).put("uri", request.getRequestURI()).toString();
		}
		public String doGet(JSONObject params) { return answer("GET", params, null); }
		public String doPost(JSONObject params, JSONObject body) { return answer("POST", params, body); }
		public String doPut(JSONObject params, JSONObject body) { return answer("PUT", params, body); }
		public String doDelete(JSONObject params, JSONObject body) { return answer("DELETE", params, body); }
	}

	/** *.do 的目标：应答过滤器留在请求及会话中的内容 **/
	public static class EchoServlet extends HttpServlet {
		/**
		 * Echoes, joined by "|", the request encoding, the name parameter, the user's class name,
		 * the organization scope as SQL, and whether roles 3 and 4 are held. For cookie user 7
		 * with roleIds [3] and permitted organizations [2], the result is "UTF-8|中|User| in
		 * (2)|true|false".
		 */
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
			OrganzationScope os = (OrganzationScope)req.getSession().getAttribute(Constants.KEY_ORGANIZATION_SCOPE);
			Object user = req.getAttribute(Constants.KEY_CURRENT_USER);
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().print(req.getCharacterEncoding() + "|" + req.getParameter("name") + "|" + (user == null ? null : user.getClass().getSimpleName())
					+ "|" + (os == null ? null : os.toSQLWhere()) + "|" + PermissionFilter.hasRole(req, 3L) + "|" + PermissionFilter.hasRole(req, 4L));
		}
	}

	/** 不是文件管理器的类：上传时不得创建 **/
	public static class NotAManager {
		/**
		 * Must stay 0, because the upload code rejects this class without creating an instance of
		 * it.
		 */
		static int made = 0;
		public NotAManager() { made++; }
	}

	/** 相对路径的控制台根目录所指的本机控制台 **/
	public static class LocalCanVisit extends HttpServlet {
		/**
		 * Answers canVisit once CONSOLE_ROOT is the relative "/console/", and allows only uri
		 * /ok.do, for any user.
		 */
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
			resp.getWriter().print("{\"statusCode\":" + ("/ok.do".equals(req.getParameter("uri")) ? 100 : 403) + "}");
		}
	}

	public static class CountingWorker implements IWorker {
		/**
		 * The listener test awaits this latch and expects three started workers; each run() counts
		 * down once.
		 */
		static CountDownLatch started = new CountDownLatch(3);
		public String getDescription() { return "计数"; }
		public void run() { started.countDown(); }
	}

	@BeforeClass
	public static void start() throws Exception {
		TestConsole.start();
		// Every organization is 1, 2 or 3, and any user is permitted [2]. canVisit gives 100 only
		// for uri /ok.do with userId 7, and 403 otherwise.
		TestConsole.ROUTES.put("api/basis/getAllOrganizationIds", p -> Arrays.asList(1, 2, 3));
		TestConsole.ROUTES.put("api/user/getPermissionOrganizationIds", p -> Arrays.asList(2));
		TestConsole.ROUTES.put("api/permission/canVisit", p -> JSON.parseObject("{\"statusCode\":" + ("/ok.do".equals(p.get("uri")) && "7".equals(p.get("userId")) ? 100 : 403) + "}"));

		File overlay = new File("target/test-webapp");
		overlay.mkdirs();
		// bean.jsp prints the Filedata, folder and rename attributes that UploadBean leaves.
		// fail.jsp throws inside execute(), so the test can check the error output and that "done"
		// is never reached.
		Files.write(new File(overlay, "bean.jsp").toPath(), ("<%@ page contentType=\"text/html; charset=UTF-8\" import=\"cn.js.icode.common.UploadBean\" %>"
				+ "<% new UploadBean(pageContext).process(); %>stored:${Filedata}|${folder}|${rename}").getBytes("UTF-8"));
		Files.write(new File(overlay, "fail.jsp").toPath(), ("<%@ page contentType=\"text/html; charset=UTF-8\" %>"
				+ "<% new cn.js.icode.common.WebBean(pageContext) { protected void execute() { throw new NullPointerException(); } }.process(); %>done").getBytes("UTF-8"));

		server = new Server(0);
		context = new WebAppContext();
		context.setContextPath("/");
		context.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource(overlay)));
		// Parent-first loading makes the webapp use the test classpath's classes. Static state
		// such as NotAManager.made, CountingWorker.started and CommonMPI.CONSOLE_ROOT is therefore
		// shared between the tests and the running application.
		context.setParentLoaderPriority(true);
		context.setConfigurations(new Configuration[]{new AnnotationConfiguration(), new WebInfConfiguration(), new WebXmlConfiguration()});
		context.getMetaData().setWebInfClassesDirs(Collections.singletonList(Resource.newResource("target/classes")));
		// This is the usual embedded JSP setup: the Jasper initializer, the InstanceManager that
		// Jasper looks up, and a starter bean that runs the initializers when the context starts.
		context.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		context.addServlet(EchoServlet.class, "*.do");
		// The tests expect GET and POST on this extra mapping to return errcode 201.
		context.addServlet(cn.js.icode.common.servlet.RESTfulServlet.class, "/common/restful-none");
		ServletContextHandler console = new ServletContextHandler();
		console.setContextPath("/console");
		console.addServlet(LocalCanVisit.class, "/api/permission/canVisit");
		server.setHandler(new ContextHandlerCollection(context, console));
		server.start();
		root = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String cookie(long id, String consoleRoot) {
		String json = "{\"id\":" + id + ",\"roleIds\":[3],\"_consoleRoot\":\"" + consoleRoot + "\",\"_logonTime\":1}";
		return Constants.KEY_CURRENT_USER + "=" + Base64.getUrlEncoder().encodeToString(json.getBytes());
	}

	private static Response call(Request.Builder rb) throws Exception {
		return client.newCall(rb.build()).execute();
	}

	/** 按原样发出请求路径（不合并 ..），返回应答头 **/
	private static String raw(String path, String cookie) throws Exception {
		try(java.net.Socket s = new java.net.Socket("localhost", ((ServerConnector)server.getConnectors()[0]).getLocalPort())) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nCookie: " + cookie + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			return new String(org.eclipse.jetty.util.IO.readBytes(s.getInputStream()), "UTF-8").split("\r\n\r\n")[0];
		}
	}

	private static String body(String path, String method, String type, String content) throws Exception {
		RequestBody rb = content == null ? null : RequestBody.create(MediaType.parse(type), content);
		return call(new Request.Builder().url(root + path).method(method, rb)).body().string();
	}

	@Test
	public void restfulDispatchesEachMethodAndBody() throws Exception {
		JSONObject get = new JSONObject(body("/common/restful?a=1", "GET", null, null));
		assertEquals("GET", get.getString("method"));
		assertEquals("1", get.getJSONObject("params").getString("a"));
		assertEquals("/common/restful", get.getString("uri"));
		assertEquals("{\"a\":1}", new JSONObject(body("/common/restful", "POST", "application/json", "{\"a\":1}")).getJSONObject("body").toString());
		// An XML body becomes JSON keyed by element names, with 2 kept as a number.
		assertEquals("{\"r\":{\"a\":2}}", new JSONObject(body("/common/restful", "POST", "application/xml", "<r><a>2</a></r>")).getJSONObject("body").toString());
		// A text/plain body is read as form data: percent codes decode and "+" becomes a space,
		// giving "中 文".
		assertEquals("中 文", new JSONObject(body("/common/restful", "POST", "text/plain", "b=%E4%B8%AD+%E6%96%87")).getJSONObject("body").getString("b"));
		// A JSON body is not URL-decoded, so "+" and "%" survive.
		assertEquals("1+1=2 100%", new JSONObject(body("/common/restful", "POST", "application/json", "{\"a\":\"1+1=2 100%\"}")).getJSONObject("body").getString("a"));
		assertEquals("PUT", new JSONObject(body("/common/restful", "PUT", "application/json", "{}")).getString("method"));
		assertEquals("DELETE", new JSONObject(body("/common/restful", "DELETE", "application/json", "{}")).getString("method"));
		// _method in the query turns a POST into PUT or DELETE, in any letter case.
		assertEquals("PUT", new JSONObject(body("/common/restful?_method=put", "POST", "application/json", "{}")).getString("method"));
		assertEquals("DELETE", new JSONObject(body("/common/restful?_method=DELETE", "POST", "application/json", "{}")).getString("method"));
		assertEquals("{\"errcode\":999,\"errmsg\":\"no data\"}", body("/common/restful?answer=none", "GET", null, null));
		// jsoncallback wraps the reply as name("...") with the JSON quoted as a string, and "<"
		// and ">" are dropped from "cb<alert>".
		assertEquals("cbalert(\"{\\\"errcode\\\":999,\\\"errmsg\\\":\\\"no data\\\"}\")", body("/common/restful?answer=none&jsoncallback=cb%3Calert%3E", "GET", null, null));
		assertEquals(201, new JSONObject(body("/common/restful-none", "GET", null, null)).getInt("errcode"));
		assertEquals(201, new JSONObject(body("/common/restful-none", "POST", "application/json", "{}")).getInt("errcode"));
	}

	/**
	 * The fields are name/value pairs, so their count must be even. Each call also attaches 报告.txt
	 * with body 内容 and signs in as user 7.
	 */
	private static com.alibaba.fastjson.JSONObject upload(String path, String... fields) throws Exception {
		MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for(int i = 0; i < fields.length; i += 2)
			mb.addFormDataPart(fields[i], fields[i + 1]);
		mb.addFormDataPart("file", "报告.txt", RequestBody.create(MediaType.parse("text/plain"), "内容"));
		return JSON.parseObject(call(new Request.Builder().url(root + path).header("Cookie", cookie(7, "http://localhost:18090/")).post(mb.build())).body().string());
	}

	@Test
	public void uploadStoresTheFileUnderTheAttachmentFolder() throws Exception {
		// By default the file is renamed to digits plus its extension, under
		// target/test-attachment.
		com.alibaba.fastjson.JSONObject rb = upload("/common/upload", "folder", "docs");
		assertEquals(100, rb.getIntValue("statusCode"));
		assertEquals("文件上传成功", rb.getString("message"));
		assertTrue(rb.getString("dto").matches("docs/\\d+\\.txt"));
		assertEquals("内容", new String(Files.readAllBytes(new File("target/test-attachment", rb.getString("dto")).toPath()), "UTF-8"));

		String keep = "keep" + System.nanoTime();
		// A new folder each run keeps earlier files out of the way. With rename=false the name is
		// kept, a repeat gets "(1)", and overwrite=true writes over 报告.txt.
		assertEquals(keep + "/报告.txt", upload("/common/upload", "folder", keep, "rename", "false").getString("dto"));
		assertEquals(keep + "/报告(1).txt", upload("/common/upload", "folder", keep, "rename", "false").getString("dto"));
		assertEquals(keep + "/报告.txt", upload("/common/upload", "folder", keep, "rename", "false", "overwrite", "true").getString("dto"));
		// A folder with "..", an unknown manager class and a class that is not a manager all give
		// 301; a form without a file gives 201.
		assertEquals(301, upload("/common/upload", "folder", "a/../b").getIntValue("statusCode"));
		assertEquals(301, upload("/common/upload", "manager", "no.such.Manager").getIntValue("statusCode"));
		assertEquals(301, upload("/common/upload", "manager", NotAManager.class.getName()).getIntValue("statusCode"));
		assertEquals(0, NotAManager.made);

		RequestBody noFile = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("folder", "x").build();
		String answer = call(new Request.Builder().url(root + "/common/upload").header("Cookie", cookie(7, "http://localhost:18090/")).post(noFile)).body().string();
		assertEquals(201, JSON.parseObject(answer).getIntValue("statusCode"));
	}

	@Test
	public void pageBeanTakesTheRequestAndForwardsErrors() throws Exception {
		MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("folder", "page").addFormDataPart("rename", "false")
				.addFormDataPart("file", "a.txt", RequestBody.create(MediaType.parse("text/plain"), "x"));
		String page = call(new Request.Builder().url(root + "/bean.jsp").header("Cookie", cookie(7, "http://localhost:18090/")).post(mb.build())).body().string();
		assertTrue(page, page.matches("(?s).*stored:page/a(\\(\\d+\\))?\\.txt\\|page\\|false.*"));

		mb = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("folder", "../up")
				.addFormDataPart("file", "a.txt", RequestBody.create(MediaType.parse("text/plain"), "x"));
		page = call(new Request.Builder().url(root + "/bean.jsp").header("Cookie", cookie(7, "http://localhost:18090/")).post(mb.build())).body().string();
		// An illegal folder is shown as a <p> message and the rest of the JSP is not produced.
		// fail.jsp likewise shows the exception class and never prints "done".
		assertTrue(page, page.contains("<p>上传目录不合法：../up</p>"));
		assertFalse(page, page.contains("stored:"));

		page = get("/fail.jsp", cookie(7, "http://localhost:18090/")).body().string();
		assertTrue(page, page.contains("<p>java.lang.NullPointerException</p>"));
		assertFalse(page, page.contains("done"));
	}

	private static Response get(String path, String cookie) throws Exception {
		Request.Builder rb = new Request.Builder().url(root + path);
		return call(cookie == null ? rb : rb.header("Cookie", cookie));
	}

	@Test
	public void sessionFilterSendsStrangersToTheLogin() throws Exception {
		assertEquals("http://localhost:8090/", get("/bean.jsp", null).header("Location"));
		assertEquals("http://localhost:8090/", get("/common/upload", null).header("Location"));
		assertEquals(404, get("/userSelect.jsp", null).code());
		assertEquals(404, get("/mainFrame.html", null).code());
		assertEquals(200, get("/common/restful", null).code());
		assertEquals(200, get("/bean.jsp", cookie(7, "http://localhost:18090/")).code());
		assertEquals("http://localhost:8090/", get("/bean.jsp", Constants.KEY_CURRENT_USER + "=not-json").header("Location"));
		// The path resolves to /bean.jsp, and the redirect shows that the filter judges the
		// resolved path, so the open REST prefix does not let it through.
		assertTrue(raw("/common/restful/../../bean.jsp", "").contains("Location: http://localhost:8090/"));
	}

	@Test
	public void permissionFilterAsksTheConsole() throws Exception {
		String signedIn = cookie(7, "http://localhost:18090/");
		Response ok = get("/ok.do?name=%E4%B8%AD", signedIn);
		assertEquals(200, ok.code());
		assertEquals("UTF-8|中|User| in (2)|true|false", ok.body().string());
		// Refusals go to deniedPage.html on the console root with the path after "#". A cookie
		// with a different console root is sent to logout.do, and no cookie redirects to the
		// console root.
		assertEquals("http://localhost:18090/deniedPage.html#/other.do", get("/other.do", signedIn).header("Location"));
		assertEquals("http://localhost:18090/deniedPage.html#/ok.do", get("/ok.do", cookie(8, "http://localhost:18090/")).header("Location"));
		assertEquals("http://localhost:18090/system/logout.do", get("/ok.do", cookie(7, "http://elsewhere/")).header("Location"));
		assertEquals("http://localhost:18090/", get("/common/restful/x.do", null).header("Location"));
		// /open/ paths skip the check; name is null because none is sent. "/open/../other.do" is
		// still judged as /other.do and refused.
		assertTrue(get("/open/list.do", signedIn).body().string().startsWith("UTF-8|null|User|"));
		assertTrue(raw("/open/../other.do", signedIn).contains("Location: http://localhost:18090/deniedPage.html#/other.do"));

		// The field is set by reflection to a relative root and restored in finally, because it is
		// static and shared with every later test in this JVM.
		java.lang.reflect.Field consoleRoot = CommonMPI.class.getDeclaredField("CONSOLE_ROOT");
		consoleRoot.setAccessible(true);
		consoleRoot.set(null, "/console/");
		try {
			// The Host header names app.invalid, which never resolves, yet the permission call
			// still reaches the local /console context; the denial below is made absolute against
			// this server.
			assertEquals(200, call(new Request.Builder().url(root + "/ok.do").header("Host", "app.invalid").header("Cookie", cookie(7, "/console/"))).code());
			assertEquals(root + "/console/deniedPage.html#/other.do", get("/other.do", cookie(7, "/console/")).header("Location"));
		} finally {
			consoleRoot.set(null, "http://localhost:18090/");
		}
	}

	@Test
	public void listenerStartsWorkersAndRunsShutdownHooks() throws Exception {
		// startThreads is private, so it is invoked by reflection. It returns how many workers it
		// started, and 0 for a blank spec.
		Method m = ICodeContextListener.class.getDeclaredMethod("startThreads", String.class);
		m.setAccessible(true);
		String worker = CountingWorker.class.getName();
		// The spec includes an unknown class and a ":0" entry, yet the assertion still expects 3,
		// the count the latch waits for.
		assertEquals(3, m.invoke(new ICodeContextListener(), worker + ":2, no.such.Worker," + worker + ", " + worker + ":0"));
		assertTrue(CountingWorker.started.await(10, TimeUnit.SECONDS));
		assertEquals(0, m.invoke(new ICodeContextListener(), " "));

		CountDownLatch hook = new CountDownLatch(1);
		// The hook must run when the context stops, and the context is started again for any later
		// test.
		ICodeContextListener.addShutdownHook(hook::countDown);
		context.stop();
		assertTrue(hook.await(10, TimeUnit.SECONDS));
		context.start();
	}
}
