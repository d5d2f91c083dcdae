/*
 * Holds the integer codes for a genuine and a fake result.
 */
package ec.gob.aduana.verificame.ui.utils;

public class Result {

    public static int RESULT_GENUINE = 0;
    public static int RESULT_FAKE = 2;

}
