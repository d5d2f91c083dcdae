/*
 * Shows the logo with a fade-in for two seconds, then opens the tutorial on the first launch or
 * the main screen otherwise, and finishes itself. A single handler message on what 0 drives the
 * navigation: onCreate queues it, onPause clears the queue, onResume queues it again only if none
 * is pending, and a tap sends it at once. The Firebase messaging token is fetched meanwhile and
 * stored in ValuesStore.
 */
package ec.gob.aduana.verificame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;

import ec.gob.aduana.verificame.R;

/**
 * Activity for the Splash Screen.
 */
public class SplashLogoActivity extends AppCompatActivity {
    /**
     * The wait in milliseconds before moving on by itself.
     */
    private static final int SPLASH_DURATION = 2000;

    /**
     * Chooses the next screen from the first-launch flag in ValuesStore.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A second tap's message may come before onPause clears the queue.
            if (isFinishing()) {
                return;
            }
            if (ValuesStore.getFirstTimeLaunch(SplashLogoActivity.this)) {
                Intent tutorialIntent = new Intent( SplashLogoActivity.this, StepsTutorialActivity.class );
                tutorialIntent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                startActivity( tutorialIntent );
            } else {
                Intent mainIntent = new Intent(SplashLogoActivity.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mainIntent);
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_splash );

        // Because this message is still pending, the onResume that follows does not queue a second
        // one.
        mHandler.sendEmptyMessageDelayed( 0, SPLASH_DURATION );

        loadFirebase();

        ImageView logoImageView = (ImageView) findViewById(R.id.logo);
        Animation animation1 = AnimationUtils.loadAnimation( this, R.anim.fadein_splash );

        logoImageView.startAnimation(animation1);
    }


    /**
     * On success the token is saved as the registration id. A failure is only logged.
     */
    private void loadFirebase(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("Splash", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String token = task.getResult();
                ValuesStore.setRegistrationId(getApplicationContext(), token);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pause cleared the wait (a system dialog, the user leaving): it starts again.
        if (!mHandler.hasMessages(0)) {
            mHandler.sendEmptyMessageDelayed( 0, SPLASH_DURATION );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing pending messages stops a late navigation after the user has left; onResume
        // starts the wait again. The navigation's finish keeps the splash out of the back stack.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press (ACTION_DOWN) skips the wait, so a tap sends just one message.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mHandler.sendEmptyMessage(0);
        }

        return super.onTouchEvent(event);
    }
}
