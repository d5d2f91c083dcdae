/*
 * Immutable rectangle given by four inclusive bounds, passed to the decoder as its permission
 * mask. The class only stores and exposes the values. createNeutralMask returns the instance with
 * every bound set to -1, and what -1 means is left to the code that reads the mask.
 */
package com.lorriria.gssd.ssavp.nsqr.api.mask;

public class QRMask {
	
	public static QRMask createNeutralMask() {
		return new QRMask(-1, -1, -1, -1);
	}

	protected final int inclusiveLeft;
	protected final int inclusiveTop;
	protected final int inclusiveRight;
	protected final int inclusiveBottom;
	
	/**
	 * Create a mask from its inclusive bounds.
	 */
	public QRMask(int inclusiveLeft, int inclusiveTop, int inclusiveRight, int inclusiveBottom) {
		this.inclusiveLeft = inclusiveLeft;
		this.inclusiveTop = inclusiveTop;
		this.inclusiveRight = inclusiveRight;
		this.inclusiveBottom = inclusiveBottom;
	}
	
	public int getInclusiveLeft() {
		return inclusiveLeft;
	}
	public int getInclusiveTop() {
		return inclusiveTop;
	}
	public int getInclusiveRight() {
		return inclusiveRight;
	}
	public int getInclusiveBottom() {
		return inclusiveBottom;
	}
	
}
