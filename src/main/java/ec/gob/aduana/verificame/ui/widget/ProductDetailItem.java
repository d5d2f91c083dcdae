/*
 * Represents one row of a product detail list as a typed item with an optional key, value and
 * image, and can be written to and read from a Parcel. The static builder turns a
 * ProductInformation into rows in display order. It loads the product image from the cache,
 * reformats the activation date for the device, and then filters the rows through toArray before
 * returning them as an array.
 */
package ec.gob.aduana.verificame.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.ui.widget.AbstractProductItem;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.datatypes.ProductInformation;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductDetailItem extends AbstractProductItem implements Parcelable {

    private static final String TAG = ProductDetailItem.class.getSimpleName();
    /**
     * Month first, then day, then four-digit year, separated by dashes.
     */
    private static final String REMOTE_DATE_FORMAT = "MM-dd-yyyy";

    /**
     * Sets only the row type; the with-methods fill key, value and image and return this, so calls
     * can be chained.
     */
    public ProductDetailItem(ProductDetailItemType pdit) {
        this.pdit = pdit;
    }

    public ProductDetailItem withKey(String key) {
        setKey(key);
        return this;
    }

    public ProductDetailItem withValue(String value) {
        setValue(value);
        return this;
    }

    public ProductDetailItem withImage(Bitmap img) {
        setImage(img);
        return this;
    }

    /**
     * Reads value, key, image and type ordinal in the same order that writeToParcel writes them.
     * Changing one side without the other corrupts the item, and reordering the enum constants
     * changes what a stored ordinal means.
     */
    protected ProductDetailItem(Parcel in) {
        value = in.readString();
        key = in.readString();
        image = in.readParcelable(getClass().getClassLoader());
        pdit = ProductDetailItemType.values()[in.readInt()];
    }

    public static ProductDetailItem[] parseProductInformationToProductDetailItemList(Context context,
                                                                                     ProductInformation pInfo,
                                                                                     FlowIdentifier flowIdentifier) {
        // Rows come out as header with image, description, activation date, product id, reference
        // id, then footer.
        return toArray(new ProductDetailItem(ProductDetailItemType.HEADER).withImage(loadProductImage(context.getApplicationContext(), pInfo)),
                new ProductDetailItem(ProductDetailItemType.VALUE).withValue(pInfo.getDescription()),
                new ProductDetailItem(ProductDetailItemType.KEYVALUE)
                        .withKey(context.getString(R.string.product_info_activity_activation_date))
                        .withValue(parseActivationDate(context, pInfo.getActivationDate())),
                new ProductDetailItem(ProductDetailItemType.KEYVALUE)
                        .withKey(context.getString(R.string.product_info_activity_product_id))
                        .withValue(pInfo.getProductId()),
                new ProductDetailItem(ProductDetailItemType.KEYVALUE)
                        .withKey(context.getString(R.string.product_info_activity_reference_id))
                        .withValue(pInfo.getReferenceId()),
                new ProductDetailItem(ProductDetailItemType.FOOTER));
    }

    /**
     * Looks up cached bytes by the last path segment of the image URL. It returns null when
     * nothing is cached, the bytes cannot be decoded, or reading fails.
     */
    private static Bitmap loadProductImage(Context context, ProductInformation pInfo) {
        Bitmap bmp = null;
        try {
            byte[] bytes = CommonUtils.loadFromCache(context.getApplicationContext(),
                    Uri.parse(pInfo.getImageUrl()).getLastPathSegment());
            if (bytes != null) {
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "Image could not be loaded. IOException: " + e.getLocalizedMessage());
            return null;
        }

        return bmp;
    }

    /**
     * Keeps the items in argument order, leaving out only those for which hasAValue is true, that
     * is, those with both a non-empty value and an image.
     */
    private static ProductDetailItem[] toArray(ProductDetailItem... items) {
        List<ProductDetailItem> itemList = new ArrayList<ProductDetailItem>();
        for (ProductDetailItem item : items) {
            if (!item.hasAValue()) {
                itemList.add(item);
            }
        }
        return itemList.toArray(new ProductDetailItem[0]);
    }

    private boolean hasAValue() {
        return getValue() != null && !"".equals(getValue()) && getImage() != null;
    }

    private static String parseActivationDate(Context context, String activationDate) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(REMOTE_DATE_FORMAT);
        java.text.DateFormat localDateFormat;

        try {
            Date activationDateObject = dateFormat.parse(activationDate);
            // Formats the parsed date with the device's current date settings.
            localDateFormat = DateFormat.getDateFormat(context);
            return localDateFormat.format(activationDateObject);
        } catch (ParseException e) {
            LogUtils.e(TAG, "activation date couldn't be parsed");
        }

        // Shown in place of the date whenever the remote text does not match the month-day-year
        // pattern.
        return "-";
    }

    /**
     * Android uses this to rebuild items, and arrays of items, from a Parcel.
     */
    public static final Creator<ProductDetailItem> CREATOR = new Creator<ProductDetailItem>() {
        @Override
        public ProductDetailItem createFromParcel(Parcel in) {
            return new ProductDetailItem(in);
        }

        @Override
        public ProductDetailItem[] newArray(int size) {
            return new ProductDetailItem[size];
        }
    };

    @Override
    public int describeContents() {
        // The item holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(key);
        dest.writeParcelable(image, flags);
        dest.writeInt(pdit.ordinal());
    }

}
