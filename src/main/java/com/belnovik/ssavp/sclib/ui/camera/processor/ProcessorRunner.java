/*
 * Runs frame processing on its own thread, one frame at a time. pushFrame starts the thread on the
 * first frame and copies the frames into private Mats. The run loop waits for a pending frame,
 * passes it to the FrameProcessor and posts the status with a progress copy to the handler. A
 * stop-watch timeout or a processed stamp ends the loop, after which statistics are saved and the
 * processor is released. All shared state is guarded by the runner's own lock.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.scansession.StopWatch;

import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Mat;

public class ProcessorRunner extends Thread
{
	private static final String TAG = ProcessorRunner.class.getSimpleName();
	private AtomicBoolean mIsReleased = new AtomicBoolean(false);
	private AtomicBoolean mPendingFrame = new AtomicBoolean(false);
	private AtomicBoolean mIsStarted = new AtomicBoolean(false);
	private AtomicBoolean mIsProcessorDone = new AtomicBoolean(false);
	private FrameProcessor mProcessor;
	private LabelAuthProgress mLastLabelAuthProgress;
	private Mat mRgbFrame = new Mat();
	private Mat mYuvFrame = new Mat();

	private StopWatch QRDetectionTimer = new StopWatch();
	private StopWatch StampProcessingTimer = new StopWatch();
	private final long QRTimeout = Settings.getQRDetectionTimeout();
	private final long StampProcessingTimeout = Settings.getStampProcessingTimeout();

	private Handler mHandler;

	/**
	 * Captured with each pushed frame under the lock and passed to processFrame with that same
	 * frame.
	 */
	private boolean hrcMode = false;

	public ProcessorRunner(Handler handler, FrameProcessor processor)
	{
		mHandler = handler;
		mProcessor = processor;
	}

	public void pushFrame(Mat frame, Mat nv21, boolean hrcMode)
	{
		synchronized (this)
		{
			if (!mIsReleased.get())
			{
				if (!mIsStarted.get())
				{
					mIsStarted.set(true);
					start();
				}

				// run holds the lock while processing and clears the pending flag in that block,
				// so pushFrame waits during processing and drops a frame only while another is
				// still waiting to be picked up.
				if (!mPendingFrame.get())
				{
					this.hrcMode = hrcMode;

					frame.copyTo(mRgbFrame);
					nv21.copyTo(mYuvFrame);
					mPendingFrame.set(true);
					notify();
				}
			}
		}
	}

	@Override
	public void run()
	{
		LogUtils.d(TAG, "run() - starting");
		StampProcessingTimer.reset();
		QRDetectionTimer.reset();
		QRDetectionTimer.start();
		while (true)
		{
			boolean isReleased, hadFrame;
			synchronized (this)
			{
				if (mIsReleased.get() || mIsProcessorDone.get())
					break;
				if (!mPendingFrame.get())
				{
					try
					{
						LogUtils.d(TAG, "run() - sleeping");
						wait();
					}
					catch (InterruptedException ignored)
					{
					}
				}
				isReleased = mIsReleased.get();
				hadFrame = mPendingFrame.get();
			}
			// Also reached after an interrupt, or after a notify from release with no frame; the
			// loop goes back to the top, where a release ends it.
			if (isReleased || !hadFrame)
				continue;

			LogUtils.d(TAG, "run() - processing");
			ProcessorProgressStatus status;
			synchronized (this)
			{

				// Checked again because release may run between the two locked blocks.
				if (mIsReleased.get())
					break;

				status = mProcessor.processFrame(mRgbFrame, mYuvFrame, hrcMode);

				switch (status)
				{
					case QR_DETECTION:
						// Either stop-watch reaching its limit times out the scan; release sets
						// the released flag, so the next loop pass exits.
						if (isTimeoutExpired())
						{
							status = ProcessorProgressStatus.QR_DETECTION_TIMEOUT;
							release();
						}
						else
						{
							QRDetectionTimer.start();
						}
						break;
					case STAMP_PROCESSING:
						QRDetectionTimer.stop();
						if (isTimeoutExpired())
						{
							status = ProcessorProgressStatus.STAMP_PROCESSING_TIMEOUT;
							release();
						}
						else
						{
							StampProcessingTimer.start();
						}
						break;
					case STAMP_PROCESSED:
						QRDetectionTimer.stop();
						StampProcessingTimer.stop();
						LogUtils.d(TAG, "QR detected in in: " + QRDetectionTimer.time() + "ms");
						LogUtils.d(TAG, "Stamp processed in: " + StampProcessingTimer.time() + "ms");
						QRDetectionTimer.reset();
						StampProcessingTimer.reset();
						mIsProcessorDone.set(true);
						release();
						break;
					default:
						break;
				}

				// Cleared before posting so the next pushed frame is accepted; the handler gets
				// its own copy, separate from the one kept for getLabelAuthProgress.
				mPendingFrame.set(false);
				{
					mLastLabelAuthProgress = mProcessor.getLabelAuthProgress().getCopy();
					updateProgress(status, mProcessor.getLabelAuthProgress().getCopy());
				}
			}
		}
		// The processor is released here when the thread has started. Otherwise release() releases
		// it directly. Under the lock, so pause and the getters never meet a released processor.
		synchronized (this)
		{
			mProcessor.saveStatistics();
			releaseProcessor();
		}
		LogUtils.d(TAG, "run() - exiting");
	}

	private boolean isTimeoutExpired()
	{
		long QRDetectionDuration = QRDetectionTimer.time();
		long StampProcessingDuration = StampProcessingTimer.time();
		// Limits are inclusive: with a QR timeout of 5000 ms, a measured 5000 ms already counts as
		// expired.
		return QRDetectionDuration >= QRTimeout || StampProcessingDuration >= StampProcessingTimeout;
	}

	private void updateProgress(ProcessorProgressStatus status, LabelAuthProgress labelAuthProgress)
	{
		// The status ordinal becomes the message what code, so reordering the enum constants
		// changes the codes receivers see.
		Message message = Message.obtain(mHandler, status.ordinal(), labelAuthProgress);
		mHandler.sendMessage(message);
	}

	public void pause()
	{
		synchronized (this)
		{
			if (mProcessor != null)
			{
				mProcessor.reset();
				mLastLabelAuthProgress = null;
			}
		}
	}

	public void release()
	{
		synchronized (this)
		{
			mIsReleased.set(true);
			// A started thread is woken to exit and release the processor itself; before start no
			// thread exists to do it, so it is released here.
			if (mIsStarted.get())
				notify();
			else
				releaseProcessor();

			QRDetectionTimer.stop();
			QRDetectionTimer.reset();
			StampProcessingTimer.stop();
			StampProcessingTimer.reset();
		}
	}

	private void releaseProcessor()
	{
		mProcessor.release();
		mProcessor = null;
	}

	public Bitmap getTessInputBitmap()
	{
		synchronized (this)
		{
			if (mProcessor != null)
				return mProcessor.getTessInputBitmap();
			return null;
		}
	}

	public LabelAuthProgress getLabelAuthProgress()
	{
		synchronized (this)
		{
			// Null after release or pause, otherwise the copy stored after the last processed
			// frame.
			if (mProcessor != null)
				return mLastLabelAuthProgress;
			return null;
		}
	}

	public enum ProcessorProgressStatus
	{
		QR_DETECTION(1),
		QR_DETECTION_TIMEOUT(1),
		STAMP_PROCESSING(2),
		STAMP_PROCESSING_TIMEOUT(2),
		STAMP_PROCESSED(3);

		private final int stepNumber;

		ProcessorProgressStatus(int stepNumber)
		{
			this.stepNumber = stepNumber;
		}

		public int getStepNumber()
		{
			return this.stepNumber;
		}

		/**
		 * Ties go to the argument: QR_DETECTION_TIMEOUT against QR_DETECTION, both step 1, returns
		 * QR_DETECTION.
		 */
		public ProcessorProgressStatus returnMostAdvancedStatus(ProcessorProgressStatus otherStatus)
		{
			if (this.getStepNumber() > otherStatus.getStepNumber())
				return this;
			return otherStatus;
		}
	}
}
