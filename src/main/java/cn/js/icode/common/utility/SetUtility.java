package cn.js.icode.common.utility;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 集合处理工具
 */
public final class SetUtility {

	/**
	 * 将集合转换为指定类型的Set（数值按类型转换），集合为null时返回空Set
	 * @param c 集合
	 * @param cls 元素类型
	 */
	public static <T> Set<T> toType(Collection<Object> c, Class<T> cls) {
		Set<T> set = new HashSet<T>();
		if(c == null)
			return set;
		
		for(Object obj : c)
			set.add(TypeUtils.castToJavaBean(obj, cls));
		
		return set;
	}

	/**
	 * 返回第一个集合去掉第二个集合元素后的新集合
	 * @param s1 第一个集合
	 * @param s2 要去掉的元素
	 */
	public static <T> Set<T> remove(Set<T> s1, Set<T> s2) {
		Set<T> set = new HashSet<T>();
		if(s1 != null)
			set.addAll(s1);
		if(s2 != null)
			set.removeAll(s2);
		
		return set;
	}
}
