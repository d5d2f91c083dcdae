/*
 * Shows the scanned-product and filed-report history as two lists in a ViewSwitcher, both read
 * from a HistoryManager that calls updateHistoryView when its data changes. Tapping a report opens
 * its ticket; tapping a genuine or not-authenticated product starts a new
 * ProductInformationBindService lookup behind a blocking progress dialog with a timeout.
 * onUpdateProductData either opens the product screen at once for fake material, or saves the new
 * description into the tapped item and fetches the image, after which onUpdateProductImage caches
 * it and opens the screen. mDialog, mHandler and remoteProductInformation decide which dialog
 * shows and whether the timeout still applies.
 */
package ec.gob.aduana.verificame.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.data.AbstractHistoryItem;
import com.belnovik.ssavp.sclib.data.HistoryManager;
import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.data.ReportInfo;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.RawData;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.datatypes.ProductInformation;
import ec.gob.aduana.verificame.service.ProductInformationBindService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryFragment extends Fragment implements View.OnClickListener,
        ProductInformationBindService.Listener, HistoryManager.HistoryListener {

    private static final String TAG = HistoryFragment.class.getSimpleName();

    private ListView lvProductHistory = null;
    private ListView lvReportHistory = null;
    private View view = null;
    /**
     * Created with this fragment as its HistoryListener, so history changes come back through
     * updateHistoryView.
     */
    private HistoryManager historyManager = null;

    private Button productButton = null;
    private Button reportButton = null;

    private ViewSwitcher viewSwitcher = null;

    /**
     * Only one lookup is kept at a time: each new row tap, the timeout and onDestroy unregister
     * and destroy the current service.
     */
    private ProductInformationBindService mBindService = null;

    /**
     * Stays null until product data arrives, and the timeout only reports an error while it is
     * still null.
     */
    private ProductInformation remoteProductInformation = null;

    /**
     * Holds whichever dialog is up, progress or error, so dismissDialogs closes either one and
     * never two at once.
     */
    private Dialog mDialog = null;

    private LocalProductInfo localProductInfo = null;

    /**
     * Carries only the lookup timeout; cancelHandler drops it once an answer or an error arrives.
     */
    private Handler mHandler = null;

    private HistoryArrayAdapter productHistoryAdapter = null;
    private HistoryArrayAdapter reportHistoryAdapter = null;

    /**
     * Row of the last tapped product, read again when the answer arrives to update that same
     * history item.
     */
    private int itemPosition;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Must exist before the adapters below, which take their first arrays from it.
        historyManager = new HistoryManager(getActivity(), this);
        view = inflater.inflate(R.layout.fragment_history, null);

        lvProductHistory = (ListView) view.findViewById(R.id.listview_products_history);
        lvReportHistory = (ListView) view.findViewById(R.id.listview_reports_history);

        productButton = (Button) view.findViewById(R.id.option_products);
        productButton.setOnClickListener(this);
        reportButton = (Button) view.findViewById(R.id.option_reports);
        reportButton.setOnClickListener(this);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        productHistoryAdapter = new HistoryArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, historyManager.getListOfProductItems());
        lvProductHistory.setAdapter(productHistoryAdapter);

        // Only rows with a GENUINE or NOT_AUTHENTICATED result (with or without SKU mismatch)
        // start a lookup; FAKE, NOT_FOUND and TOO_FREQUENT rows do nothing.
        lvProductHistory.setOnItemClickListener(((parent, view1, position, id) -> {
            itemPosition = position;
            localProductInfo = historyManager.getProductItem(position);

            if (localProductInfo.getResult() == AbstractHistoryItem.Result.GENUINE ||
                    localProductInfo.getResult() == AbstractHistoryItem.Result.GENUINE_SKUMISMATCH ||
                    localProductInfo.getResult() == AbstractHistoryItem.Result.NOT_AUTHENTICATED ||
                    localProductInfo.getResult() == AbstractHistoryItem.Result.NOT_AUTHENTICATED_SKUMISMATCH) {
                dismissDialogs();
                // An answer to an earlier row must not keep this request's timeout from firing.
                remoteProductInformation = null;
                // The previous service is unhooked before a new one is made, so its late answers
                // cannot reach this fragment and overwrite the new request.
                if (mBindService != null) {
                    mBindService.unregisterListener(HistoryFragment.this);
                    mBindService.onDestroy();
                }
                showProgressDialog();
                mBindService = new ProductInformationBindService();
                mBindService.registerListener(HistoryFragment.this);
                mBindService.bindService(getActivity(), localProductInfo);
            }
        }));

        reportHistoryAdapter = new HistoryArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, historyManager.getListOfReportItems());
        lvReportHistory.setAdapter(reportHistoryAdapter);

        // Report rows need no network call: the incident number is passed straight to
        // TicketActivity.
        lvReportHistory.setOnItemClickListener((parent, view1, position, id) -> {
            Intent intent = new Intent(getActivity(), TicketActivity.class);
            intent.putExtra("INCIDENT_NUMBER", historyManager.getReportItem(position).getIncidentNumber());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.child_slide_up, R.anim.parent_slide_up);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both lists each time the fragment comes back, picking up changes made while
        // another screen was showing.
        updateListView();
    }

    /**
     * setList swaps the array that this adapter's getCount and getView read, and
     * notifyDataSetChanged makes the ListView redraw from it.
     */
    public void updateListView() {
        productHistoryAdapter.setList(historyManager.getListOfProductItems());
        productHistoryAdapter.notifyDataSetChanged();

        reportHistoryAdapter.setList(historyManager.getListOfReportItems());
        reportHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * ViewSwitcher's showNext and showPrevious wrap around, so disabling the button of the pane
     * already shown stops a second press from flipping to the other list.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.option_products) {
            viewSwitcher.setInAnimation(getActivity(), R.anim.slide_right_in);
            viewSwitcher.setOutAnimation(getActivity(), R.anim.slide_right_out);
            viewSwitcher.showPrevious();
            productButton.setEnabled(false);
            reportButton.setEnabled(true);

        } else if (id == R.id.option_reports) {
            viewSwitcher.setInAnimation(getActivity(), R.anim.slide_left_in);
            viewSwitcher.setOutAnimation(getActivity(), R.anim.slide_left_out);
            viewSwitcher.showNext();
            reportButton.setEnabled(false);
            productButton.setEnabled(true);
        }
    }

    @Override
    public void onUpdateProductData(DataType data) {
        if (data != null) {
            if (data.getType() == DataType.Type.RAW_DATA) {
                // Setting this field here also disarms the timeout, which checks it for null, even
                // before the handler is cancelled.
                remoteProductInformation = ProductInformation.fromJsonObject(CommonUtils.convertJsonStringToJsonObject(new String(((RawData) data).getData())));


                // Fake material opens the product screen straight away, without updating history
                // or fetching an image.
                if (remoteProductInformation.getMaterialAuthenticity() == ProductInformation.Authenticity.FAKE) {
                    switchActivity();
                } else {
                    // Updates a copy of the stored item at the tapped row, which updateItem writes
                    // back at that same position.
                    LocalProductInfo updatedProduct = new LocalProductInfo(historyManager.getProductItem(itemPosition));

                    updatedProduct.setDescription(remoteProductInformation.getDescription());
                    updatedProduct.setVerificationId(remoteProductInformation.getVerificationId());
                    historyManager.updateItem(updatedProduct, itemPosition);

                    // The flow continues in onUpdateProductImage, which opens the product screen
                    // once the image answer arrives.
                    mBindService.requestBitmap(remoteProductInformation.getImageUrl());
                }

            } else if(data.getType() == DataType.Type.ERROR) {
                cancelHandler();
                dismissDialogs();
                showErrorDialog((com.belnovik.ssavp.sclib.net.protocol.datatypes.Error) data);
                LogUtils.e(TAG, "Product request from history error=" + data);
            }
        } else {
            com.belnovik.ssavp.sclib.net.protocol.datatypes.Error error =
                    new com.belnovik.ssavp.sclib.net.protocol.datatypes.Error(com.belnovik.ssavp.sclib.net.protocol.datatypes.Error.Code.RESOURCE_NOT_FOUND);

            cancelHandler();
            dismissDialogs();
            showErrorDialog(error);

            LogUtils.e(TAG, "Product request from history error=" + data);

        }
    }

    @Override
    public void onUpdateProductImage(final DataType data) {
        if (data.getType() != null && data.getType() == DataType.Type.RAW_DATA) {
            final byte[] buffer = ((RawData) data).getData();
            // The image is cached and the screen opened only when both the bytes and the product
            // data are present.
            if (buffer != null && remoteProductInformation != null) {
                try {
                    // The cache key is the last path segment of the image URL, so a URL ending in
                    // /img/p1.png is stored as p1.png.
                    CommonUtils.storeInCache(getActivity().getApplicationContext(), Uri.parse(remoteProductInformation.getImageUrl()).getLastPathSegment(), buffer);
                } catch (final IOException ioException) {
                    // A failed cache write is only logged, and the product screen still opens.
                    LogUtils.e(TAG, "Image could not be stored. IOException: " + ioException.getLocalizedMessage());
                }
                switchActivity();
            }
        } else {
            switchActivity();
        }
    }

    /**
     * Shows a blocking progress dialog and arms a timeout that, if no product data arrived while
     * the dialog is still up, swaps it for a COMMUNICATION_ERROR dialog and shuts down the
     * service.
     */
    public void showProgressDialog() {
        mDialog = ProgressDialog.show(
                getActivity(),
                getResources().getText(R.string.product_info_activity_progressbar_title),
                getResources().getText(R.string.product_info_activity_progressbar_message),
                true,
                true);
        // canceling must not be done on touching outside to avoid any premature canceling
        mDialog.setCanceledOnTouchOutside(false);
        // Back key must have no effect
        mDialog.setCancelable(false);

        mHandler = new Handler();
        mHandler.postDelayed(() -> {
            if (mDialog != null && mDialog.isShowing() && remoteProductInformation == null) {
                dismissDialogs();
                showErrorDialog(new com.belnovik.ssavp.sclib.net.protocol.datatypes.Error(com.belnovik.ssavp.sclib.net.protocol.datatypes.Error.Code.COMMUNICATION_ERROR));
                if (mBindService != null) {
                    mBindService.unregisterListener(HistoryFragment.this);
                    mBindService.onDestroy();
                }
            }
        }, Settings.getProductInformationTimeout());
    }

    /**
     * Also nulls the field, so the pending timeout finds no dialog and does nothing.
     */
    private void dismissDialogs() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Maps the error code to a title and message and shows them in an alert kept in mDialog; codes
     * without a case get an empty title and message.
     */
    public void showErrorDialog(com.belnovik.ssavp.sclib.net.protocol.datatypes.Error error) {
        String dialogMessage = "";
        String dialogTitle = "";

        com.belnovik.ssavp.sclib.net.protocol.datatypes.Error.Code errorCode = error.getCode();

        switch (errorCode) {
            case COMMUNICATION_ERROR:
                dialogTitle = getString(R.string.request_failed_popup_title_communication_error);
                dialogMessage = getString(R.string.request_failed_popup_message_communication_error);
                break;
            case AUTHENTICATION_FAILED:
            case AUTHENTICATION_SYNC_REQUIRED:
            case AUTHENTICATION_PAIRING_REQUIRED:
                dialogTitle = getString(R.string.request_failed_popup_title_registration_failed);
                dialogMessage = getString(R.string.request_failed_popup_message_registration_failed);
                break;
            case ALLOWANCE_EXCEEDED:
                dialogTitle = getString(R.string.request_failed_popup_title_allowance_exceeded);
                final Object data = error.getData();
                int allowanceCooldown = -1;
                if (data != null && data instanceof Integer) {
                    allowanceCooldown = (Integer) data;
                }
                // Integer division truncates: 300 seconds gives 5 minutes, while 90 seconds gives
                // 1 and a missing value of -1 gives 0, which the next line raises to 2.
                allowanceCooldown = allowanceCooldown / 60; // to display in minutes not in seconds
                allowanceCooldown = Math.max(allowanceCooldown, 2); // Make sure not to show 0
                dialogMessage = String.format(getString(R.string.request_failed_popup_message_allowance_exceeded), allowanceCooldown);
                break;
            case RESOURCE_NOT_FOUND:
                dialogTitle = getString(R.string.request_failed_popup_title_hrc_not_found);
                // Depends on localProductInfo having been set by a product row tap.
                dialogMessage = String.format(getString(R.string.request_failed_popup_message_hrc_not_found), localProductInfo.getHrc());
                break;
            default:
                break;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(dialogMessage);
        builder.setNegativeButton(R.string.request_failed_popup_button, (dialog, i) -> dialog.dismiss());
        builder.setOnCancelListener(dialog -> {
            // Handles BACK button exit
            dialog.dismiss();
        });

        mDialog = builder.create();
        mDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With mDialog nulled here, a timeout still pending finds no dialog and does nothing.
        dismissDialogs();
        if (mBindService != null) {
            mBindService.unregisterListener(this);
            mBindService.onDestroy();
        }
    }

    /**
     * Removing with a null token clears every callback and message posted to this handler, which
     * here is only the timeout.
     */
    private void cancelHandler() {
        if (mHandler != null) {
            // cancels all running tasks
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Cancels the timeout and closes the progress dialog before leaving, so neither fires over the
     * next screen.
     */
    private void switchActivity() {
        cancelHandler();
        dismissDialogs();
        startProductInfoActivity(remoteProductInformation);
    }

    private void startProductInfoActivity(ProductInformation remoteProductInformation) {
        // Service callbacks can arrive after the fragment is detached or its activity is
        // finishing; in that case nothing is started.
        if (getActivity() != null && !getActivity().isFinishing()) {
            final Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
            intent.putExtra("REMOTE_PRODUCT_INFORMATION", remoteProductInformation);
            // The reporting flow comes from the history item's stored result, not from the new
            // remote answer, and is passed by enum name.
            intent.putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), FlowIdentifier.selectFlow(localProductInfo.getResult()).name());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.child_slide_up, R.anim.parent_slide_up);
        }
    }

    @Override
    public void updateHistoryView() {
        updateListView();
    }


    /**
     * Renders product and report history items; getCount and getView read the array set through
     * setList.
     */
    private class HistoryArrayAdapter extends ArrayAdapter<AbstractHistoryItem> {
        private final Context mContext;
        private AbstractHistoryItem[] list;

        public HistoryArrayAdapter(Context context, int resource, AbstractHistoryItem[] list) {
            super(context, resource, list);
            this.list = list;
            this.mContext = context;
        }

        public void setList(AbstractHistoryItem[] list) {
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call.
            View rowView = inflater.inflate(R.layout.array_adapter_history_item, parent, false);
            TextView historyItemDescription_Txt = (TextView) rowView.findViewById(R.id.historyItemDescription_txt);
            TextView historyItemDate_Txt = (TextView) rowView.findViewById(R.id.historyItemDate_txt);
            ImageView historyItemResult = (ImageView) rowView.findViewById(R.id.historyItemResult_img);

            // A position beyond the current array leaves the inflated row blank.
            if (list.length > position) {
                if (list[position].getType() == AbstractHistoryItem.Type.PRODUCT) {
                    LocalProductInfo localProductInfo = (LocalProductInfo) list[position];

                    // Items without a description yet, such as one not looked up, show their HRC
                    // instead.
                    if (localProductInfo.getDescription() != null) {
                        historyItemDescription_Txt.setText(localProductInfo.getDescription());
                    } else {
                        historyItemDescription_Txt.setText(localProductInfo.getHrc());
                    }
                    historyItemDate_Txt.setText(generateDateString(localProductInfo.getScanDate()));


                    // Skipped: with a SKU mismatch, the row still gets the plain genuine or
                    // not-authenticated icon, and TOO_FREQUENT shares the fake icon.
                    switch (localProductInfo.getResult()) {
                        case FAKE:
                            historyItemResult.setImageResource(R.drawable.histo_product_fake);
                            break;
                        case GENUINE:
                            historyItemResult.setImageResource(R.drawable.histo_product_valid);
                            break;
                        case GENUINE_SKUMISMATCH:
                            historyItemResult.setImageResource(R.drawable.histo_product_valid);
                            break;
                        case NOT_AUTHENTICATED:
                            historyItemResult.setImageResource(R.drawable.histo_product_notauthen);
                            break;
                        case NOT_AUTHENTICATED_SKUMISMATCH:
                            historyItemResult.setImageResource(R.drawable.histo_product_notauthen);
                            break;
                        case NOT_FOUND:
                            historyItemResult.setImageResource(R.drawable.histo_product_notfound);
                            break;
                        case TOO_FREQUENT:
                            historyItemResult.setImageResource(R.drawable.histo_product_fake);
                            break;
                        default:
                            break;

                    }
                } else if (list[position].getType() == AbstractHistoryItem.Type.REPORT) {
                    ReportInfo reportHistoryItem = (ReportInfo) list[position];
                    historyItemDescription_Txt.setText(reportHistoryItem.getIncidentNumber());
                    historyItemDate_Txt.setText(generateDateString(reportHistoryItem.getReportDate()));
                    historyItemResult.setImageResource(R.drawable.histo_report);
                }
            }
            return rowView;
        }

        /**
         * Joins the full weekday name in the default locale with the device's long date and time
         * formats, giving a string such as "Monday, <long date>, <time>".
         */
        private String generateDateString(Date date) {
            SimpleDateFormat sd = new SimpleDateFormat("EEEE");
            DateFormat dd = android.text.format.DateFormat.getLongDateFormat(getActivity());
            DateFormat td = android.text.format.DateFormat.getTimeFormat(getActivity());
            return String.format("%s, %s, %s", sd.format(date), dd.format(date), td.format(date));
        }

        @Override
        public int getCount() {
            return list.length;
        }
    }
}
