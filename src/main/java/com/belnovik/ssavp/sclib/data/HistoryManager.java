package com.belnovik.ssavp.sclib.data;

import android.content.Context;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.persistence.HistoryItemDao;

import java.util.LinkedList;

/**
 * History Manager class for wrapping methods to deal with product and report
 * history stuff.
 *
 */
public class HistoryManager {
    private static final String TAG = HistoryManager.class.getSimpleName();
    private final HistoryListener listener;
    private final HistoryItemDao productDao;
    private final HistoryItemDao reportDao;

    /**
     * These buffers are static, so all instances share them. The first manager created fills them
     * from the stores, and later managers reuse the lists in memory without reading again.
     */
    private static LinkedList<AbstractHistoryItem> productBuffer = null;
    private static LinkedList<AbstractHistoryItem> reportBuffer = null;

    public HistoryManager(Context context) {
        this(context, null);
    }

    public HistoryManager(Context context, HistoryListener listener) {
        this.listener = listener;

        // Products and reports are kept in two separate stores, named by these strings.
        productDao = new HistoryItemDao(context, "product_history");
        reportDao = new HistoryItemDao(context, "report_history");

        if (productBuffer == null) {
            productBuffer = productDao.readHistoryProducts();
        }
        if (reportBuffer == null) {
            reportBuffer = reportDao.readHistoryProducts();
        }
    }

    /**
     * method to add item to history list
     */
    public void addItem(AbstractHistoryItem newHistoryItem) {
        if (newHistoryItem.getType() == AbstractHistoryItem.Type.PRODUCT) {
            // The oldest entry is dropped only when the size equals the limit exactly. Example:
            // with a limit of 10 and 10 items, the last item is removed and the new one goes
            // first, leaving 10.
            if (productBuffer.size() == Settings.getHistorySize()) {
                productBuffer.removeLast();
            }
            productBuffer.addFirst(newHistoryItem);
            // The whole list is written back on every add.
            productDao.writeHistoryProducts(productBuffer);
        } else if (newHistoryItem.getType() == AbstractHistoryItem.Type.REPORT) {
            if (reportBuffer.size() == Settings.getHistorySize()) {
                reportBuffer.removeLast();
            }
            reportBuffer.addFirst(newHistoryItem);
            reportDao.writeHistoryProducts(reportBuffer);
        }

        if (listener != null) {
            listener.updateHistoryView();
        }
    }

    /**
     * method to update an existing Item on a specified position
     */
    public void updateItem(AbstractHistoryItem newHistoryItem, int position) {
        if (newHistoryItem.getType() == AbstractHistoryItem.Type.PRODUCT) {
            // position must be between 0 and size - 1. The write is skipped only when equals()
            // reports no change; with LocalProductInfo, a null compared field always counts as a
            // change.
            if (!newHistoryItem.equals(productBuffer.get(position))) {
                productBuffer.set(position, newHistoryItem);
                productDao.writeHistoryProducts(productBuffer);
            }
        } else if (newHistoryItem.getType() == AbstractHistoryItem.Type.REPORT) {
            if (!newHistoryItem.equals(reportBuffer.get(position))) {
                reportBuffer.set(position, newHistoryItem);
                reportDao.writeHistoryProducts(reportBuffer);
            }
        }

        if (listener != null) {
            listener.updateHistoryView();
        }
    }

    /**
     * method to get list of LocalProductInfo items
     */
    public LocalProductInfo[] getListOfProductItems() {
        // The array type relies on addItem having put only PRODUCT-typed items into this buffer.
        return productBuffer.toArray(new LocalProductInfo[0]);
    }

    /**
     * method to get list of ReportInfo items
     */
    public ReportInfo[] getListOfReportItems() {
        return reportBuffer.toArray(new ReportInfo[0]);
    }

    /**
     * method to get a specific LocalProductInfo item
     */
    public LocalProductInfo getProductItem(int position) {
        return (LocalProductInfo) productBuffer.get(position);
    }

    /**
     * method to get a specific ReportInfo item
     */
    public ReportInfo getReportItem(int position) {
        return (ReportInfo) reportBuffer.get(position);
    }

    /**
     * callback listener for history related stuff
     *
     */
    public interface HistoryListener {
        /**
         * method to update visualization of history
         */
        void updateHistoryView();
    }
}
