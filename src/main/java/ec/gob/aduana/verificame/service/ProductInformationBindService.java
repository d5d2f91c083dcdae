/*
 * Binds a context to ServerService, asks it once for the product information described by a
 * LocalProductInfo, and relays the responses to registered listeners. bindService stores the
 * inputs and starts the bind, and the connection callback then registers this object with the
 * binder and sends the request. Responses reach onResponse, pass through a Handler, and are routed
 * by request id to the data or the image callback. onDestroy cancels pending requests and unbinds.
 */
package ec.gob.aduana.verificame.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.belnovik.ssavp.sclib.connectivity.ConnectivityHelper;
import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;

import java.util.ArrayList;

public class ProductInformationBindService implements ServerService.Listener
{
    private static final String TAG = ProductInformationBindService.class.getSimpleName();

    // Connectivity flag
    private boolean mIsOnline = false;

    private ServiceConnection mServiceConnection = null;
    private ServerService.ServiceBinder mServiceBinder = null;
    private LocalProductInfo mLocalProductInfo = null;
    /**
     * Session number from the binder; -1 means no product request has been sent yet, which also
     * stops requestProductInformation from sending a second one.
     */
    private int mProductRequestId = -1;
    private int mBitmapRequestId = -1;
    private Context mContext = null;
    private Bitmap mBitmap = null;

    private final ArrayList<Listener> mListeners = new ArrayList< Listener >( 4 );

    public interface Listener
    {
        /**
         * Called when the product information response arrives.
         *
         * @param dataType    : received product data
         */
        public void onUpdateProductData( DataType dataType );

        /**
         * Called when the product image response arrives.
         *
         * @param bitmap   : received image data
         */
        public void onUpdateProductImage( DataType bitmap );
    }

    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that constructs
     * this object, and listeners are called there whatever thread delivered the response.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void dispatchMessage ( Message aMessage )
        {

            // arg1 holds the session number. With a product id of 3 and a bitmap id of 5, a
            // message with arg1 5 goes to onUpdateProductImage and one with arg1 7 is dropped.
            LogUtils.v( TAG, "dispatchMessage() - " + aMessage );

            // For the moment just ignore the message if not follow previous requests
            if ( aMessage.arg1 == mProductRequestId)
                notifyListenersUpdateData (aMessage.obj);
            else if (aMessage.arg1 == mBitmapRequestId)
                notifyListenersUpdateImage (aMessage.obj);
        }
    };

    /**
     * Connectivity is sampled only here, so if the device was offline at this point, no product or
     * image request is sent until bindService is called again.
     */
    public void bindService( Context context, LocalProductInfo localProductInfo )
    {

        mContext = context;
        mLocalProductInfo = localProductInfo;

        // Check Internet connectivity
        mIsOnline = ConnectivityHelper.isInternetAvailable( context );

        mServiceConnection = new ServiceConnection()
        {
            public void onServiceConnected ( ComponentName className, IBinder binder )
            {
                LogUtils.v( TAG, "onServiceConnected()" );

                mServiceBinder = (ServerService.ServiceBinder) binder;
                mServiceBinder.registerListener(ProductInformationBindService.this);
                requestProductInformation();
            }

            public void onServiceDisconnected ( ComponentName className )
            {
                // Request ids and the connection are kept, so a later unBindService skips
                // cancelling but still unbinds.
                mServiceBinder = null;
            }

        };

        if ( !mContext.bindService( new Intent(mContext, ServerService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE ) )
        {
            LogUtils.e( TAG, "unable to bind to service" );
        }
    }

    /**
     * The history service is used when the local data already has a verification id. Otherwise the
     * verification service gets the local data, with the inverse of isOcrSuccessful as its second
     * argument.
     */
    private void requestProductInformation()
    {
        if( mIsOnline && mServiceBinder != null ) {
            if ( mProductRequestId == -1 ) {
                if (mLocalProductInfo.getVerificationId() != null) {
                    Log.d(TAG,"product cached with verification ID = " + mLocalProductInfo.getVerificationId()
                            + ", calling product history service");
                    mProductRequestId = mServiceBinder.requestProductInformationFromHistory (mLocalProductInfo.getHrc(),
                            mLocalProductInfo.getVerificationId());
                }
                else // product was not cached, call verify service
                {
                    Log.d(TAG, "product not cached, calling verification service");
                    mProductRequestId = mServiceBinder.requestProductInformationWithNS ( mLocalProductInfo.getHrc(),
                            !mLocalProductInfo.isOcrSuccessful(), mLocalProductInfo.getLocation(),
                            mLocalProductInfo.getAuthenticity(), mLocalProductInfo.getNsqrData(),
                            mLocalProductInfo.getBarcode() );
                }

            }
        }
    }

    /**
     * Does nothing until connected. A later call replaces mBitmapRequestId, so the handler then
     * drops responses to the earlier image request.
     */
    public void requestBitmap(String aUrl) {
        if( mIsOnline && mServiceBinder != null ) {
            mBitmapRequestId = mServiceBinder.requestRawData(aUrl);
        }
    }

    /**
     * The image request is cancelled only while mBitmap is null. Clearing the binder and the
     * connection makes a second call do nothing.
     */
    private void unBindService()
    {
        if( mServiceBinder != null )
        {
            mServiceBinder.unregisterListener( ProductInformationBindService.this );
            if( mProductRequestId != -1 ) {
                mServiceBinder.cancelRequest( mProductRequestId );
            }
            if( mBitmap == null && mBitmapRequestId != -1 ) {
                mServiceBinder.cancelRequest( mBitmapRequestId );
            }
            mServiceBinder = null;
        }

        if( mServiceConnection != null && mContext != null)
        {
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    @Override
    public void onResponse( int aSessionNumber, DataType aDataType ) {
        // what is 0 and arg2 is -1; the handler reads only arg1 and obj.
        Message lMsg = Message.obtain(mHandler, 0, aSessionNumber, -1, aDataType );
        mHandler.sendMessage( lMsg );
    }

    private void notifyListenersUpdateData (final Object aDataType) {
        for(Listener listener: mListeners) {
            listener.onUpdateProductData( (DataType) aDataType );
        }
    }

    private void notifyListenersUpdateImage (final Object aDataType) {
        for(Listener listener: mListeners) {
            listener.onUpdateProductImage( (DataType) aDataType );
        }
    }

    /**
     * A listener added twice is kept once, and one added after a response was dispatched does not
     * get that response.
     */
    public synchronized void registerListener( final Listener aListener ) {
        LogUtils.d(TAG, "registerListener() listener=" + aListener );
        if ( !mListeners.contains ( aListener )) {
            mListeners.add( aListener );
        }
    }

    public synchronized void unregisterListener( final Listener aListener ) {
        LogUtils.d(TAG, "unregisterListener() listener=" + aListener );
        mListeners.remove( aListener );
    }

    public void onDestroy() {
        unBindService();
    }
}
