/*
 * Stand-in for tess-two's PageIterator: walks the layout of a recognized page, handed on to
 * tesseract through tess4j's TessAPI1.
 */
package com.googlecode.tesseract.android;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

public class PageIterator {

    private final ITessAPI.TessPageIterator mPageIterator;

    PageIterator(ITessAPI.TessPageIterator pageIterator) {
        mPageIterator = pageIterator;
    }

    /** Moves to the next element at the given level; false at the end of the page. */
    public boolean next(int level) {
        return TessAPI1.TessPageIteratorNext(mPageIterator, level) != 0;
    }
}
