/*
 * Turns an array of product items into list rows. The layout for each row is chosen by the item's
 * type: a single value, a key/value pair, a header image with a validity banner, or a footer. The
 * flow identifier applies to the whole adapter. It decides which banner every header shows, and
 * whether the not-authenticated warning is visible. getView inflates a fresh view on every call
 * and does not reuse convertView, so no row carries styling over from an earlier item.
 */
package com.belnovik.ssavp.sclib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovik.ssavp.sclib.R;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;

public class InfoProductArrayAdapter extends ArrayAdapter<AbstractProductItem> {
    private final Context context;
    /**
     * The same array is handed to the superclass. getView reads from this field by position.
     */
    private final AbstractProductItem[] items;
    private final View.OnClickListener onClickListener;
    private final FlowIdentifier flowIdentifier;
    private final boolean reportEnabled;

    /**
     * textViewResourceId is passed only to the superclass. The rows themselves come from the
     * layouts inflated in the generate methods.
     */
    public InfoProductArrayAdapter(final Context context, final int textViewResourceId, final AbstractProductItem[] items, FlowIdentifier flowIdentifier, boolean reportEnabled, final View.OnClickListener onClickListener) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.flowIdentifier = flowIdentifier;
        this.reportEnabled = reportEnabled;
        this.onClickListener = onClickListener;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View myView = null;
        // Position indexes the array directly. A position outside 0..items.length-1 throws
        // ArrayIndexOutOfBoundsException.
        final AbstractProductItem item = items[position];

        switch (item.getProductDetailItemType()) {
            case VALUE:
                myView = generateValueView(inflater, parent, item);
                break;
            case KEYVALUE:
                myView = generateKeyValueTypeView(inflater, parent, item);
                break;
            case HEADER:
                myView = generateHeaderView(inflater, parent, item);
                break;
            case FOOTER:
                myView = generateFooterView(inflater, parent);
                break;
        }

        return myView;
    }

    protected View generateValueView(final LayoutInflater inflater, final ViewGroup parent, final AbstractProductItem item) {
        // Inflating with attachToRoot false applies the parent's layout params without adding the
        // view. The list attaches the returned row itself.
        final View view = inflater.inflate(R.layout.array_adapter_single_value, parent, false);
        final TextView textView = (TextView) view.findViewById(R.id.textProduct);
        textView.setText(item.getValue());
        // Only hints change colour. Other values keep the layout's text colour, and no reset is
        // needed because each row is freshly inflated.
        if (item.isHint()) {
            // Hints are shown in red
            textView.setTextColor(Color.RED);
        }
        return view;
    }

    protected View generateKeyValueTypeView(final LayoutInflater inflater, final ViewGroup parent, final AbstractProductItem item) {
        final View view = inflater.inflate(R.layout.array_adapter_key_value, parent, false);
        final TextView textKey = (TextView) view.findViewById(R.id.textKeyProduct);
        textKey.setText(item.getKey());
        final TextView textValue = (TextView) view.findViewById(R.id.textValueProduct);
        textValue.setText(item.getValue());
        // Only the value text turns red for a hint. The key always keeps the layout's colour.
        if (item.isHint()) {
            // Hints are shown in red
            textValue.setTextColor(Color.RED);
        }
        return view;
    }

    protected View generateHeaderView(final LayoutInflater inflater, final ViewGroup parent, final AbstractProductItem item) {
        final View view = inflater.inflate(R.layout.array_adapter_image_product, parent, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.productIV);
        imageView.setImageBitmap(item.getImage());

        ImageView validationImageView = (ImageView) view.findViewById(R.id.validationBanner);
        // The banner depends on the adapter-wide flow, not on the item, so every header row shows
        // the same banner.
        validationImageView.setBackgroundResource(getValidityBannerDrawID());

        // Turn off progress bar
        ((ProgressBar) view.findViewById(R.id.load_progress)).setVisibility(View.GONE);

        return view;
    }

    /**
     * Both not-authenticated flows map to the not-authenticated label, and every other flow value
     * gets the valid label. A null flowIdentifier throws NullPointerException when the switch
     * runs.
     */
    protected int getValidityBannerDrawID() {
        switch (flowIdentifier) {
            case NOT_AUTHENTICATED:
                // Fall through
            case NOT_AUTHENTICATED_SKUMISMATCH:
                return R.drawable.notauthenticated_label;
            default:
                return R.drawable.valid_label;
        }
    }

    /**
     * The given view must contain a child with id notauthenticated_warning, or findViewById yields
     * null and setVisibility throws. Both branches set visibility explicitly, so the result never
     * depends on the layout's default.
     */
    protected void prepareWarningText(View view) {
        // Show the warning only for not authenticated flows
        switch (flowIdentifier) {
            case NOT_AUTHENTICATED:
                // Fall through
            case NOT_AUTHENTICATED_SKUMISMATCH:
                view.findViewById(R.id.notauthenticated_warning).setVisibility(View.VISIBLE);
                break;
            default:
                view.findViewById(R.id.notauthenticated_warning).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The footer is a fixed layout and uses no item data.
     */
    protected View generateFooterView(final LayoutInflater inflater, final ViewGroup parent) {
        final View view = inflater.inflate(R.layout.array_adapter_footer, parent, false);
        return view;
    }

}
