/*
 * Plain mutable pair of float coordinates; toString joins them as "x,y", for example "1.0,2.5".
 */
package com.fenrinia.ranchatplus;

class Point {
	float x, y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point() {

	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
