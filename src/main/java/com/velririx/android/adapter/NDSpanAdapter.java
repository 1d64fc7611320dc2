/*
 * Declares two parameterless callbacks, throughToNext and throughToPrevious, for implementing
 * classes.
 */
package com.velririx.android.adapter;

public interface NDSpanAdapter
{
    void throughToNext();
    void throughToPrevious();
}
