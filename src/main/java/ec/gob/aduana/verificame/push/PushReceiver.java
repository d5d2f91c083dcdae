/*
 * Handles incoming Firebase data messages. When both the kt and session values are present and
 * non-empty, it hands them to the SecureCommunication singleton, and it logs whether each one was
 * present.
 */
package ec.gob.aduana.verificame.push;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.protocol.FirebaseInstanceIDListener;
import com.belnovik.ssavp.sclib.net.protocol.SecureCommunication;

import java.util.Map;

public class PushReceiver extends FirebaseInstanceIDListener {

    private static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        Map data = message.getData();

        if (null != data) {
            String kt;
            String session;

            kt = (String) data.get("kt");
            session = (String) data.get("session");

            // Check if the data packet contains "kt" and "session". If it
            // does, then it is valid content.
            if (!TextUtils.isEmpty(kt) && !TextUtils.isEmpty(session)) {
                // A message lacking either value is ignored apart from the log line below.
                SecureCommunication lKeyKeeper = SecureCommunication
                        .getInstance();

                lKeyKeeper.setReceivedPushMessage(kt, session);
            }

            // Only the presence of each value is logged, never the values themselves.
            LogUtils.d(TAG, "onReceive(): " + "kt received=[" + !TextUtils.isEmpty(kt) + "], "
                    + "session received=[" + !TextUtils.isEmpty(session) + "]");
        }
    }
}
