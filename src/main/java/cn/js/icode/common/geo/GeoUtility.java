/*
 * Point-in-polygon test that casts a ray toward increasing longitude and counts how many polygon
 * edges it crosses.
 */
package cn.js.icode.common.geo;

import java.util.List;

/**
 * 地理坐标工具
 */
public final class GeoUtility {

	/**
	 * 判断坐标点是否在多边形范围内（射线法）
	 * @param gp 坐标点
	 * @param scope 按顺序排列的多边形顶点
	 * @return 在范围内时返回true
	 */
	public static boolean isInScope(GeoPoint gp, List<GeoPoint> scope) {
		// Null input or fewer than three vertices is treated as outside.
		if(gp == null || scope == null || scope.size() < 3)
			return false;
		
		boolean in = false;
		for(int i = 0, j = scope.size() - 1; i < scope.size(); j = i++) {
			GeoPoint p1 = scope.get(i);
			GeoPoint p2 = scope.get(j);
			// An edge counts only if it straddles the point's latitude, which also avoids dividing
			// by zero on flat edges; each crossing flips in, so an odd count means inside.
			if((p1.latitude > gp.latitude) != (p2.latitude > gp.latitude)
					&& gp.longitude < (p2.longitude - p1.longitude) * (gp.latitude - p1.latitude) / (p2.latitude - p1.latitude) + p1.longitude)
				in = !in;
		}
		
		return in;
	}
}
