/*
 * Packs a request type and an optional parameter map into an intent that starts ServerService,
 * whose onStartCommand turns it back into a queued request; stopService stops that service
 * directly.
 */
package ec.gob.aduana.verificame.service;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belnovik.ssavp.sclib.net.protocol.api.ProductApiParams;

import java.util.HashMap;

public class ServerServiceHelper
{
	public static void triggerBackgroundAuthentication(Context context)
	{
		sendRequest(context, ServerService.IntentInterface.RequestType.BACKGROUND_AUTHENTICATION, null);
	}

	public static void sendUserFeedback(Context context, String verificationId, boolean isProductFake, String comment)
	{
		HashMap<String, String> paramsMap = new HashMap<>(3);
		paramsMap.put(ProductApiParams.Feedback.QUERY_ID.toString(), verificationId);
		// Sent as the string "true" or "false", because the map carries only strings.
		paramsMap.put(ProductApiParams.Feedback.MISMATCH.toString(), isProductFake ? "true" : "false");
		paramsMap.put(ProductApiParams.Feedback.COMMENT.toString(), comment);

		sendRequest(context, ServerService.IntentInterface.RequestType.USER_FEEDBACK, paramsMap);
	}

	public static void sendUserStatistics(Context context, HashMap<?, ?> stats)
	{
		sendRequest(context, ServerService.IntentInterface.RequestType.USER_STATS, stats);
	}

	private static void sendRequest(Context context, ServerService.IntentInterface.RequestType requestType, final HashMap<?, ?> params)
	{
		Intent intent = new Intent(context, ServerService.class);
		intent.setAction(ServerService.IntentInterface.INTENT_INCOMING_REQUEST_ACTION);
		// The enum ordinal is sent, and ServerService indexes RequestType.values() with it, so
		// both sides must share the same enum order.
		intent.putExtra(ServerService.IntentInterface.INTENT_EXTRA_REQUEST_TYPE, requestType.ordinal());
		// ServerService queues feedback and stats requests only when a map is present; background
		// authentication needs none.
		if (params != null)
		{
			intent.putExtra(ServerService.IntentInterface.INTENT_EXTRA_REQUEST_PARAMETERS, params);
		}
		context.startService(intent);
	}

	public static void stopService(Context context)
	{
		try
		{
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, ServerService.class);
			context.stopService(serviceIntent);
		}
		catch (Exception e)
		{
			// Failures to stop are logged to Crashlytics and swallowed, so callers never see them.
			FirebaseCrashlytics.getInstance().log(e.getMessage());
			e.printStackTrace();
		}
	}
}
