/*
 * Two checks on a code: a yes/no verdict, and the accepted code, which the implementations here
 * return as null on rejection.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor.hrc;

public interface IHRCValidator
{
    public boolean verify(String hrcCode);

    public String validateHrc(String hrcCode);
}
