/*
 * Immutable longitude and latitude pair, in that constructor order, used both as points and as
 * polygon vertices.
 */
package cn.js.icode.common.geo;

/**
 * 地理坐标点
 */
public class GeoPoint {
	/** 经度 **/
	public final double longitude;
	/** 纬度 **/
	public final double latitude;

	public GeoPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
}
