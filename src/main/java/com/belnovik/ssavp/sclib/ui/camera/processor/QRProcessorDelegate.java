package com.belnovik.ssavp.sclib.ui.camera.processor;

import android.content.Context;

import com.belnovik.LabelTracker;
import com.belnovik.TrackingResults;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.resources.Stamps.StampDescriptor;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.HRCValidatorFactory;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.IHRCValidator;

import org.opencv.core.Mat;

/**
 * Holds the logic related to the QR.
 */
public class QRProcessorDelegate
{
	private static final String TAG = QRProcessorDelegate.class.getSimpleName();

	/**
	 * Detect QR code on incoming frame and check that it is an accepted one.
	 *
	 * @param frame
	 * @param progress LabelAuthProgress instance whose wrong-QR flag and QR area are reset
	 * @return {@code true} if an accepted QR code was found, otherwise {@code false}.
	 */
	protected synchronized boolean processQR(Context context, LabelTracker tracker, TrackingResults mTrackingResults, Mat frame, LabelAuthProgress progress)
	{
		// Cleared first so that a frame without a QR does not keep the previous frame's values.
		progress.setWrongQr(false);
		progress.setQrArea(null);
		boolean isQRFound = tracker.track(frame.getNativeObjAddr(), Settings.isLibssavpDecodeQR(), mTrackingResults);
		// Every frame is saved. The name reflects the tracker's result before the QR content is
		// checked.
		FrameProcessor.saveFrameToSdCard(frame, getFrameFilename(isQRFound));
		// Getting the QR code or an empty if not found
		String qrCode = mTrackingResults.getQrCode();
		// A tracked code that is blank after trimming counts as not found.
		if (isQRFound && !qrCode.trim().isEmpty())
		{
			if (Settings.isDynamicQR())
			{
				LogUtils.d(TAG, "QR Code detected - process Dynamic QR: " + qrCode);
				// In dynamic mode any code containing the prefix anywhere is accepted, not only
				// codes starting with it.
				isQRFound = qrCode.contains(Settings.getDynamicLabelQRPrefix());
			}
			else
			{
				LogUtils.d(TAG, "QR Code detected - process Static QR: " + qrCode);
				final StampDescriptor stampDescriptor = Settings.getStampDescriptorFromQR(qrCode);
				isQRFound = stampDescriptor != null;
			}
		}
		else
		{
			isQRFound = false;
			LogUtils.d(TAG, "QR Code not found");
		}
		return isQRFound;
	}

	protected String getFrameFilename(boolean isQRFound)
	{
		return System.currentTimeMillis() + "_processQR-" + (isQRFound ? "Found" : "NotFound") + ".png";
	}

	/**
	 * Checks the QR code against the dynamic product validation or the known static stamp descriptors.
	 */
	protected boolean isQRWrong(String qrCode)
	{
		// In static mode a blank code is never reported as wrong.
		return Settings.isDynamicQR() ? !validateProductForDynamicQR(qrCode) : !qrCode.trim().isEmpty() && Settings.getStampDescriptorFromQR(qrCode) == null;
	}

	/**
	 * Get the product code (the last HRC-size characters of the QR code).
	 *
	 * @param qrCode qr code string
	 * @return product code
	 */
	protected String getProductCodeForDynamicQR(final String qrCode)
	{
		// Returns an empty string when no descriptor exists for the dynamic prefix or the code is
		// shorter than the HRC size. For example, "ABC12345" with HRC size 5 gives "12345".
		String productCode = "";
		final StampDescriptor stampDescriptor = Settings.getStampDescriptorFromQR(Settings.getDynamicLabelQRPrefix());
		if (stampDescriptor != null && qrCode.length() >= stampDescriptor.getHRCSize())
		{
			productCode = qrCode.substring(qrCode.length() - stampDescriptor.getHRCSize());
			LogUtils.d(TAG, "productCode=" + productCode);
		}
		return productCode;
	}

	/**
	 * Validate the Product Code
	 *
	 * @param qrCode qr code string
	 * @return {@code true} if the product code is valid.
	 */
	protected boolean validateProductForDynamicQR(final String qrCode)
	{
		IHRCValidator hrcValidator = null;
		String productCode = null;
		StampDescriptor stampDescriptor = null;
		boolean isValid = false;
		stampDescriptor = Settings.getStampDescriptorFromQR(Settings.getDynamicLabelQRPrefix());
		if (stampDescriptor != null)
		{
			productCode = getProductCodeForDynamicQR(qrCode);
			hrcValidator = HRCValidatorFactory.createHrcValidator(stampDescriptor.getHRCChecksumType(), stampDescriptor.getHRCChecksumIndex());
		}
		// productCode is non-null only when stampDescriptor was found, so the length check cannot
		// dereference a null descriptor.
		if (productCode != null && productCode.length() == stampDescriptor.getHRCSize() && hrcValidator != null && hrcValidator.verify(productCode))
		{
			isValid = true;
		}
		return isValid;
	}

	protected void reset()
	{

	}
}
