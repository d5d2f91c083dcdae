/*
 * Collects a user report (a reason, a place name, details, name, email, an optional barcode and
 * one required photo), then sends it to a bound reporting service and shows the ticket that comes
 * back. The intent extras pick the flow, which sets the reason buttons, and supply the product,
 * verification and barcode values. The camera writes to a FileProvider URI, and the photo is
 * scaled, rotated and saved with a thumbnail under the app's images directory. The form fields and
 * file URIs are kept in the instance-state bundle so the form survives being recreated. Submit is
 * enabled only while the service is bound. A successful reply is stored in the history and opens
 * TicketActivity, and any other reply shows an error dialog.
 */
package ec.gob.aduana.verificame.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.legacy.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.belnovik.ssavp.sclib.data.HistoryManager;
import com.belnovik.ssavp.sclib.data.ReportInfo;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportData;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.RawData;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.reporting.ReportingReason;
import com.belnovik.ssavp.sclib.reporting.ReportingReasonsHandler;
import com.belnovik.ssavp.sclib.ui.utils.ErrorDialog;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.datatypes.ReportingResponse;
import ec.gob.aduana.verificame.service.ServerServiceHelper;
import ec.gob.aduana.verificame.service.UserReportBindService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements three listeners: clicks start the barcode scanner or the camera, the service listener
 * tracks binding and gets the server reply, and the checked-change listener clears the reason
 * error.
 */
public class ReportingActivity extends AppCompatActivity implements View.OnClickListener, UserReportBindService.UserReportServiceListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = ReportingActivity.class.getSimpleName();

    /**
     * Tells the two results apart in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_BARCODE_CAPTURE = 2;

    /**
     * Size bounds passed to CommonUtils.createScaledBitmap for the photo that is saved and
     * uploaded.
     */
    private static final int IMAGE_WIDTH = 1280;
    private static final int IMAGE_HEIGHT = 720;
    /**
     * Passed to FileProvider.getUriForFile, so it has to match a provider authority declared in
     * the manifest.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "ec.gob.aduana.verificame";

    /**
     * All three files sit in files/images. createImageFile deletes a file before it is reused, so
     * each new capture replaces the previous one.
     */
    private static final String IMAGE_DIRECTORY = "images";
    /**
     * Gets the camera's full-size output.
     */
    private static final String PHOTO_FILENAME = "photo.tmp";
    /**
     * Holds the scaled, rotated copy that makeReportDataRequest decodes and sends.
     */
    private static final String IMAGE_FILENAME = "image.tmp";
    /**
     * Holds the thumbnail so the preview can be rebuilt in onRestoreInstanceState.
     */
    private static final String THUMBNAIL_FILENAME = "thumbnail.tmp";

    private FlowIdentifier flowIdentifier;
    /**
     * A content URI handed to the camera app. imageUri and thumbnailUri are plain file URIs, and
     * imageUri being non-null is the whole photo check in validation.
     */
    private Uri photoUri = null;
    private Uri imageUri = null;
    private Uri thumbnailUri = null;
    /**
     * The last known network location, read once in onCreate. It stays null without coarse
     * permission or when none is known, and it is sent as a [latitude, longitude] pair or null.
     */
    private Location location = null;

    private String productID;
    private String verificationID;

    private RadioGroup reasonRadioGrp;
    private EditText locationNameEditText;
    private ImageView thumbnailImageView;
    private EditText detailsEditText;
    private EditText userNameEditText;
    private EditText userEmailEditText;

    private TextView scannedBarcode;

    private ImageView scanBarcodeBtn;

    private ProgressDialog progressDialog;

    private UserReportBindService reportService = null;
    private HistoryManager historyManager = null;

    /**
     * Set only through compareAndSet in the service callbacks and read by onResume and
     * onPrepareOptionsMenu to decide about binding and enabling submit.
     */
    private AtomicBoolean isServiceBind = new AtomicBoolean(false);

    /**
     * The barcode passed in by the caller, used as the first text of the barcode field.
     */
    private String skuBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting);

        // The flow name chosen here sets both the reason list and the business code sent to the
        // server.
        String contextFlow = getIntent().getStringExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey());
        flowIdentifier = FlowIdentifier.valueOf(contextFlow);
        productID = getIntent().getStringExtra(ReportingRequestAttributes.PRODUCT_ID.getKey());
        verificationID = getIntent().getStringExtra(ReportingRequestAttributes.VERIFICATION_ID.getKey());
        skuBarcode = getIntent().getStringExtra(ReportingRequestAttributes.SKU_BARCODE.getKey());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Runs only after flowIdentifier and skuBarcode are set, because the reason buttons are
        // built from the flow and the barcode field starts with skuBarcode.
        loadViewComponents();

        thumbnailImageView.setOnClickListener(this);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The action bar is non-null because setSupportActionBar has just run. Its up arrow
        // arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location is read only when coarse permission is already granted, and no permission
        // request is made here. A SecurityException still leaves location null.
        if (!isLocationPermissionDisabled()) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (location != null) {
                    Log.d(TAG, "WhistleblowingActivity.onCreate(): Location=" + location.toString());
                }
            } catch (SecurityException ex) {
                location=null;
            }
        }


        // The service object is created here, bound in onResume and unbound in onDestroy.
        reportService=new UserReportBindService(this);
        historyManager = new HistoryManager(this);
    }

    private void loadViewComponents() {
        locationNameEditText = (EditText) findViewById(R.id.locationName_txt);
        thumbnailImageView = (ImageView)findViewById(R.id.thumbnail_img);
        detailsEditText = (EditText) findViewById(R.id.details_txt);
        userNameEditText = (EditText) findViewById(R.id.userName_txt);
        userEmailEditText = (EditText) findViewById(R.id.userEmail_txt);
        loadScanBarcode();
        loadReasonRadioGroup();
    }

    /**
     * Tapping the scan icon starts BarcodeCaptureActivity through onClick, and its result replaces
     * the field text in onActivityResult.
     */
    private void loadScanBarcode(){

        scannedBarcode = (TextView) findViewById(R.id.scanned_barcode);

        scannedBarcode.setText(skuBarcode);

        scanBarcodeBtn = (ImageView) findViewById(R.id.scan_barcode);

        scanBarcodeBtn.setOnClickListener(this);
    }

    /**
     * Each reason becomes a radio button whose view id is the reason id. getCheckedRadioButtonId
     * therefore returns the reason id directly, which is what is saved under "reason" and mapped
     * for the server in makeReportDataRequest.
     */
    private void loadReasonRadioGroup() {
        reasonRadioGrp = (RadioGroup)findViewById(R.id.reason_radiogroup);
        List<ReportingReason> reportingReasonList = ReportingReasonsHandler.getInstance().getReportingReasons(getApplicationContext(), flowIdentifier);

        if (reportingReasonList.isEmpty()) {
            reasonRadioGrp.setVisibility(View.GONE);
        } else {
            for (ReportingReason reportingReason : reportingReasonList) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setId(reportingReason.getReasonID());
                radioButton.setText(reportingReason.getReasonDescription());
                radioButton.setLayoutParams(reasonRadioGrp.getLayoutParams());

                // setButtonTintList exists only from API 21, so older devices keep the default
                // tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setButtonTint(radioButton, getResources().getColor(R.color.my_primary_text));
                }

                reasonRadioGrp.addView(radioButton);
            }

            reasonRadioGrp.setOnCheckedChangeListener(this);
        }
    }

    private void setButtonTint(RadioButton button, int tint) {
        button.setButtonTintList(ColorStateList.valueOf(tint));
    }

    /**
     * Runs after onCreate, so the dynamically added radio buttons already exist and findViewById
     * can find one by its reason id. A saved reason id of 0 or less is not restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt("reason") > 0) {
                RadioButton reasonRadioButton = (RadioButton) findViewById(savedInstanceState.getInt("reason"));
                reasonRadioButton.setChecked(true);
            }

            if (savedInstanceState.get("locationName") != null) {
                locationNameEditText.setText( savedInstanceState.getString("locationName") );
            }

            if (savedInstanceState.get("details") != null) {
                detailsEditText.setText( savedInstanceState.getString("details") );
            }

            if (savedInstanceState.get("userName") != null) {
                userNameEditText.setText( savedInstanceState.getString("userName") );
            }

            if (savedInstanceState.get("userEmail") != null) {
                userEmailEditText.setText( savedInstanceState.getString("userEmail") );
            }

            if (savedInstanceState.get("scannedBarcode") != null) {
                scannedBarcode.setText( savedInstanceState.getString("scannedBarcode") );
            }

            if (savedInstanceState.get("photoUri") != null) {
                photoUri = Uri.parse( savedInstanceState.getString("photoUri") );
            }

            if (savedInstanceState.get("imageUri") != null) {
                imageUri = Uri.parse( savedInstanceState.getString("imageUri") );
            }

            if (savedInstanceState.get("thumbnailUri") != null) {
                thumbnailUri = Uri.parse( savedInstanceState.getString("thumbnailUri") );
                // The bundle holds only the thumbnail path, so the preview bitmap is decoded again
                // from the file and styled the same way as after a capture.
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailUri.getPath());
                thumbnailImageView.setImageBitmap(bitmap);
                thumbnailImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                thumbnailImageView.setScaleType(ImageView.ScaleType.FIT_END);
            }
        }
    }

    /**
     * Keys must match those read in onRestoreInstanceState. The reason is stored only when a
     * button is checked (-1 means none), and URIs are stored as strings.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (reasonRadioGrp.getCheckedRadioButtonId() != -1) {
            outState.putInt("reason", reasonRadioGrp.getCheckedRadioButtonId());
        }
        outState.putString("locationName", locationNameEditText.getText().toString());

        if (photoUri != null) {
            outState.putString("photoUri", photoUri.toString());
        }

        if (imageUri != null) {
            outState.putString("imageUri", imageUri.toString());
        }

        if (thumbnailUri != null) {
            outState.putString("thumbnailUri", thumbnailUri.toString());
        }

        outState.putString("details", detailsEditText.getText().toString());
        outState.putString("userName", userNameEditText.getText().toString());
        outState.putString("userEmail", userEmailEditText.getText().toString());
        outState.putString("scannedBarcode", scannedBarcode.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only when not already bound. onServiceConnected sets the flag that turns on the
        // submit item.
        if(!isServiceBind.get()){
            reportService.bindService(this);
        }
    }

    /**
     * Leaves with RESULT_CANCELED and a slide-down exit animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        this.finish();
        overridePendingTransition( 0, (R.anim.child_slide_down) );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.whistleblowing_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up arrow leaves the same way as back, and the submit item starts doSubmitReport. It
     * returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.setResult(RESULT_CANCELED);
            this.finish();
            overridePendingTransition( 0, (R.anim.child_slide_down) );
        } else if (id == R.id.action_submit) {
            doSubmitReport();
        }

        return true;
    }

    /**
     * Sends the report only when validation passes. The callback passes the reply message's obj as
     * a DataType to onReportResponse. If sendRequest returns false the error dialog shows at once;
     * otherwise the progress dialog waits until onReportResponse dismisses it.
     */
    public void doSubmitReport() {
        if (this.validateMandatoryFields()) {
            Handler.Callback messageHandler = (Message message) -> {
                LogUtils.v(TAG, "dispatchMessage() - " + String.valueOf(message));
                onReportResponse((DataType)message.obj);
                return true;
            };
            ReportData reportData=makeReportDataRequest();
            boolean hasSent=reportService.sendRequest(reportData,messageHandler);
            if(!hasSent){
                displayReportNotSentErrorDialog();
            }else{
                displayProgressDialog();
            }
        }
    }

    /**
     * Checks every required field without stopping at the first failure, so each missing field
     * gets its own error mark. For example, an empty email and no photo mark two fields and return
     * false. The name, details and barcode are optional.
     */
    private boolean validateMandatoryFields() {
        String reportingReasonStr = getString(R.string.validation_failure_missing_reason);
        String locationStr = getString(R.string.validation_failure_missing_location);
        String emailStr = getString(R.string.validation_failure_missing_email);
        String photoStr = getString(R.string.validation_failure_missing_photo);
        boolean validationPassed = true;

        int checkedReasonRadioButtonId = reasonRadioGrp.getCheckedRadioButtonId();

        if (checkedReasonRadioButtonId == -1) {
            TextView reasonLbl = (TextView)findViewById(R.id.reason_lbl);
            reasonLbl.setError(reportingReasonStr);
            validationPassed = false;
        }

        if (locationNameEditText.getText().toString().trim().isEmpty()){
            locationNameEditText.setError(locationStr);
            validationPassed = false;
        }

        if (userEmailEditText.getText().toString().trim().isEmpty()){
            userEmailEditText.setError(emailStr);
            validationPassed = false;
        }

        if (imageUri == null) {
            TextView takePhotoLbl = (TextView)findViewById(R.id.take_photo_lbl);
            takePhotoLbl.setError(photoStr);
            validationPassed = false;
        }

        return validationPassed;
    }

    /**
     * Decodes the scaled image.tmp, not the full camera photo, and maps the checked reason id to
     * its server value. A null bitmap results only when imageUri is null.
     */
    private ReportData makeReportDataRequest() {
        Bitmap bitmap = null;
        if (imageUri != null) {
            bitmap = BitmapFactory.decodeFile(imageUri.getPath());
        }


        return new ReportData(ReportingReasonsHandler.getInstance().getReportingReasonForServer(this, reasonRadioGrp.getCheckedRadioButtonId()),
                productID,
                verificationID,
                flowIdentifier.getBusinessCodeForServer(),
                scannedBarcode.getText().toString(),
                userNameEditText.getText().toString(),
                userEmailEditText.getText().toString(),
                detailsEditText.getText().toString(),
                bitmap,
                locationNameEditText.getText().toString(),
                getLocation(location));
    }


    /**
     * Dismissal by back or touch is turned off, so the dialog stays until onReportResponse runs.
     */
    private void displayProgressDialog() {
        progressDialog = ProgressDialog.show(this, getResources().getText(R.string.reporting_activity_progress_title), getResources().getText(R.string.reporting_activity_progress_message), true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Does nothing when no dialog is showing. Setting the field to null stops a second dismiss.
     */
    private void cancelProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Both branches go through startActivityForResult so that onActivityResult can route the
        // result by request code.
        if ( view.getId() == R.id.scan_barcode ) {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            startActivityForResult(intent, REQUEST_BARCODE_CAPTURE);
        }else if ( view.getId() == R.id.thumbnail_img ) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full-size photo into photo.tmp through this content URI.
            photoUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, createImageFile(PHOTO_FILENAME));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            if (intent.resolveActivity(getPackageManager()) != null) {
                List<ResolveInfo> resInfoList =  getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // The content URI is not public, so every package that can handle the capture
                // intent is granted read and write access to it.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            } else {
                LogUtils.e(TAG, "Camera application not installed");
                displayCameraNotAvailableDialog();
                // Returning here skips the transition below, because no activity was started.
                return;
            }
        }

        // Applies the slide-up animation after either activity has been started.
        overridePendingTransition( (R.anim.child_slide_up), (R.anim.parent_slide_up) );
    }

    /**
     * Returns null when the directory can't be created. Otherwise it returns the path after
     * deleting any old file; the new file is not created here.
     */
    private File createImageFile(String filename) {
        File tempDir = new File(getFilesDir(), IMAGE_DIRECTORY);
        if ((!tempDir.exists()) && (!tempDir.mkdir())) {
            LogUtils.d(TAG, "unable to create temp directory");
            return null;
        }
        File file = new File(tempDir, filename);
        if (file.exists()) {
            boolean ignore = file.delete();
        }
        return file;
    }

    /**
     * PNG is lossless, so the quality argument 0 has no effect. The bitmap is compressed into
     * memory first and then written. Write errors are only logged, so the caller goes on to set
     * its URI either way.
     */
    private void saveToFile(File file, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(stream.toByteArray());
        } catch (FileNotFoundException ex) {
            android.util.Log.e(TAG, "saveToFile(): file doesn't exist");
        } catch (IOException ex) {
            android.util.Log.e(TAG, "saveToFile(): write error");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo is decoded from one stream and the EXIF data from a second, because decoding
        // uses up the first stream. Order matters: scale, then orient, then save image.tmp, then
        // build and save the thumbnail. An exception before imageUri is set leaves its earlier
        // value, so an earlier photo or the missing-photo validation error stays in effect.
        if ((requestCode == REQUEST_IMAGE_CAPTURE) && (resultCode == RESULT_OK)) {
            Bitmap loadedBitmap = null;
            Bitmap scaledBitmap = null;
            Bitmap resizedBitmap = null;
            try {
                final InputStream photoInputStream = getContentResolver().openInputStream(photoUri);
                loadedBitmap = BitmapFactory.decodeStream(photoInputStream);
                photoInputStream.close();
                scaledBitmap = CommonUtils.createScaledBitmap(loadedBitmap, IMAGE_WIDTH, IMAGE_HEIGHT);

                final InputStream exifInputStream = getContentResolver().openInputStream(photoUri);
                ExifInterface exif = new ExifInterface(exifInputStream);
                exifInputStream.close();
                Bitmap orientedBitmap = CommonUtils.obtainOrientedBitmap(scaledBitmap, exif);

                File imageFile = createImageFile(IMAGE_FILENAME);
                saveToFile(imageFile, orientedBitmap);
                imageUri = Uri.fromFile(imageFile);

                resizedBitmap = CommonUtils.createThumbnailBitmap(orientedBitmap);
                thumbnailImageView.setImageBitmap(resizedBitmap);
                thumbnailImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                thumbnailImageView.setScaleType(ImageView.ScaleType.FIT_END);

                File thumbnailFile = createImageFile(THUMBNAIL_FILENAME);
                saveToFile(thumbnailFile, resizedBitmap);
                thumbnailUri = Uri.fromFile(thumbnailFile);
            } catch (Exception excp) {
                LogUtils.e(TAG, "can't get bitmap of saved photo: " + excp.getMessage());
            } finally {
                // Only the intermediate bitmaps are recycled. The thumbnail bitmap stays in use by
                // the ImageView, and a photo already small enough is that same bitmap.
                if (loadedBitmap != null && loadedBitmap != resizedBitmap) {
                    loadedBitmap.recycle();
                }
                if (scaledBitmap != null && scaledBitmap != resizedBitmap) {
                    scaledBitmap.recycle();
                }
            }
        }else if ( requestCode == REQUEST_BARCODE_CAPTURE ){
            // On success the scanner returns the value in the "Barcode" extra. For any other code,
            // the field shows the barcode_error text filled with the status code's name.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    String barcode =  data.getStringExtra("Barcode");
                    scannedBarcode.setText(barcode);
                    Log.d(TAG, "Barcode read: " + barcode);
                } else {
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            } else {
                scannedBarcode.setText(String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        }
        else {
            // Result codes not handled above are passed to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    /**
     * Dismisses the progress dialog first. Only a RAW_DATA reply is read: its bytes become a
     * string in the platform default charset, and that string is parsed as JSON into a
     * ReportingResponse. A parsed response is saved to the history, opens TicketActivity with its
     * incident number, sets RESULT_OK and finishes. Null data, another data type or a failed parse
     * all fall through to the error dialog.
     */
    @Override
    public void onReportResponse(DataType data) {
        cancelProgressDialog();

        String msgStr="";
        if (data!=null && data.getType()== DataType.Type.RAW_DATA) {
            msgStr=new String(((RawData) data).getData());
            LogUtils.d(TAG,"report response --> "+msgStr);
            ReportingResponse response=ReportingResponse.fromJsonObject(CommonUtils.convertJsonStringToJsonObject(msgStr));
            if(response!=null){
                ReportInfo reportInfo=new ReportInfo(response.getIncidentNumber(),response.getMessage());
                historyManager.addItem(reportInfo);
                Intent ticketActivityIntent = new Intent(this, TicketActivity.class);
                ticketActivityIntent.putExtra("INCIDENT_NUMBER", response.getIncidentNumber());
                startActivity(ticketActivityIntent);
                overridePendingTransition( (R.anim.child_slide_up), (R.anim.parent_slide_up) );
                setResult(RESULT_OK);
                finish();
                return;
            }
        }

        LogUtils.e(TAG,"Report response error=" + data);
        displayReportNotSentErrorDialog();

    }

    /**
     * Submit is enabled only while the service is bound. invalidateOptionsMenu in the connect and
     * disconnect callbacks calls this again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_submit).setEnabled(isServiceBind.get());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onServiceConnected() {
        // compareAndSet refreshes the menu only on a real change of state, and the refresh is
        // posted to the UI thread.
        if(isServiceBind.compareAndSet(false,true)){
            runOnUiThread(() -> invalidateOptionsMenu());
        }
    }

    @Override
    public void onServiceDisconnected() {
        if(isServiceBind.compareAndSet(true,false)){
            runOnUiThread(() -> invalidateOptionsMenu());
        }

    }


    private void displayReportNotSentErrorDialog(){
        ErrorDialog.createCustomErrorDialog(this, getString(R.string.reporting_error_popup_title), getString(R.string.reporting_error_notsent_popup_message)).show();
    }

    private void displayCameraNotAvailableDialog(){
        ErrorDialog.createCustomErrorDialog(this, getString(R.string.reporting_error_popup_title), getString(R.string.reporting_error_nocamera_popup_message)).show();
    }


    /**
     * Returns the position of the first child with the given id, or -1 when no child has it.
     */
    private int getChildIndex(ViewGroup container, int childId) {
        for (int i=0; i<container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getId() == childId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns [latitude, longitude], or null when no location was read.
     */
    private double[] getLocation(Location location){
        double[] latLon=null;

        if(location!=null){
            latLon=new double[]{location.getLatitude(),location.getLongitude()};
        }

        return latLon;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG,"onDestroy()");
        // Pairs with the bindService call in onResume.
        reportService.unBindService();
    }

    /**
     * Clears the reason label's error as soon as any reason is chosen.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        TextView reasonLbl = (TextView)findViewById(R.id.reason_lbl);
        if (reasonLbl.getError() != null) {
            reasonLbl.setError(null);
        }
    }

    /**
     * True when coarse location is not granted.
     */
    private boolean isLocationPermissionDisabled() {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs every time the activity leaves the screen, including while the camera or scanner is
        // open.
        ServerServiceHelper.stopService(this);
    }
}
