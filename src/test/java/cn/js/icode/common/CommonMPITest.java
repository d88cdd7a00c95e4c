/*
 * Checks CommonMPI's dictionaries, attachment file storage, random and sequence values, console
 * settings and request helpers. The request helper fakes HttpServletRequest with a dynamic proxy
 * backed by a map, so each test sets only the values that the method under test reads.
 */
package cn.js.icode.common;

import static org.junit.Assert.*;

import cn.js.icode.common.data.KeyValue;
import cn.js.icode.common.exception.ICodeException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** CommonMPI 的字典、附件文件、随机串、序列及请求信息。 */
public class CommonMPITest {

	private static HttpServletRequest request(Map<String, Object> values) {
		// Keys are the method name, or name:firstArgument for calls with arguments, such as
		// getHeader:x-forwarded-for; unset keys return null, so a primitive return such as
		// getServerPort needs its key set or unboxing null fails.
		return (HttpServletRequest)Proxy.newProxyInstance(CommonMPITest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
				(proxy, m, args) -> values.get(args == null ? m.getName() : m.getName() + ":" + args[0]));
	}

	@Test
	public void dictionariesCountFromOne() {
		List<KeyValue> sex = CommonMPI.getSexList();
		assertEquals(2, sex.size());
		// Sex codes start at 1, and the key must equal the boxed Integer 1.
		assertEquals(1, sex.get(0).getKey());
		assertEquals("男", sex.get(0).getValue());
		assertEquals("女", CommonMPI.getSexName(2));
		// Codes outside the list and null both give null.
		assertNull(CommonMPI.getSexName(3));
		assertNull(CommonMPI.getSexName(null));
		assertEquals(Boolean.TRUE, CommonMPI.getBooleanList().get(0).getKey());
		assertEquals("无效", CommonMPI.getActiveList().get(1).getValue());
	}

	@Test
	public void attachFilesAreKeptByTableAndMonth() throws Exception {
		// The month of the date picks the folder: 2026-03-15 is stored as T_DOC/202603/42.dat
		// below target/test-attachment.
		Date dt = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-03-15");
		CommonMPI.writeAttachFile("T_DOC", dt, "42", "内容".getBytes("UTF-8"));
		assertTrue(new File("target/test-attachment/T_DOC/202603/42.dat").exists());
		assertEquals("内容", new String(CommonMPI.readAttachFile("T_DOC", dt, "42"), "UTF-8"));
		// A null date is expected to give null rather than an error.
		assertNull(CommonMPI.readAttachFile("T_DOC", null, "42"));
		assertTrue(CommonMPI.deleteAttachFile("T_DOC", dt, "42"));
		// A second delete finds nothing and returns false.
		assertFalse(CommonMPI.deleteAttachFile("T_DOC", dt, "42"));
		assertNull(CommonMPI.readAttachFile("T_DOC", dt, "42"));
	}

	@Test
	public void generatedValuesHaveTheirShape() throws Exception {
		// The allowed characters leave out 0, the lowercase letters i, j, l, o, u, v, z and the
		// uppercase I, J, O, U, V, Z.
		assertTrue(CommonMPI.getRandomString(12).matches("[1-9a-hkmnp-tw-yA-HKLMNP-TW-Y]{12}"));
		assertTrue(CommonMPI.getRandomNumber(6).matches("[0-9]{6}"));
		long id = CommonMPI.generateSequenceId();
		assertTrue(id > 1042765789025083392L);
		// Consecutive IDs must increase.
		assertTrue(CommonMPI.generateSequenceId() > id);
		assertEquals("http://localhost:18090/", CommonMPI.getConsoleRoot());
		// The temp path is the attachment root, then Temp, then the account number with .dat,
		// joined with the platform separator.
		assertEquals("target/test-attachment" + File.separator + "Temp" + File.separator + "7.dat", CommonMPI.getAccountTemporaryFile(7));
		try {
			CommonMPI.getAccountTemporaryFile(null);
			fail();
		}
		catch(ICodeException ex) {
			assertEquals("指定的账户编号为空！", ex.getMessage());
		}
	}

	@Test
	public void requestUrlAndClientIp() {
		Map<String, Object> v = new HashMap<>();
		v.put("getScheme", "HTTPS");
		v.put("getServerName", "example.org");
		v.put("getServerPort", 443);
		v.put("getContextPath", "/app");
		v.put("getRemoteAddr", "10.0.0.9");
		// The scheme is lower-cased and the default port 443 is left out of the URL.
		assertEquals("https://example.org/app/", CommonMPI.getApplicationUrl(request(v)));
		// With no proxy headers the remote address is used.
		assertEquals("10.0.0.9", CommonMPI.getRequestIP(request(v)));
		v.put("getScheme", "http");
		v.put("getServerPort", 8080);
		v.put("getContextPath", "");
		// The value unknown in Proxy-Client-IP is skipped, so the next header, WL-Proxy-Client-IP,
		// is used.
		v.put("getHeader:Proxy-Client-IP", "unknown");
		v.put("getHeader:WL-Proxy-Client-IP", "10.0.0.7");
		// A non-default port such as 8080 is kept, and an empty context path still ends the URL
		// with a slash.
		assertEquals("http://example.org:8080/", CommonMPI.getApplicationUrl(request(v)));
		assertEquals("10.0.0.7", CommonMPI.getRequestIP(request(v)));
		// Once set, x-forwarded-for takes precedence over the other headers.
		v.put("getHeader:x-forwarded-for", "10.0.0.1");
		assertEquals("10.0.0.1", CommonMPI.getRequestIP(request(v)));
	}
}
