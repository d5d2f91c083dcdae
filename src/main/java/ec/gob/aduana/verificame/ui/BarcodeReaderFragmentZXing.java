/*
 * Replaces the Mobile Vision pipeline of BarcodeReaderFragment with a ZXingScannerView while
 * keeping its timer, dialog, flash toggle and result messages. Its layout holds a scanner view
 * limited to nine linear formats, and camera start, stop and flash are routed to that view. The
 * scanner's result handler feeds the inherited timeout and sendResult flow. createCameraSource and
 * releaseCameraPreview do nothing, so the inherited onCreate builds only the retry dialog.
 */
package ec.gob.aduana.verificame.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import ec.gob.aduana.verificame.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeReaderFragmentZXing extends BarcodeReaderFragment implements View.OnClickListener {

    public static final String TAG = BarcodeReaderFragmentZXing.class.getSimpleName();

    /**
     * The same nine linear formats the base detector requests, applied to the scanner view in
     * onCreateView.
     */
    private static final List<BarcodeFormat> barcodeFormats = new ArrayList<>();
    static {
        barcodeFormats.add(BarcodeFormat.UPC_A);
        barcodeFormats.add(BarcodeFormat.UPC_E);
        barcodeFormats.add(BarcodeFormat.EAN_13);
        barcodeFormats.add(BarcodeFormat.EAN_8);
        barcodeFormats.add(BarcodeFormat.CODE_39);
        barcodeFormats.add(BarcodeFormat.CODE_93);
        barcodeFormats.add(BarcodeFormat.CODE_128);
        barcodeFormats.add(BarcodeFormat.ITF);
        barcodeFormats.add(BarcodeFormat.CODABAR);
    }

    private ZXingScannerView mScannerView;

    //==============================================================================================
    // Methods

    @Override
    public BarcodeReaderFragmentZXing withBarcodeReaderHandler(final Handler handler) {
        this.barcodeReaderHandler = handler;
        return this;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_barcode_reader_zxing, container, false);

        final LinearLayout flashLayout = v.findViewById(R.id.barcode_flash_btn_layout);
        flashLayout.setOnClickListener(this);

        flashTextView = v.findViewById(R.id.barcode_flash_status);
        flashBtnImageView = v.findViewById(R.id.barcode_flash_btn);

        mScannerView = v.findViewById(R.id.zxing_preview);
        // The formats are set here, before onResume first starts the camera.
        mScannerView.setFormats(barcodeFormats);

        return v;
    }

    @Override
    protected void startCameraSource() throws SecurityException {

        // The handler is set again on every start, including Retry, then scanning begins. A
        // decoded result cancels the timeout and sends its text through sendResult.
        mScannerView.setResultHandler(result -> {
            stopCountDownTimer();
            sendResult(result.getText());
        });
        mScannerView.startCamera(-1);
    }

    @Override
    protected void stopCameraPreview() {
        // Guard for calls before the view exists or after it was never created.
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }


    @Override
    protected void switchCameraFlash(final boolean flash) {
        // Flash goes to the scanner view, so the base cameraSource, which stays null, is never
        // used for it.
        if (mScannerView != null) {
            mScannerView.setFlash(flash);
        }
    }

    @Override
    protected void sendResult(final String barcode){
        barcodeDialog.hide();

        final Status status = (barcode != null && !barcode.isEmpty())
                ? Status.BARCODE_DETECTED
                : Status.SCAN_CANCELLED;
        barcodeReaderHandler.sendMessage(Message.obtain(barcodeReaderHandler, status.ordinal(), barcode));
    }


    /**
     * Left empty so no Mobile Vision detector or camera source is built. Releasing is likewise a
     * no-op, because the camera is stopped in onPause through stopCameraPreview.
     */
    @Override
    protected void createCameraSource(){}
    @Override
    protected void releaseCameraPreview(){}
}
