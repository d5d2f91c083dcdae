package com.belnovik.ssavp.sclib.ui.widget;

import android.graphics.Bitmap;

/**
 * One row of the product detail list shown by {@link InfoProductArrayAdapter}; the row type picks
 * its layout.
 */
public abstract class AbstractProductItem {

    public enum ProductDetailItemType {
        HEADER, VALUE, KEYVALUE, FOOTER
    }

    protected String key;
    protected String value;
    protected Bitmap image;
    protected ProductDetailItemType pdit;
    protected boolean hint;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public ProductDetailItemType getProductDetailItemType() {
        return pdit;
    }

    /**
     * Hint rows are painted as warnings.
     */
    public boolean isHint() {
        return hint;
    }
}
