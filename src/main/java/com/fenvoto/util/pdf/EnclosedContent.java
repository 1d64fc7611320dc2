package com.fenvoto.util.pdf;

/**
 * EnclosedContent is PDF content wrapped between a begin keyword and an end keyword, such as a
 * dictionary between "<<" and ">>" or a stream between "stream" and "endstream".
 */
abstract class EnclosedContent extends Base {
	protected String mBegin;
	protected String mEnd;
	protected StringBuilder mContent;

	/**
	 * Constructor.
	 */
	EnclosedContent() {
		mBegin = "";
		mEnd = "";
		mContent = new StringBuilder();
	}

	/**
	 * Sets the opening keyword, with an optional line break before and after it.
	 */
	void setBeginKeyword(String Value, boolean NewLineBefore, boolean NewLineAfter) {
		// Example: ("stream", false, true) gives "stream\n".
		mBegin = (NewLineBefore ? "\n" : "") + Value + (NewLineAfter ? "\n" : "");
	}

	/**
	 * Sets the closing keyword, with an optional line break before and after it.
	 */
	void setEndKeyword(String Value, boolean NewLineBefore, boolean NewLineAfter) {
		mEnd = (NewLineBefore ? "\n" : "") + Value + (NewLineAfter ? "\n" : "");
	}

	/**
	 * @see Base#clear()
	 */
	@Override
	void clear() {
		// Only the content is emptied; the begin and end keywords stay for the next toPDFString.
		mContent.setLength(0);
	}

	/**
	 * Provides the begin keyword, the content and the end keyword, in that order.
	 */
	@Override
	String toPDFString() {
		// With no keywords set, only the content is returned.
		return mBegin + mContent + mEnd;
	}
}
