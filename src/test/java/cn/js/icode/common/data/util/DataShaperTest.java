/*
 * Checks that DataShaper.writeField converts a string or string array to the field's type and
 * follows dotted paths, including bad, empty and unknown input.
 */
package cn.js.icode.common.data.util;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** DataShaper 将请求值按类型写入对象的字段及点号路径。 */
public class DataShaperTest {
	public static class Address {
		public String city = null;
		private Integer zip = null;
		public void setZip(Integer zip) { this.zip = zip; }
	}

	public static class Holder {
		private Address inner = null;
		public Address getInner() { return inner; }
		public void setInner(Address inner) { this.inner = inner; }
	}

	public static class Form {
		public Integer count = 5;
		public int size = 0;
		public Long id = null;
		public Boolean flag = null;
		public double rate = 0;
		public Date day = null;
		public String tags = null;
		public Address address = null;
		public Holder holder = new Holder();
	}

	@Test
	public void convertsValuesToTheFieldTypes() throws Exception {
		Form f = new Form();
		DataShaper.writeField(f, "size", "12");
		// Surrounding spaces are trimmed, and a value past int range still fits the Long.
		DataShaper.writeField(f, "id", " 1042765789025083392 ");
		DataShaper.writeField(f, "flag", "TRUE");
		DataShaper.writeField(f, "rate", "0.5");
		// An array is joined with commas, giving "a,b".
		DataShaper.writeField(f, "tags", new String[]{"a", "b"});
		// Slashes, single-digit month, day and hour, and no seconds still parse, giving 2026-03-05
		// 08:09:00.
		DataShaper.writeField(f, "day", "2026/3/5 8:09");
		DataShaper.writeField(f, "missing", "x");
		assertEquals(12, f.size);
		assertEquals(Long.valueOf(1042765789025083392L), f.id);
		assertTrue(f.flag);
		assertEquals(0.5, f.rate, 0);
		assertEquals("a,b", f.tags);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-05 08:09:00"), f.day);

		// Unparseable text sets a wrapper to null, and an empty string leaves a primitive
		// unchanged at 12. "yes" is not a boolean, so flag becomes null.
		DataShaper.writeField(f, "count", "abc");
		assertNull(f.count);
		DataShaper.writeField(f, "size", "");
		assertEquals(12, f.size);
		DataShaper.writeField(f, "flag", "yes");
		assertNull(f.flag);
	}

	@Test
	public void followsDottedPathsThroughFieldsAndAccessors() {
		Form f = new Form();
		DataShaper.writeField(f, "address.city", "南京");
		// A null object on the path is not created, so the write is dropped.
		assertNull(f.address);

		f.address = new Address();
		DataShaper.writeField(f, "address.city", "南京");
		DataShaper.writeField(f, "address.zip", "210000");
		assertEquals("南京", f.address.city);
		assertEquals(Integer.valueOf(210000), f.address.zip);

		// Here the null inner behind getInner/setInner ends up holding a new Address, unlike the
		// null public field address above.
		DataShaper.writeField(f, "holder.inner.city", "苏州");
		assertEquals("苏州", f.holder.getInner().city);
	}
}
