/*
 * Runs GeoUtility.isInScope for one point against a four-vertex outline with corners (0,0), (1,1),
 * (2,1) and (2,0), and prints the boolean result.
 */
package cn.js.tools;

import cn.js.icode.common.geo.GeoPoint;
import cn.js.icode.common.geo.GeoUtility;

import java.util.ArrayList;
import java.util.List;

public class GeoTest {
	public static void main(String[] args) {
		GeoPoint gp=new GeoPoint(1.0,0.99898);
		List<GeoPoint> gpScope=new ArrayList<>();
		GeoPoint gp1=new GeoPoint(0.0,0.0);
		gpScope.add(gp1);
		gp1=new GeoPoint(1.0,1.0);
		gpScope.add(gp1);
		gp1=new GeoPoint(2.0,1.0);
		gpScope.add(gp1);
		gp1=new GeoPoint(2.0,0.0);
		gpScope.add(gp1);
		boolean bl=GeoUtility.isInScope(gp, gpScope);
		System.out.println(bl);
	}
}
