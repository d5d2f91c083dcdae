package ec.gob.aduana.verificame.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belnovik.ssavp.sclib.data.NSQRData;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.IRequest;
import com.belnovik.ssavp.sclib.net.Request;
import com.belnovik.ssavp.sclib.net.protocol.api.ProductApi;
import com.belnovik.ssavp.sclib.net.protocol.api.RESTSerializable;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import ec.gob.aduana.verificame.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Started-and-bound service that runs queued network requests one at a time on a single worker
 * thread. Every registered listener receives every result. The request queue is guarded by the
 * mServiceBinder monitor, which the worker also waits on.
 */
public class ServerService extends Service
{
	private static final String TAG = ServerService.class.getSimpleName();

	public interface IntentInterface
	{
		String INTENT_INCOMING_REQUEST_ACTION = "INTENT_INCOMING_REQUEST_ACTION";

		String INTENT_EXTRA_REQUEST_TYPE = "INTENT_EXTRA_REQUEST_TYPE";

		String INTENT_EXTRA_REQUEST_PARAMETERS = "INTENT_EXTRA_REQUEST_PARAMETERS";

		/**
		 * Intents carry this as its ordinal, so reordering or inserting constants changes which
		 * request an intent triggers.
		 */
		enum RequestType
		{
			BACKGROUND_AUTHENTICATION,
			USER_STATS,
			USER_FEEDBACK
		}
	}

	public interface Listener
	{
		void onResponse(int requestId, DataType result);
	}

	/**
	 * list of listeners for this service (an activity or e.g.)
	 */
	private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

	/**
	 * list of requests
	 */
	private final ArrayList<IRequest> mRequests = new ArrayList<>(4);

	/**
	 * Service interface
	 */
	private final ServiceBinder mServiceBinder = new ServiceBinder();

	/**
	 * worker thread to execute requests in the background
	 */
	private WorkerThread mWorker = null;

	/**
	 * true if service is going to be killed
	 */
	private volatile boolean mIsKilled = false;

	/**
	 * if no listener is registered, stop service after some time
	 */
	private boolean mDisconnected = true;

	/**
	 * incremental request ID
	 */
	private static int mRequestId = 0;

	/**
	 * 30000 ms means the service stops itself about 30 seconds after it becomes unbound and idle.
	 */
	private final static int IDLE_TIME_MS = 30000;

	/**
	 * busy indicator, true if some request is queued or processed
	 */
	private boolean mBusy = false;

	private final static int HANDLER_IDLE_OVER = 1;

	private String mUserAgent = "";

	/**
	 * handle Android messages here
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Stops only when no client is bound and nothing is queued or running. While busy,
				// the check is rescheduled every IDLE_TIME_MS. onRebind removes pending checks.
				case HANDLER_IDLE_OVER:
				{
					synchronized (mServiceBinder)
					{
						if (mDisconnected)
						{
							// still disconnected, kill service
							if (mBusy)
							{
								// there is some request waiting, so repeat idle
								mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_IDLE_OVER), IDLE_TIME_MS);
							}
							else
							{
								// With no client bound, this leads to onDestroy, which ends and
								// joins the worker.
								stopSelf();
							}
						}
						break;
					}
				}
				default:
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * Runnable which executes network requests in the background
	 */
	private class WorkerThread extends Thread
	{
		@Override
		public void run()
		{
			DataType result;

			LogUtils.v(TAG, "WorkerThread.run() - begin");

			// dequeue request and execute in cycle
			while (!mIsKilled)
			{
				synchronized (mServiceBinder)
				{
					// get new request
					mCurrentRequest = null;
					// Requests are taken first in, first out.
					if (mRequests.size() > 0)
					{
						LogUtils.v(TAG, "WorkerThread.run() - get request");
						mCurrentRequest = mRequests.get(0);
						mRequests.remove(0);
					}
					else
					{
						// mBusy is cleared only here, once the queue is empty, so the idle check
						// keeps deferring stopSelf while a request runs outside the lock.
						mBusy = false;
						// no requests, so wait
						if (mDisconnected)
						{
							// start repeated idle timeout
							mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_IDLE_OVER), IDLE_TIME_MS);
						}
						try
						{
							LogUtils.v(TAG, "WorkerThread.run() - wait");
							// Releases the monitor until queueRequest or onDestroy calls notify.
							// After waking, the loop checks mIsKilled and the queue again.
							mServiceBinder.wait();
						}
						catch (InterruptedException e)
						{
							// notified
						}
						LogUtils.v(TAG, "WorkerThread.run() - notified");
					}
				}

				// Runs outside the monitor so requests can still be queued, and cancelRequest can
				// reach mCurrentRequest, during execution. A request taken just before the kill
				// flag is set never runs and produces no response.
				if ((mCurrentRequest != null) && !mIsKilled)
				{
					LogUtils.v(TAG, "WorkerThread.run() - perform request");

					// add User-Agent header manually
					mCurrentRequest.addHeader("User-Agent", mUserAgent);

					// execute network task
					result = mCurrentRequest.execute();

					// Listeners are called on the worker thread, not the main thread.
					notifyListeners(mCurrentRequest.getId(), result);
				}
			}
			LogUtils.v(TAG, "WorkerThread.run() - end of method");
		}

		private void notifyListeners(int requestId, DataType response)
		{
			for (Listener listener : mListeners)
			{
				listener.onResponse(requestId, response);
			}
		}
	}

	/**
	 * Binding also starts the service, so it outlives its clients until the idle timeout stops it.
	 * onStartCommand creates the worker.
	 */
	@Override
	public synchronized IBinder onBind(Intent intent)
	{
		LogUtils.v(TAG, "onBind(): " + intent);
		mDisconnected = false;
		startService(new Intent(this, ServerService.class));
		return mServiceBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LogUtils.v(TAG, "onStartCommand(): " + intent);
		synchronized (mServiceBinder)
		{
			if (!mIsKilled && (mWorker == null))
			{
				// start working thread
				mWorker = new WorkerThread();
				mWorker.start();
			}

			// check if there is an incoming request
			processIntent(intent);

			// If the process is killed, the service is recreated with a null intent, which
			// processIntent ignores.
			return START_STICKY;
		}
	}

	@Override
	public synchronized void onRebind(Intent intent)
	{
		LogUtils.v(TAG, "onRebind(): " + intent);
		// Cancels a pending idle stop so a client that rebinds within the timeout keeps the
		// service alive.
		mHandler.removeMessages(HANDLER_IDLE_OVER);
		mDisconnected = false;
	}

	@Override
	public synchronized boolean onUnbind(Intent intent)
	{
		LogUtils.v(TAG, "onUnbind(): " + intent);
		mDisconnected = true;
		// start repeated idle timeout
		mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_IDLE_OVER), IDLE_TIME_MS);
		// Returning true makes the system call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mUserAgent = CommonUtils.getUserAgent(this);
	}

	/**
	 * Sets the kill flag and wakes the worker under the monitor, then joins outside it. The
	 * waiting worker must reacquire the monitor to exit. The join blocks until any request in
	 * progress returns.
	 */
	@Override
	public void onDestroy()
	{
		LogUtils.v(TAG, "onDestroy()");
		WorkerThread worker;
		synchronized (mServiceBinder)
		{
			worker = mWorker;
			mIsKilled = true;
			mServiceBinder.notify();
		}
		if (worker != null)
		{
			try
			{
				LogUtils.v(TAG, "onDestroy() - join");
				worker.join();
			}
			catch (InterruptedException e)
			{
				// no problem
			}
			LogUtils.v(TAG, "onDestroy() - end of join");
		}

		super.onDestroy();
		LogUtils.v(TAG, "onDestroy() - end");
	}

	/**
	 * Process new intent which could request a server operation
	 *
	 * @param intent intent from onStartCommand
	 */
	private void processIntent(Intent intent)
	{
		if ((intent != null) && IntentInterface.INTENT_INCOMING_REQUEST_ACTION.equals(intent.getAction()))
		{
			// -1 means no request type. Any other value is used as a RequestType ordinal and must
			// lie within 0 to 2.
			int requestType = intent.getIntExtra(IntentInterface.INTENT_EXTRA_REQUEST_TYPE, -1);
			if (requestType != -1)
			{
				// get optional params
				Map paramsMap = (Map) intent.getSerializableExtra(IntentInterface.INTENT_EXTRA_REQUEST_PARAMETERS);
				// process intent
				IntentInterface.RequestType request = IntentInterface.RequestType.values()[requestType];
				switch (request)
				{
					case BACKGROUND_AUTHENTICATION:
						mServiceBinder.performBackgroundAuthentication();
						break;
					case USER_STATS:
						// USER_STATS and USER_FEEDBACK are skipped when the intent carries no
						// parameter map.
						if (paramsMap != null)
						{
							mServiceBinder.sendUserStats(paramsMap);
						}
						break;
					case USER_FEEDBACK:
						if (paramsMap != null)
						{
							mServiceBinder.sendFeedback(paramsMap);
						}
				}
			}
		}
	}

	/**
	 * request currently executed
	 */
	private volatile IRequest mCurrentRequest = null;

	/**
	 * Interface handed to bound clients. Each request method returns the ID that later arrives in
	 * Listener.onResponse.
	 */
	public class ServiceBinder extends Binder
	{
		public synchronized void registerListener(Listener listener)
		{
			LogUtils.d(TAG, "registerListener() listener=" + listener);

			// A listener is registered at most once, so it gets each response once.
			if (!mListeners.contains(listener))
			{
				mListeners.add(listener);
			}
		}

		public synchronized void unregisterListener(Listener listener)
		{
			LogUtils.d(TAG, "unregisterListener() listener=" + listener);

			mListeners.remove(listener);
		}

		/**
		 * Queue new request for control query (requesting additional product information)
		 *
		 * @param hrc          human-readable form of control query
		 * @param manualHrcInput whether manual HRC input was used
		 * @param qrType       type of QR code
		 * @param gpsLocation  GPS coordinates
		 * @param lowRequest   low request flag passed to the product information request
		 * @return request ID
		 */
		public int requestProductInformation(String hrc, boolean manualHrcInput, int qrType, double[] gpsLocation, boolean lowRequest)
		{
			LogUtils.d(TAG, "requestProductInformation() hrc=" + hrc + ", isManualHrc=" + manualHrcInput + ", location=" + Arrays.toString(gpsLocation));
			IRequest request = ProductApi
					.createProductInformationRequest(hrc, manualHrcInput, qrType, gpsLocation, lowRequest, getString(R.string.accept_language));
			return queueRequest(request);
		}

		/**
		 * Queue new request for control query (requesting additional product information)
		 *
		 * @param hrc         human-readable form of control query
		 * @param manual      whether manual HRC input was used
		 * @param location    GPS coordinates
		 * @param qrType      how was the data obtained
		 * @param nSQRData    NS QR data object
		 * @param qrCodeValue raw barcode value from camera
		 * @return request ID
		 */
		public int requestProductInformationWithNS(String hrc, boolean manual, double[] location, int qrType, NSQRData nSQRData, String qrCodeValue)
		{
			LogUtils.d(TAG, "requestProductInformationWithNS()");
			IRequest request = ProductApi
					.createProductInformationWithNSRequest(hrc, manual, location, qrType, nSQRData, getString(R.string.accept_language), qrCodeValue);
			return queueRequest(request);
		}

		/**
		 * Queue new request for control query (requesting additional product information)
		 *
		 * @param hrc            human-readable form of control query
		 * @param controlQueryId control query ID
		 * @return request ID
		 */
		public int requestProductInformationFromHistory(String hrc, String controlQueryId)
		{
			LogUtils.d(TAG, "requestProductInformationFromHistory() hrc=" + hrc + ", verificationId=" + controlQueryId);
			IRequest request = ProductApi.createProductInformationFromHistoryRequest(hrc, controlQueryId, getString(R.string.accept_language));
			return queueRequest(request);
		}

		/**
		 * Queues a new request which sends user's report.
		 *
		 * @param report report to send to the server
		 * @return request ID
		 */
		public int sendUserReport(RESTSerializable report)
		{
			LogUtils.d(TAG, "sendUserReport() - " + report.toString());
			IRequest request = ProductApi.createUserReportRequest(report);
			return queueRequest(request);
		}

		/**
		 * Queues a new request which sends user's feedback.
		 *
		 * @param params params to send to the server
		 * @return request ID
		 */
		public int sendFeedback(Map<String, String> params)
		{
			LogUtils.d(TAG, "sendFeedback() params=" + params);
			IRequest request = ProductApi.createFeedbackRequest(params);
			return queueRequest(request);
		}

		/**
		 * Queue new raw GET request with the standard protocol
		 *
		 * @param requestUrl URL for GET request
		 * @return request ID
		 */
		public int requestRawData(String requestUrl)
		{
			LogUtils.d(TAG, "requestRawData() - url=" + requestUrl);
			IRequest request = new Request(requestUrl, IRequest.Type.GET, IRequest.Protocol.STANDARD);
			return queueRequest(request);
		}

		/**
		 * Sends user's app usage statistics
		 *
		 * @param stats stats to send
		 * @return request ID
		 */
		public int sendUserStats(Map<?, ?> stats)
		{
			LogUtils.d(TAG, "sendUserStats()");
			IRequest request = ProductApi.createStatsRequest(stats);
			return queueRequest(request);
		}

		/**
		 * Performs background authentication request.
		 *
		 * @return request ID
		 */
		public int performBackgroundAuthentication()
		{
			LogUtils.d(TAG, "performBackgroundAuthentication()");
			IRequest request = new Request(null, IRequest.Type.GET, IRequest.Protocol.DEVICE_AUTH);
			return queueRequest(request);
		}

		/**
		 * Cancels queued request
		 *
		 * @param requestId request ID
		 */
		public void cancelRequest(int requestId)
		{
			LogUtils.d(TAG, "cancelRequest() - requestId=" + requestId);

			synchronized (mServiceBinder)
			{
				// Only the executing request is cancelled through IRequest.cancel. A queued one is
				// removed, so it never runs and gets no response. An unknown ID changes nothing.
				if ((mCurrentRequest != null) && (mCurrentRequest.getId() == requestId))
				{
					LogUtils.d(TAG, "cancelRequest() - cancel requestId=" + requestId);
					mCurrentRequest.cancel();
				}
				else
				{
					// request is not currently executed, so let's find it in queue and remove it
					dequeueRequest(requestId);
				}
			}
		}

		/**
		 * Add new request to requests queue
		 *
		 * @param request network request
		 * @return new request ID
		 */
		private int queueRequest(final IRequest request)
		{
			// The counter is static, so IDs start at 0 and keep increasing while the process
			// lives. The ID is set before queueing, so it is valid as soon as this returns.
			int requestId = mRequestId++;
			request.setId(requestId);
			synchronized (mServiceBinder)
			{
				mBusy = true; // set busy indicator
				mRequests.add(request);
				// Wakes the worker if it is waiting on an empty queue.
				mServiceBinder.notify();
			}
			return requestId;
		}

		private void dequeueRequest(int requestId)
		{
			// Must be called while holding the mServiceBinder monitor.
			for (IRequest request : mRequests)
			{
				if (request.getId() == requestId)
				{
					// The loop breaks right after removal, so iteration does not continue over the
					// changed list.
					mRequests.remove(request);
					LogUtils.d(TAG, "dequeueRequest() - removed requestId=" + requestId);
					break;
				}
			}
		}
	}
}
