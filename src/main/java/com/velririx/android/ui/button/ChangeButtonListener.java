/*
 * Declares the off, on, name and state setters that ChangeButton implements.
 */
package com.velririx.android.ui.button;

public interface ChangeButtonListener
{
	abstract void setOff();

	abstract void setOn();

	abstract void setName(String name);

	abstract void setDefault(boolean on);
}
