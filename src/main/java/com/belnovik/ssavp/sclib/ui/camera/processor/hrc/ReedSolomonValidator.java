/*
 * Checks and repairs a code written in a 32-symbol alphabet of digits and uppercase letters,
 * leaving out I, L, O and U, with a Reed-Solomon decoder. Each character is mapped to its symbol
 * value and the array is passed to decode. On success validateHrc maps the same array back to
 * characters, so it can return a string that differs from its input. The decoder is static: the
 * first constructor call creates and initialises it, and every later instance reuses it.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor.hrc;

import com.belnovik.ReedSolomon;

import java.util.HashMap;
import java.util.Map;

public class ReedSolomonValidator implements IHRCValidator
{
    private final static String TAG = ReedSolomonValidator.class.getSimpleName();

    /**
     * Shared by every instance and set up once with init's fixed arguments in the constructor; the
     * constructor does not synchronise around that check.
     */
    private static ReedSolomon reedSolomon = null;

    // Base32 Character Set
    private String[] base32IntToChar;

    /**
     * Reverse of base32IntToChar, built in array order, so "0" maps to 0, "A" to 10 and "Z" to 31.
     */
    private Map<String, Integer> base32CharToInt;


    public ReedSolomonValidator()
    {
        if (reedSolomon == null)
        {
            reedSolomon = new ReedSolomon();
            reedSolomon.init(37, 32, 1);
        }

        base32IntToChar = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F",
                "G", "H", "J", "K", "M", "N", "P", "Q", "R", "S", "T", "V", "W", "X", "Y", "Z"};

        base32CharToInt = new HashMap<>();

        int position = 0;
        for (String key : base32IntToChar)
        {
            base32CharToInt.put(key, position++);
        }
    }

    private String convertToBase32String(int[] data, int size)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++)
        {
            sb.append(base32IntToChar[data[i]]);
        }
        return sb.toString();
    }

    private int[] convertString(String code)
    {
        int[] res = new int[code.length()];
        for (int i = 0; i < res.length; i++)
        {
            String token = String.valueOf(code.charAt(i));
            // A character outside the alphabet, including any lowercase letter, becomes symbol 0
            // instead of raising an error, and reaches the decoder as 0.
            res[i] = base32CharToInt.get(token) != null ? base32CharToInt.get(token) : 0;
        }
        return res;
    }

    @Override
    public boolean verify(String hrcCode)
    {
        int[] hrcAsInt = convertString(hrcCode);
        return reedSolomon.decode(hrcAsInt, hrcAsInt.length, 4);
    }

    @Override
    public String validateHrc(String hrcCode)
    {
        int[] hrcAsInt = convertString(hrcCode);
        if (reedSolomon.decode(hrcAsInt, hrcAsInt.length, 4))
        {
            // Reads back the array that was passed to decode, so any changes decode made to it
            // show up in the returned string.
            return convertToBase32String(hrcAsInt, hrcCode.length());
        }
        return null;
    }
}
