package com.lorriria.gssd.ssavp.common.image.geometry;

/**
 * A rectangle in image pixels given by its left, top, width and height. The native decoder reads
 * it through the getters.
 */
public class OrientedRect {
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public OrientedRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
