/*
 * Pass-through validator for the NULL kind: it accepts every code and returns it unchanged.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor.hrc;

public class NullValidator implements IHRCValidator
{
    @Override
    public boolean verify(String hrcCode)
    {
        return true;
    }

    @Override
    public String validateHrc(String hrcCode)
    {
        return hrcCode;
    }
}
