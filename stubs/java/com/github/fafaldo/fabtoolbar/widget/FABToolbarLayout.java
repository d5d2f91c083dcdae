/*
 * Stand-in for FABToolbarLayout of fafaldo's fab-toolbar library (com.github.fafaldo:fab-toolbar,
 * not served by any registry): a RelativeLayout whose XML names, by app:fabId and app:fabToolbarId,
 * the floating action button and the toolbar among its descendants (app:containerId, the view
 * holding the button, is accepted and keeps its place). show() hides the button and shows the
 * toolbar, hide() the reverse; the library's reveal animation is left out. The toolbar starts
 * hidden.
 */
package com.github.fafaldo.fabtoolbar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.fafaldo.fabtoolbar.R;

public class FABToolbarLayout extends RelativeLayout {

    private final int mFabId;
    private final int mFabToolbarId;

    private View mFab;
    private View mFabToolbar;

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FABToolbarLayout);
        mFabId = a.getResourceId(R.styleable.FABToolbarLayout_fabId, View.NO_ID);
        mFabToolbarId = a.getResourceId(R.styleable.FABToolbarLayout_fabToolbarId, View.NO_ID);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFab = findViewById(mFabId);
        mFabToolbar = findViewById(mFabToolbarId);
        mFabToolbar.setVisibility(View.INVISIBLE);
    }

    public void show() {
        mFab.setVisibility(View.INVISIBLE);
        mFabToolbar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mFabToolbar.setVisibility(View.INVISIBLE);
        mFab.setVisibility(View.VISIBLE);
    }
}
