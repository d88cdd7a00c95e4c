/*
 * Runs one in-process HTTP server on localhost port 18090 for tests. Each request's query and form
 * body become a flat parameter map, plus _method, _body and _type, which is passed to the route
 * registered for the path without its leading slash; the result is wrapped as a success response.
 * ROUTES and HITS are concurrent maps because the server thread reads them while tests change
 * them.
 */
package cn.js.icode;

import cn.js.icode.common.utility.LogicUtility;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** 测试用的控制台：在 console.root 的端口上按路径应答 {"statusCode":100,"dto":...}（dto 自带 statusCode 时即为整个应答），未登记的路径应答404。 */
public final class TestConsole {
	public static final Map<String, Function<Map<String, String>, Object>> ROUTES = new ConcurrentHashMap<>();
	public static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
	/**
	 * Null until start runs once; later calls to start return early.
	 */
	private static HttpServer server = null;

	public static synchronized void start() throws Exception {
		if(server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("localhost", 18090), 0);
		server.createContext("/", ex -> {
			String body = new String(LogicUtility.readInputStream(ex.getRequestBody()), StandardCharsets.UTF_8);
			String query = ex.getRequestURI().getRawQuery();
			Map<String, String> params = new HashMap<>();
			params.put("_method", ex.getRequestMethod());
			params.put("_body", body);
			params.put("_type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			// Query and body are joined with & and split together, so a body field overrides a
			// query field of the same name.
			for(String kv : ((query == null ? "" : query) + "&" + body).split("&")) {
				int n = kv.indexOf('=');
				// Pieces without '=' or with an empty name, such as the empty piece left by a
				// missing query, are skipped.
				if(n > 0)
					params.put(kv.substring(0, n), URLDecoder.decode(kv.substring(n + 1), "UTF-8"));
			}
			// For example /api/basis/getFullName becomes the route key api/basis/getFullName.
			String path = ex.getRequestURI().getPath().substring(1);
			// Counted before routing, so requests to unregistered paths are counted too.
			HITS.merge(path, 1, Integer::sum);
			Function<Map<String, String>, Object> route = ROUTES.get(path);
			Object dto = route == null ? null : route.apply(params);
			JSONObject json = new JSONObject();
			json.put("statusCode", 100);
			json.put("dto", dto);
			// A dto that is a JSONObject with its own statusCode is sent as the whole body, which
			// lets a route script an error response.
			if(dto instanceof JSONObject && ((JSONObject)dto).containsKey("statusCode"))
				json = (JSONObject)dto;
			byte[] out = JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
			// Unregistered paths still get a JSON body, with a null dto, under status 404.
			ex.sendResponseHeaders(route == null ? 404 : 200, out.length);
			try(OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}
}
