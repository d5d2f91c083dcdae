/*
 * Stand-in for tess-two's ResultIterator: the text and the recognizer's choices with their
 * confidences (0-100) at the current position, handed on to tesseract through tess4j's TessAPI1.
 */
package com.googlecode.tesseract.android;

import android.util.Pair;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.util.ArrayList;
import java.util.List;

public class ResultIterator extends PageIterator {

    private final ITessAPI.TessResultIterator mResultIterator;

    ResultIterator(ITessAPI.TessResultIterator resultIterator) {
        super(TessAPI1.TessResultIteratorGetPageIterator(resultIterator));
        mResultIterator = resultIterator;
    }

    public String getUTF8Text(int level) {
        Pointer text = TessAPI1.TessResultIteratorGetUTF8Text(mResultIterator, level);
        if (text == null) {
            return null;
        }
        String result = text.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(text);
        return result;
    }

    /**
     * The choices for the current symbol, best first, each with its confidence. As in tess-two the
     * choices are those of the symbol at the current position whatever the level.
     */
    public List<Pair<String, Double>> getChoicesAndConfidence(int level) {
        List<Pair<String, Double>> choices = new ArrayList<>();
        ITessAPI.TessChoiceIterator choice = TessAPI1.TessResultIteratorGetChoiceIterator(mResultIterator);
        if (choice == null) {
            return choices;
        }
        do {
            choices.add(new Pair<>(TessAPI1.TessChoiceIteratorGetUTF8Text(choice),
                    (double) TessAPI1.TessChoiceIteratorConfidence(choice)));
        } while (TessAPI1.TessChoiceIteratorNext(choice) != 0);
        TessAPI1.TessChoiceIteratorDelete(choice);
        return choices;
    }

    void delete() {
        TessAPI1.TessResultIteratorDelete(mResultIterator);
    }
}
