/*
 * Turns a validator kind, given as an enum constant or its exact constant name, into a new
 * IHRCValidator. The three Luhn kinds pass the checksum position on to LuhnValidator's factories,
 * while the Reed-Solomon and pass-through kinds ignore it.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor.hrc;

public class HRCValidatorFactory
{
    public enum Type
    {
        LUHN_ALPHA, LUHN_CLOCKFORD, LUHN_HEX, REED_SOLOMON, NULL;
    }

    public static IHRCValidator createHrcValidator(String type, int checksumIndex)
    {
        // valueOf is case-sensitive, so the name must match a constant exactly, such as
        // "LUHN_HEX". An unknown name throws IllegalArgumentException, and null throws
        // NullPointerException.
        return createHrcValidator(Type.valueOf(type), checksumIndex);
    }

    public static IHRCValidator createHrcValidator(Type type, int checksumIndex)
    {
        IHRCValidator hrcValidator = null;
        switch (type)
        {
            case LUHN_ALPHA:
                hrcValidator = LuhnValidator.alpha(checksumIndex);
                break;

            case LUHN_CLOCKFORD:
                hrcValidator = LuhnValidator.clockford(checksumIndex);
                break;

            case LUHN_HEX:
                hrcValidator = LuhnValidator.hex(checksumIndex);
                break;

            case REED_SOLOMON:
                hrcValidator = new ReedSolomonValidator();
                break;

            case NULL:
                hrcValidator = new NullValidator();
                break;

            default:
                break;
        }

        return hrcValidator;
    }
}
