/*
 * Holds the per-frame state of a label check: recognized text, QR content and areas, the NS
 * decoding outcome and quality, the frame bitmap and an authenticity score. Processors fill it
 * through the setters and clear it with reset. They hand out snapshots made by getCopy, so a
 * receiver holds values that later setter calls on the original do not change.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor;

import android.graphics.Bitmap;

import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality;

import java.util.Arrays;

public class LabelAuthProgress
{
	private String stampHRC;
	private boolean isWrongQr;
	private boolean isOcrFailed;
	private Bitmap frameBitmap;
	private int[] hrcArea;
	private int[] qrArea;
	private String qrCode;
	private boolean isNsSuccessful;
	private String nsData;
	private String qrEcl;
	private int qrSize;
	private NSQuality nsQuality;
	private int authenticity;


	/**
	 * Clears the result fields to null, false and zero so the next scan starts from empty values.
	 */
	public void reset()
	{
		stampHRC = null;
		isOcrFailed = false;
		isWrongQr = false;
		isNsSuccessful = false;
		frameBitmap = null;
		qrSize = 0;
		nsData = null;
		qrEcl = null;
		qrCode = null;
		nsQuality = null;
		authenticity = 0;
	}

	/**
	 * Field-by-field snapshot: the two area arrays are cloned, so writes to the original's arrays
	 * do not reach the copy. Strings, the Bitmap and the NSQuality are shared by reference, so
	 * both objects point at the same Bitmap and NSQuality instances.
	 */
	public LabelAuthProgress getCopy()
	{
		LabelAuthProgress copy = new LabelAuthProgress();

		copy.stampHRC = stampHRC;
		copy.isOcrFailed = isOcrFailed;
		copy.isWrongQr = isWrongQr;

		copy.hrcArea = hrcArea != null ? hrcArea.clone() : null;
		copy.qrArea = qrArea != null ? qrArea.clone() : null;

		copy.frameBitmap = frameBitmap;
		copy.qrCode = qrCode;
		copy.isNsSuccessful = isNsSuccessful;
		copy.nsData = nsData;
		copy.qrEcl = qrEcl;
		copy.qrSize = qrSize;
		copy.nsQuality = nsQuality;
		copy.authenticity = authenticity;

		return copy;
	}

	@Override
	public String toString()
	{
		// Null-safe for nsQuality: both quality values print as null when no NS result has been
		// stored, and Arrays.toString also prints a null area as null.
		return "LabelAuthProgress{" +
				"stampHRC='" + stampHRC + '\'' +
				", isWrongQr=" + isWrongQr +
				", isOcrFailed=" + isOcrFailed +
				", authenticity" + authenticity +
				", frameBitmap=" + frameBitmap +
				", qrCode='" + qrCode + '\'' +
				", isNsSuccessful=" + isNsSuccessful +
				", nsData='" + nsData + '\'' +
				", qrEcl='" + qrEcl + '\'' +
				", qrSize=" + qrSize +
				", hrcArea=" + Arrays.toString(hrcArea) +
				", qrArea=" + Arrays.toString(qrArea) +
				", qrModuleSize=" + (nsQuality == null ? null : nsQuality.getQRModuleSize()) +
				", qrBlurriness=" + (nsQuality == null ? null : nsQuality.getBlurriness()) +
				'}';
	}

	public String getStampHRC()
	{
		return stampHRC;
	}

	public void setStampHRC(String stampHRC)
	{
		this.stampHRC = stampHRC;
	}

	public boolean isWrongQr()
	{
		return isWrongQr;
	}

	public void setWrongQr(boolean wrongQr)
	{
		isWrongQr = wrongQr;
	}

	public boolean isOcrFailed()
	{
		return isOcrFailed;
	}

	public void setOcrFailed(boolean ocrFailed)
	{
		isOcrFailed = ocrFailed;
	}

	public Bitmap getFrameBitmap()
	{
		return frameBitmap;
	}

	public void setFrameBitmap(Bitmap frameBitmap)
	{
		this.frameBitmap = frameBitmap;
	}

	public int[] getHrcArea()
	{
		return hrcArea;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later writes to that array show here;
	 * getCopy is what detaches the arrays.
	 */
	public void setHrcArea(int[] hrcArea)
	{
		this.hrcArea = hrcArea;
	}

	public int[] getQrArea()
	{
		return qrArea;
	}

	public void setQrArea(int[] qrArea)
	{
		this.qrArea = qrArea;
	}

	public String getQrCode()
	{
		return qrCode;
	}

	public void setQrCode(String qrCode)
	{
		this.qrCode = qrCode;
	}

	public boolean isNsSuccessful()
	{
		return isNsSuccessful;
	}

	public void setIsNsSuccessful(boolean nsSuccessful)
	{
		isNsSuccessful = nsSuccessful;
	}

	public String getNsData()
	{
		return nsData;
	}

	public void setNsData(String nsData)
	{
		this.nsData = nsData;
	}

	public String getQrEcl()
	{
		return qrEcl;
	}

	public void setQrEcl(String qrEcl)
	{
		this.qrEcl = qrEcl;
	}

	public int getQrSize()
	{
		return qrSize;
	}

	public void setQrSize(int qrSize)
	{
		this.qrSize = qrSize;
	}

	public void setNsQuality(NSQuality nsQuality)
	{
		this.nsQuality = nsQuality;
	}

	public NSQuality getNsQuality()
	{
		return nsQuality;
	}

	public int getAuthenticity()
	{
		return authenticity;
	}

	public void setAuthenticity(int result)
	{
		authenticity = result;
	}
}
