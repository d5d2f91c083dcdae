package ec.gob.aduana.verificame.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.tabs.TabLayout;
import com.belnovik.ssavp.sclib.log.LogUtils;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.SmartCheckApplication;
import ec.gob.aduana.verificame.service.ServerServiceHelper;
import ec.gob.aduana.verificame.ui.utils.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity, shows the tabs for the different tasks of the application.
 */
public class MainActivity extends AppCompatActivity implements
        LocationListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Code for checking and enabling Google Play Services on this device.
     */
    private static final int REQUEST_CODE_INSTALL_PLAY_SERVICES = 1001;

    /**
     * The unique, numeric code for the Camera and Location permission request.
     */
    protected static final int RC_HANDLE_PERM = 11;

    // Helpers for obtaining the location of this device.
    private LocationManager mLocationManager;
    private Location mLocation;

    // The tone generator for the feedback beep.
    private ToneGenerator mToneGenerator;

    // Make sure no two dialog windows are shown at the same time in case Google Play services
    // were not properly installed.
    private Dialog dialog = null;

    // Main UI elements
    private Toolbar toolbar;
    private ViewPager pager;
    private TabLayout tabLayout;

    // The tabs' titles and icons.
    private int[] titles = {R.string.info_tab_title,
            R.string.scan_tab_title,
            R.string.report_tab_title,
            R.string.history_tab_title};
    private int[] images = {R.drawable.ic_menu_info_details_selector,
            R.drawable.ic_menu_camera_selector,
            R.drawable.ic_menu_report_selector,
            R.drawable.ic_menu_recent_history_selector};

    /**
     * Initializes the layout, sets up the tabs.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        // Setup toolbar
        toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        // Setup fragment page manager
        pager = findViewById( R.id.pager );
        pager.setAdapter( new ViewPagerAdapter( getFragmentManager() ) );
        // With four tabs, a limit of 4 keeps every page alive, so getScanningFragment and
        // getHistoryFragment can find their fragments whichever tab is showing.
        pager.setOffscreenPageLimit( ViewPagerAdapter.NUM_TABS ); // Keep all pages loaded

        // Setup tab layout
        tabLayout = findViewById( R.id.tabs );
        tabLayout.setupWithViewPager( pager );
        // Add listener to keep the pages and toolbar title sync with the tabs
        tabLayout.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected( TabLayout.Tab tab ) {
                LogUtils.d( TAG, "onTabSelected() - " + tab.getPosition() );
                // titles, images and the adapter's pages share one index order: 0 info, 1 scan, 2
                // report, 3 history.
                MainActivity.this.setTitle( titles[ tab.getPosition() ] );
                MainActivity.this.pager.setCurrentItem( tab.getPosition() );
                // Position 1 is the scanning tab, the only one with its own select and unselect
                // callbacks. Other tabs only have their fragment looked up.
                if( tab.getPosition() != ViewPagerAdapter.TAB_SCAN_INDEX ){
                    ( (ViewPagerAdapter) MainActivity.this.pager.getAdapter() ).getActiveFragment(MainActivity.this.pager, tab.getPosition() );
                } else{
                    if( getScanningFragment() != null ){
                        ( (ScanningFragment)getScanningFragment() ).onFragmentSelected();
                    }
                }
            }

            @Override
            public void onTabUnselected( TabLayout.Tab tab ) {
                LogUtils.d( TAG, "onTabUnselected() - " + tab.getPosition() );
                // Only leaving the scanning tab needs notifying, so it can react to being hidden.
                if( tab.getPosition() == ViewPagerAdapter.TAB_SCAN_INDEX ){
                    if( getScanningFragment() != null ){
                        ( (ScanningFragment)getScanningFragment() ).onFragmentUnselected();
                    }
                }
            }

            @Override
            public void onTabReselected( TabLayout.Tab tab ) {
            }
        } );
        // Add tab icons
        for( int i = 0; i < pager.getAdapter().getCount(); i++ ){
            // images has four entries, so an adapter with more than four pages would run past the
            // end of the array here.
            tabLayout.getTabAt( i ).setIcon( images[ i ] );
        }

        // Start obtaining location
        mLocationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // getLastKnownLocation may return null, and mLocation then stays null until
        // onLocationChanged delivers a fix.
        if( !isLocationPermissionDisabled() ){
            try{
                mLocation = mLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
            } catch( SecurityException e ){
                mLocation = null;
            }
        }

        // Camera and Location permission are susceptible of being used, ensure they are granted
        ensurePermissionsOrRequestThem();

        // Start on the scanning tab
        pager.setCurrentItem( ViewPagerAdapter.TAB_SCAN_INDEX );
    }

    /**
     * Checks for Camera and Location permission. If either is not granted, requests that permission
     * be granted.
     */
    private void ensurePermissionsOrRequestThem(){
        List< String > missingPermissions = new ArrayList<>();

        if( checkPermissionGranted( this, Manifest.permission.CAMERA ) ){
            Log.d( TAG, "Camera permission granted" );
        } else{
            Log.w( TAG, "Camera permission is not granted. Requesting permission" );
            missingPermissions.add( Manifest.permission.CAMERA );
        }

        // Both location permissions are requested only when neither is held, because either one
        // alone is enough for isLocationPermissionDisabled.
        if( isLocationPermissionDisabled() ){
            missingPermissions.add( Manifest.permission.ACCESS_FINE_LOCATION );
            missingPermissions.add( Manifest.permission.ACCESS_COARSE_LOCATION );
        }

        // request all missing permissions
        if( !missingPermissions.isEmpty() ){
            // request permission from the user
            ActivityCompat.requestPermissions( this, missingPermissions.toArray( new String[ 0 ] ), RC_HANDLE_PERM );
        }
    }

    /**
     * Checks whether all <code>permissions</code> are granted for the given <code>context</code>
     *
     * @return true if all <code>permissions</code> are granted, false otherwise
     */
    public static boolean checkPermissionGranted( Context context, String... permissions ){
        boolean result = true;

        for( String permission : permissions ){
            // Using &= instead of && checks every permission. With no permissions passed, the
            // result stays true.
            result &= ActivityCompat.checkSelfPermission( context, permission ) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * Checks if location permission is denied.
     *
     * @return {@code true} if Location permission is denied, {@code false} otherwise
     */
    private boolean isLocationPermissionDisabled(){
        // This is true only when both fine and coarse are denied. A coarse grant alone counts as
        // enabled.
        return ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) !=
                        PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Check that Google Play services is available.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable( getApplicationContext() );
        if( result != ConnectionResult.SUCCESS ){
            if( GooglePlayServicesUtil.isUserRecoverableError( result ) ){
                Log.e( TAG, "Error during verification: " + GooglePlayServicesUtil.getErrorString( result ) );
                // Each activity keeps its own dialog, so a recreated activity shows its own and a
                // second resume of this one shows no second dialog.
                if( dialog == null || !dialog.isShowing() ){ // just show a single dialog no matter how many we try to get
                    dialog = GooglePlayServicesUtil.getErrorDialog( result, this, REQUEST_CODE_INSTALL_PLAY_SERVICES );
                    // Dismissing the dialog closes the activity, so the app cannot be used without
                    // Play services.
                    dialog.setOnDismissListener( dialogInterface -> MainActivity.this.finish() );
                    dialog.show();

                    // Remove all fragments and show only error dialog
                    pager.setAdapter( new PagerAdapter() {
                        @Override
                        public int getCount(){
                            return 0;
                        }

                        @Override
                        public boolean isViewFromObject( View view, Object o ){
                            return false;
                        }
                    } );
                    pager.getAdapter().notifyDataSetChanged();
                    tabLayout.removeAllTabs();
                    toolbar.setTitle( R.string.app_name );
                }
            } else{
                Toast.makeText( this, "Device not supported.", Toast.LENGTH_SHORT ).show();
                Log.e( TAG, "This device is not supported." );
                finish();
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Request location updates, could be restricted to every two minutes, etc, but shouldn't be
        // needed in this case as they are not used continuously
        if( !isLocationPermissionDisabled() ){
            // Zero time and zero distance ask for every update. Passing the main looper means
            // onLocationChanged writes mLocation on the UI thread. The updates are removed again
            // in onStop.
            mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this,
                    getMainLooper() );
        }
        // Start the tone generator for the feedback beep.
        mToneGenerator = new ToneGenerator( AudioManager.STREAM_MUSIC, 100 );
    }

    @Override
    protected void onStop(){
        super.onStop();
        if( !isLocationPermissionDisabled() ){
            try{
                mLocationManager.removeUpdates( this );
            } catch( SecurityException e ){
               // Ignore since probably permission was not granted
            }
        }
        // Release the tone generator.
        mToneGenerator.release();
        // Nulling after release means a beep requested after onStop fails at once.
        mToneGenerator = null;

        // Send app statistics
        ( (SmartCheckApplication) getApplication() ).sendUserStats();
        // Stop the service as the app goes into background.
        ServerServiceHelper.stopService( this );
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLocationChanged( Location location ){
        mLocation = location;
    }

    @Override
    public void onProviderDisabled( String provider ){
        // Nothing needs to happen when the location provider is disabled.
    }

    @Override
    public void onProviderEnabled( String provider ){
        // Nothing needs to happen when the location provider is enabled.
    }

    @Override
    public void onStatusChanged( String provider, int status, Bundle extras ){
    // Not used.
    }

    /**
     * Vibrate device and play beep sound for feedback.
     */
    public void vibrateAndBeep(){
        ( (Vibrator) getSystemService( Context.VIBRATOR_SERVICE ) ).vibrate( 500L );
        // mToneGenerator is null outside onStart to onStop, so this must only be called while the
        // activity is started.
        mToneGenerator.startTone( ToneGenerator.TONE_PROP_BEEP );
    }

    /**
     * Returns a copy of the current location of this device, or null if no location is available.
     */
    public double[] getLocation(){
        // Returns a new two-element array, [latitude, longitude], or null when no fix has arrived
        // yet.
        if( mLocation != null ){
            double[] loc = new double[ 2 ];
            loc[ 0 ] = mLocation.getLatitude();
            loc[ 1 ] = mLocation.getLongitude();
            return loc;
        }

        return null;
    }

    /**
     * Returns the history fragment or null if it is not available.
     */
    public Fragment getHistoryFragment(){
        // Index 3 is the history tab.
        return ( (ViewPagerAdapter)pager.getAdapter() ).getActiveFragment(pager, ViewPagerAdapter.TAB_HISTORY_INDEX );
    }

    /**
     * Returns the scanning fragment or null if it is not available.
     */
    public Fragment getScanningFragment(){
        // Index 1 is the scanning tab.
        return ( (ViewPagerAdapter)pager.getAdapter() ).getActiveFragment(pager, ViewPagerAdapter.TAB_SCAN_INDEX );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        getMenuInflater().inflate( R.menu.main_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        super.onOptionsItemSelected( item );

        if( item.getItemId() == R.id.action_share ){
            doShareApplication();
        }
        // Every item is reported as handled, including ones this activity does not act on.
        return true;
    }

    private void doShareApplication(){
        Intent share = new Intent( Intent.ACTION_SEND );
        share.setType( "text/plain" );

        share.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.share_app_subject ) );
        share.putExtra( Intent.EXTRA_TEXT, getString( R.string.share_app_text ) );

        startActivity( Intent.createChooser( share, getString( R.string.share_app_title ) ) );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ){
        if( requestCode == RC_HANDLE_PERM ){
            boolean locationPermission = false;
            // Results follow the request order, and fine location is requested before coarse, so
            // the coarse result is the one that decides. A cancelled request gives empty arrays
            // and leaves locationPermission false.
            for( int i = 0; i < permissions.length; i++ ){
                switch( permissions[ i ] ){
                    case Manifest.permission.CAMERA:
                        // nothing to do here for the camera
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        locationPermission = grantResults[ i ] == PackageManager.PERMISSION_GRANTED;
                        break;
                }
            }

            // check which permissions were granted and set up respective elements correctly, if granted
            if( locationPermission ){
                // we received permission for the location, now find the location and follow its
                // updates, as onStart ran before the permission was granted
                try{
                    mLocation = mLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
                    mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this,
                            getMainLooper() );
                } catch( SecurityException e ){
                    mLocation = null;
                }
            }
        } else{
            Log.d( TAG, "Got unexpected permission result: " + requestCode );
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }
}
