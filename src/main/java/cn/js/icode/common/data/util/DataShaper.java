/*
 * Writes a value into an object through a dotted path such as "user.address.city", converting it
 * to the target type first. writeField resolves the first segment as a public field of the root
 * object and hands the rest of the path to executeExpression. executeExpression walks one segment
 * per recursive call, using public fields where present and get/set methods otherwise, and creates
 * missing intermediate objects along the way. toObject does the conversion for String, Integer,
 * Long, Boolean, Double, Date and their primitive forms, and parseDate builds dates from text
 * through getYmd and getHms.
 */
package cn.js.icode.common.data.util;

import cn.js.icode.common.utility.LogicUtility;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DataShaper {
	/**
	 * Only public fields are found by getField, so a root property reachable only through a getter
	 * is never written. Every failure is caught and ignored, which means a bad path or value
	 * leaves obj unchanged, or partly changed, with no signal. For "user.name", objectName is
	 * "user" and "name" goes to executeExpression.
	 */
	public static void writeField(Object obj, String exp, Object objValue) {
		int nIndex = exp.indexOf(".");
		// A dot at position 0 also counts as "no dot", so ".x" is looked up whole as a field name
		// and the lookup fails.
		String objectName = nIndex <= 0 ? exp : exp.substring(0, nIndex);

		Class<?> cls = obj.getClass();
		Field f = null;
		try {
			f = cls.getField(objectName);
		} catch (Exception ex) {
			f = null;
		}
		if (f == null)
			return;

		if (nIndex <= 0) {
			try {
				f.set(obj, toObject(f.getType(), objValue));
			} catch (Exception ex) {
			}
			return;
		}

		Object objField = null;
		try {
			objField = f.get(obj);
		} catch (Exception ex1) {
			objField = null;
		}
		// Unlike executeExpression, a null first-level field is not created here; the write is
		// dropped.
		if (objField == null)
			return;

		try {
			executeExpression(objField, exp.substring(nIndex + 1), objValue);
		} catch (Exception ex) {
		}
	}

	/**
	 * Exceptions from intermediate segments propagate to the caller: a missing getter or setter, a
	 * type with no usable no-argument constructor, or a failed set.
	 */
	public static void executeExpression(Object objField, String strKey, Object objValue) throws Exception {
		int nIndex = strKey.indexOf(".");

		if (nIndex <= 0) {
			// 属性
			Field f = null;
			try {
				f = objField.getClass().getField(strKey);
			} catch (Exception ex) {
				f = null;
			}
			if (f != null) {
				objValue = toObject(f.getType(), objValue);
				f.set(objField, objValue);
				return;
			}
			// 判断是否存在set属性的方法
			String mtdSetName = "set" + upperFirst(strKey);
			// Every public one-argument overload named set+Name is invoked in getMethods order.
			// With setAge(int) and setAge(String) both present, both run and the last call decides
			// the stored value; a failure in either is ignored.
			Method[] mtds = objField.getClass().getMethods();
			for (Method m : mtds) {
				Class<?>[] csP = m.getParameterTypes();
				if (mtdSetName.equals(m.getName()) && csP != null && csP.length == 1) {
					try {
						m.invoke(objField, toObject(csP[0], objValue));
					} catch (Exception ex) {
					}
				}
			}

		} else {

			Field f = null;
			try {
				f = objField.getClass().getField(strKey.substring(0, nIndex));
			} catch (Exception ex) {
				f = null;
			}
			if (f != null) {
				// 属性
				Object returnValued = f.get(objField);
				if (returnValued == null) {
					Class<?> cls = f.getType();
					// newInstance needs an accessible no-argument constructor, so an interface or
					// abstract field type throws here.
					returnValued = cls.newInstance();
					if (returnValued != null) {
						f.set(objField, returnValued);
					}
				}
				if (returnValued != null) {
					strKey = strKey.substring(nIndex + 1);
					executeExpression(returnValued, strKey, objValue);
					return;
				}
			}
			// Reached when there is no public field of that name, or when one exists but its value
			// is null and cannot be created. getMethod throws NoSuchMethodException if no public
			// getter exists.
			String mtdGetName = "get" + upperFirst(strKey.substring(0, nIndex));
			Method mtdGet = objField.getClass().getMethod(mtdGetName);
			Object returnValued = mtdGet.invoke(objField);
			if (returnValued == null) {
				Class<?> cls = mtdGet.getReturnType();
				if (cls == null)
					return;
				returnValued = cls.newInstance();
				if (returnValued == null)
					return;

				String mtdSetName = "set" + upperFirst(strKey.substring(0, nIndex));
				// The setter must take exactly the getter's return type, or getMethod throws.
				Method mtdSet = objField.getClass().getMethod(mtdSetName, cls);
				mtdSet.invoke(objField, returnValued);
			}
			strKey = strKey.substring(nIndex + 1);
			executeExpression(returnValued, strKey, objValue);
		}
	}

	private static String upperFirst(String str) {
		if (str == null || str.length() == 0)
			return str;
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * Wrapper targets give null for null, blank or unparsable input. Primitive targets skip the
	 * trim, so " 5" for int gives null, and null input becomes the text "null". A null returned
	 * for a primitive target makes the following Field.set or invoke throw. For boolean, anything
	 * other than "true" in any case gives false.
	 */
	public static Object toObject(Class<?> clsF, Object objValue) throws ParseException {

		if (clsF.equals(String.class)) {
			if (objValue == null)
				return null;
			// Arrays are joined with commas: {"a", 1} gives "a,1", and an empty array gives "".
			if (objValue.getClass().isArray()) {
				int len = Array.getLength(objValue);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < len; i++) {
					if (sb.length() > 0)
						sb.append(",");
					sb.append(Array.get(objValue, i));
				}
				return sb.toString();
			} else
				return objValue.toString();
		}

		if (clsF.equals(Integer.class)) {
			try {
				if (objValue == null)
					return null;
				String s = String.valueOf(objValue).trim();
				if (s.length() == 0)
					return null;
				int n = Integer.parseInt(s);
				return new Integer(n);
			} catch (Exception ex) {
				return null;
			}
		}
		if (clsF.equals(int.class)) {
			try {
				int n = Integer.parseInt(String.valueOf(objValue));
				return n;
			} catch (Exception ex) {
				return null;
			}
		}

		if (clsF.equals(Long.class)) {
			try {
				if (objValue == null)
					return null;
				String s = String.valueOf(objValue).trim();
				if (s.length() == 0)
					return null;
				long l = Long.parseLong(s);
				return new Long(l);
			} catch (Exception ex) {
				return null;
			}
		}
		if (clsF.equals(long.class)) {
			try {
				long l = Long.parseLong(String.valueOf(objValue));
				return l;
			} catch (Exception ex) {
				return null;
			}
		}

		if (clsF.equals(Boolean.class)) {
			try {
				if (objValue == null)
					return null;
				String s = String.valueOf(objValue).trim();
				if (s.length() == 0)
					return null;
				s = s.toLowerCase();
				if ("true".equals(s))
					return true;
				else if ("false".equals(s))
					return false;
				else
					return null;

			} catch (Exception ex) {
				return null;
			}
		}
		if (clsF.equals(boolean.class)) {
			try {
				boolean bl = Boolean.parseBoolean(String.valueOf(objValue));
				return bl;
			} catch (Exception ex) {
				return null;
			}
		}

		if (clsF.equals(Double.class)) {
			try {
				if (objValue == null)
					return null;
				String s = String.valueOf(objValue).trim();
				if (s.length() == 0)
					return null;
				double d = Double.parseDouble(s);
				return new Double(d);
			} catch (Exception ex) {
				return null;
			}
		}
		if (clsF.equals(double.class)) {
			try {
				double d = Double.parseDouble(String.valueOf(objValue));
				return d;
			} catch (Exception ex) {
				return null;
			}
		}

		if (clsF.equals(Date.class)) {
			try {
				if (objValue == null)
					return null;
				String s = String.valueOf(objValue).trim();
				if (s.length() == 0)
					return null;
				return parseDate(s);
			} catch (Exception ex) {
				return null;
			}
		}

		// Any other target type receives the value unconverted, so a mismatched type fails later
		// at set time.
		return objValue;
	}

	/**
	 * For "2020/3/5 8:30", the slashes become dashes, giving date "2020-3-5" and time "8:30",
	 * which yields 2020-03-05 08:30:00.000 in the default time zone. A token counts as a time only
	 * if it has a colon after its first character. Only the first two tokens are read. A missing
	 * date falls back to 1900-01-01 and a missing time to midnight. Calendar is lenient by
	 * default, so month 13 rolls over into January of the next year.
	 */
	private static Date parseDate(String str) {
		if (str == null)
			return null;
		str = str.trim();
		if (str.length() == 0)
			return null;

		str = str.replace('/', '-');
		str = str.replace('\\', '-');

		String[] sa = str.split("\\s+");
		if (sa == null || sa.length == 0)
			return null;

		String strDate = null;
		String strTime = null;

		if (sa.length == 1) {
			if (sa[0].indexOf(":") > 0) {
				strTime = sa[0];
			} else
				strDate = sa[0];
		}
		if (sa.length >= 2) {
			// When both tokens lack a colon, the first becomes the date and the second goes to
			// strTime, because strDate is already set.
			for (int i = 0; sa != null && i < 2 && i < sa.length; i++)
				if (sa[i].indexOf(":") <= 0 && strDate == null)
					strDate = sa[i];
				else
					strTime = sa[i];
		}
		if (strDate == null)
			strDate = "1900-01-01";
		if (strTime == null)
			strTime = "00:00:00";

		int[] ymd = getYmd(strDate);
		int[] hms = getHms(strTime);

		Calendar cal = Calendar.getInstance();
		cal.set(ymd[0], ymd[1] - 1, ymd[2], hms[0], hms[1], hms[2]);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * "8" gives {8,0,0} and "8:30" gives {8,30,0}; "8:" stops after the hour. Each part goes
	 * through LogicUtility.parseInt with the array's current entry as its second argument.
	 */
	private static int[] getHms(String strTime) {

		int[] hms = new int[] { 0, 0, 0 };

		int nEnd = strTime.indexOf(":");
		if (nEnd < 0) {
			hms[0] = LogicUtility.parseInt(strTime, hms[0]);
			return hms;
		}
		int nStart = 0;
		hms[0] = LogicUtility.parseInt(strTime.substring(nStart, nEnd), hms[0]);

		nStart = nEnd + 1;
		if (nStart >= strTime.length())
			return hms;

		nEnd = strTime.indexOf(":", nStart);
		if (nEnd < 0) {
			hms[1] = LogicUtility.parseInt(strTime.substring(nStart), hms[1]);
			nEnd = strTime.length();
		} else {
			hms[1] = LogicUtility.parseInt(strTime.substring(nStart, nEnd), hms[1]);
		}

		nStart = nEnd + 1;
		if (nStart >= strTime.length())
			return hms;
		hms[2] = LogicUtility.parseInt(strTime.substring(nStart), hms[2]);

		return hms;

	}

	/**
	 * Mirrors getHms with '-' as the separator and {1900,1,1} as the starting values: "2020-3"
	 * gives {2020,3,1}.
	 */
	private static int[] getYmd(String strDate) {

		int[] ymd = new int[] { 1900, 1, 1 };

		int nEnd = strDate.indexOf("-");
		if (nEnd < 0) {
			ymd[0] = LogicUtility.parseInt(strDate, ymd[0]);
			return ymd;
		}
		int nStart = 0;
		ymd[0] = LogicUtility.parseInt(strDate.substring(nStart, nEnd), ymd[0]);

		nStart = nEnd + 1;
		if (nStart >= strDate.length())
			return ymd;

		nEnd = strDate.indexOf("-", nStart);
		if (nEnd < 0) {
			ymd[1] = LogicUtility.parseInt(strDate.substring(nStart), ymd[1]);
			nEnd = strDate.length();
		} else {
			ymd[1] = LogicUtility.parseInt(strDate.substring(nStart, nEnd), ymd[1]);
		}

		nStart = nEnd + 1;
		if (nStart >= strDate.length())
			return ymd;
		ymd[2] = LogicUtility.parseInt(strDate.substring(nStart), ymd[2]);

		return ymd;

	}

}
