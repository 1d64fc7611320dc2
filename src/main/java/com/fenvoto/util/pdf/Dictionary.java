/*
 * Sets up enclosed content delimited by the PDF dictionary markers << and >>.
 */
package com.fenvoto.util.pdf;

class Dictionary extends EnclosedContent {
	public Dictionary(){
		super();
		setBeginKeyword("<<", false, true);
		setEndKeyword(">>", false, true);
	}
}
