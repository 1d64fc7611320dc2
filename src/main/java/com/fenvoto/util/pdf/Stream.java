/*
 * Sets up enclosed content delimited by the PDF keywords stream and endstream.
 */
package com.fenvoto.util.pdf;

class Stream extends EnclosedContent {
	Stream(){
		super();
		setBeginKeyword("stream", false, true);
		setEndKeyword("endstream", false, true);
	}
}
