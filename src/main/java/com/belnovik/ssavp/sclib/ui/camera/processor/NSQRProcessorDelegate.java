/*
 * Decodes the NS graphic from camera frames: decodeNsQr builds a monochrome image from a centered
 * region of the frame through a green-channel provider, then runs the decoder with the stamp's
 * four-value mask. The decoder keeps its best result since the last reset, which getBestNSQRResult
 * returns. A stop-watch measures the decoding time, and reset restarts both before a new scan.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.nsqr.NSQRGreenChannelImageProvider;
import com.belnovik.ssavp.sclib.nsqr.NSQRMonochromeImageProvider;
import com.belnovik.ssavp.sclib.resources.Stamps.StampDescriptor;
import com.belnovik.ssavp.sclib.scansession.StopWatch;
import com.lorriria.gssd.ssavp.common.image.MonochromeImage;
import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecoder;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingResults;
import com.lorriria.gssd.ssavp.nsqr.api.mask.QRMask;
import com.lorriria.gssd.ssavp.nsqr.decoder.NSQRSimpleDecoderImpl;

import org.opencv.core.Mat;

/**
 * Holds the logic related to the NSQR.
 */
public class NSQRProcessorDelegate
{
	/**
	 * Divisor of the frame width that sets the side of the square region of interest; a subclass
	 * can change it by overriding getEmpiricWidthScalingFactor.
	 */
	private static final int EMPIRIC_WIDTH_SCALING_FACTOR = 3;
	private static final String TAG = NSQRProcessorDelegate.class.getSimpleName();

	//internal stop-watch which measures the NSQR graphic decoding duration
	private final StopWatch decodeStopWatch = new StopWatch();
	private NSQRDecoder nsqrDecoder = new NSQRSimpleDecoderImpl(Settings.getQRMaxAcceptedBlurrinessForNS());
	private NSQRMonochromeImageProvider nsqrMonochromeImageProvider;

	public NSQRProcessorDelegate()
	{
		nsqrMonochromeImageProvider = new NSQRGreenChannelImageProvider();
	}

	public void reset()
	{
		nsqrDecoder.startRecordingBestNSQRResult();
		decodeStopWatch.reset();
	}

	public long getNSQRDurationInMS()
	{
		return decodeStopWatch.time();
	}

	/**
	 * Decodes the NSQR graphic of the current frame.
	 *
	 * @param nv21Mat     current full NV21 frame, the y component above the chroma rows.
	 * @param rgbMat      current full RGB frame.
	 * @param stampDescriptor stamp descriptor
	 */
	protected NSQRDecodingResults decodeNsQr(Mat nv21Mat, Mat rgbMat, StampDescriptor stampDescriptor)
	{
		// Started on each call but stopped only when a result is ok for authentication, so the
		// measured time runs up to a usable result.
		decodeStopWatch.start();
		int width = nv21Mat.width();
		// The NV21 Mat holds the Y plane above chroma rows half as many, so the image height is
		// two thirds of the Mat height; a 1620-row Mat gives 1080.
		int height = nv21Mat.height() * 2 / 3;
		MonochromeImage nsqrMonochromeImage = nsqrMonochromeImageProvider.getMonochromeImageForNSDecoder(width, height, nv21Mat, rgbMat, calculateRoi(width, height));
		if (nsqrMonochromeImage != null)
		{
			int[] mask = stampDescriptor.getNSQRMask();
			QRMask qrMask = new QRMask(mask[0], mask[1], mask[2], mask[3]);
			NSQRDecodingResults result = nsqrDecoder.decode(nsqrMonochromeImage, qrMask);
			if (result != null)
			{
				LogUtils.d(TAG, "NS failure causes:" + result.getFailureCauses().toString());
				LogUtils.d(TAG, String.format("nsqr blurriness = %f, qr module size: %d",
						result.getNSQuality().getBlurriness(), result.getNSQuality().getQRModuleSize()));

				if (result.isOkForAuthentication())
				{
					decodeStopWatch.stop();
				}
			}
			return result;
		}
		// Reached when the provider made no image for this frame; nothing is decoded and the
		// stop-watch is left running.
		return null;
	}

	protected NSQRDecodingResults getBestNSQRResult()
	{
		return nsqrDecoder.getBestNSQRResult();
	}

	// centered square whose side is the width divided by the scaling factor
	private OrientedRect calculateRoi(int width, int height)
	{
		int scalingFactor = getEmpiricWidthScalingFactor();

		// With width 1920 and height 1080: length 640, x 640, y 220, a 640x640 square in the
		// middle of the frame.
		int length = width / scalingFactor;
		int x = (width - length) / 2;
		int y = (height - length) / 2;
		return new OrientedRect(x, y, length, length);
	}

	protected int getEmpiricWidthScalingFactor() {
		return EMPIRIC_WIDTH_SCALING_FACTOR;
	}
}
