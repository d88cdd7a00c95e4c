/*
 * Runs HttpClient's synchronous and callback forms of GET, raw-body POST and form POST against
 * TestConsole's echo route on localhost:18090. Each test reads back what the server saw from the
 * dto of the JSON reply.
 */
package cn.js.icode.common.net.http;

import static org.junit.Assert.*;

import cn.js.icode.TestConsole;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** HttpClient 的 GET、POST、表单POST及其异步形式。 */
public class HttpClientTest {
	private static final String URL = "http://localhost:18090/echo";

	@BeforeClass
	public static void startServer() throws Exception {
		TestConsole.start();
		// The route returns its parameter map unchanged; the assertions show that this map also
		// carries _method, _body and _type.
		TestConsole.ROUTES.put("echo", p -> p);
	}

	@Test
	public void sendsAndReadsStatusAndJson() throws Exception {
		HttpClient hc = new HttpClient();
		ResponseHandler rh = hc.get(URL + "?a=1");
		assertEquals(200, rh.getHttpStatus());
		JSONObject dto = rh.toJSONObject().getJSONObject("dto");
		assertEquals("GET", dto.getString("_method"));
		assertEquals("1", dto.getString("a"));

		// The raw JSON body arrives intact, Chinese included. _type only has to start with
		// JsonMime, which leaves room for a charset suffix.
		dto = hc.post(URL, "{\"名\":1}", HttpClient.JsonMime).toJSONObject().getJSONObject("dto");
		assertEquals("{\"名\":1}", dto.getString("_body"));
		assertTrue(dto.getString("_type").startsWith(HttpClient.JsonMime));

		// The map is form-encoded and decodes back with its space and Chinese intact.
		dto = hc.post(URL, Collections.singletonMap("name", "张 三")).toJSONObject().getJSONObject("dto");
		assertEquals("张 三", dto.getString("name"));
		assertTrue(dto.getString("_type").startsWith(HttpClient.FormMime));

		// A 404 is reported through getHttpStatus rather than thrown.
		assertEquals(404, hc.get("http://localhost:18090/missing").getHttpStatus());
	}

	@Test
	public void asyncCallsCompleteWithTheResponse() throws Exception {
		HttpClient hc = new HttpClient();
		CompletableFuture<ResponseHandler> get = new CompletableFuture<>();
		hc.asyncGet(URL + "?b=2", get::complete);
		// The timeout on get() makes a callback that never fires fail the test instead of hanging
		// it.
		assertEquals("2", get.get(10, TimeUnit.SECONDS).toJSONObject().getJSONObject("dto").getString("b"));

		CompletableFuture<ResponseHandler> post = new CompletableFuture<>();
		hc.asyncPost(URL, "raw", HttpClient.DefaultMime, post::complete);
		assertEquals("raw", post.get(10, TimeUnit.SECONDS).toJSONObject().getJSONObject("dto").getString("_body"));

		CompletableFuture<ResponseHandler> form = new CompletableFuture<>();
		hc.asyncPost(URL, Collections.singletonMap("c", "3"), form::complete);
		assertEquals("3", form.get(10, TimeUnit.SECONDS).toJSONObject().getJSONObject("dto").getString("c"));

		CompletableFuture<ResponseHandler> refused = new CompletableFuture<>();
		// A refused connection to port 1 still reaches the callback, with status 0.
		hc.asyncGet("http://localhost:1/", refused::complete);
		assertEquals(0, refused.get(10, TimeUnit.SECONDS).getHttpStatus());
	}
}
