package ec.gob.aduana.verificame.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belnovik.ssavp.sclib.connectivity.ConnectivityHelper;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportData;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;

import java.util.HashMap;

/**
 * Binds a context to ServerService, sends user reports through its binder, and routes each
 * response to the Handler given for that request ID.
 */
public class UserReportBindService implements ServerService.Listener
{

	private static final String TAG = UserReportBindService.class.getSimpleName();
	private UserReportServiceConnection userReportServiceConnection;
	private Context activityContext = null;
	private ServerService.ServiceBinder serviceBinder = null;
	private final HashMap<Integer, Handler> messageHandlersMap = new HashMap();

	public UserReportBindService(Context context)
	{
		this.activityContext = context;
	}

	/**
	 * public function used for sending report data
	 */
	public synchronized boolean sendRequest(ReportData report, final Handler.Callback callback)
	{
		// The Handler uses the calling thread's Looper, so the callback runs there and that thread
		// must have a Looper.
		Handler handler = new Handler(callback);

		// bindService must be called first. Before onServiceConnected, or with no internet
		// connection, the ID is -1 and false is returned.
		int requestId = userReportServiceConnection.requestUserReport(report);
		if (requestId != -1)
		{
			messageHandlersMap.put(requestId, handler);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public synchronized void onResponse(int requestId, DataType result)
	{

		// Runs on the ServerService worker thread. The Handler moves the result to the thread that
		// called sendRequest, with arg1 holding the request ID and obj the result. Responses to
		// IDs missing from the map are dropped, since every listener hears every request. Both
		// methods are synchronized, so a response waits until sendRequest has stored its Handler.
		Message msg = Message.obtain(messageHandlersMap.get(requestId), 0, requestId, -1, result);

		if (messageHandlersMap.get(requestId) != null)
		{
			messageHandlersMap.get(requestId).sendMessage(msg);
		}
	}

	public boolean bindService(UserReportServiceListener userReportServiceListener)
	{
		userReportServiceConnection = new UserReportServiceConnection(this, userReportServiceListener);
		// BIND_AUTO_CREATE creates the service if needed, and ServerService.onBind then also
		// starts it.
		boolean success = activityContext.bindService(new Intent(activityContext, ServerService.class), userReportServiceConnection, Context
				.BIND_AUTO_CREATE);

		if (!success)
		{
			LogUtils.e(TAG, "unable to bind to service");
			return false;
		}
		else
		{
			return true;
		}

	}

	public interface UserReportServiceListener
	{
		void onReportResponse(DataType result);

		void onServiceConnected();

		void onServiceDisconnected();
	}

	protected class UserReportServiceConnection implements ServiceConnection
	{
		private final ServerService.Listener serverServiceListener;

		private final UserReportServiceListener userReportServiceListener;

		public UserReportServiceConnection(ServerService.Listener serverServiceListener, UserReportServiceListener userReportServiceListener)
		{
			this.serverServiceListener = serverServiceListener;
			this.userReportServiceListener = userReportServiceListener;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			LogUtils.v(TAG, "onServiceConnected()");
			// Binding happens within the same process, so the IBinder is the ServiceBinder
			// instance itself.
			serviceBinder = (ServerService.ServiceBinder) service;
			serviceBinder.registerListener(serverServiceListener);
			userReportServiceListener.onServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBinder = null;
			userReportServiceListener.onServiceDisconnected();
		}

		/**
		 * Sends report data to the server
		 * @param reportData, contains data to be sent to the server
		 * @return request ID, or -1 if there is no internet connection or no bound service
		 */
		public int requestUserReport(ReportData reportData)
		{
			if (ConnectivityHelper.isInternetAvailable(activityContext) && serviceBinder != null)
			{
				return serviceBinder.sendUserReport(reportData);
			}
			else
			{
				return -1;
			}
		}
	}

	public void unBindService()
	{
		if (serviceBinder != null)
		{
			serviceBinder.unregisterListener(this);

			// Cancels every request this object sent, including ones already answered.
			// cancelRequest ignores IDs that are no longer queued or running.
			for (int requestId : messageHandlersMap.keySet())
			{
				serviceBinder.cancelRequest(requestId);
			}

			serviceBinder = null;
		}
		if (userReportServiceConnection != null && activityContext != null)
		{
			activityContext.unbindService(userReportServiceConnection);
			// Cleared so a repeated unBindService call does not unbind twice.
			userReportServiceConnection = null;
		}
	}
}
