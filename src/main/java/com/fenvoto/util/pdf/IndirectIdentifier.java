package com.fenvoto.util.pdf;

/**
 * The IndirectIdentifier is PDF string announcing the object number and generation that is
 * used by one indirect object. PDF string is of the form: 'x y' where x is
 * integer, and y is defined as an object generation number.
 */
class IndirectIdentifier extends Base {
	private int mNumber;
	private int mGeneration;

	/**
	 * Constructor.
	 */
	IndirectIdentifier() {
		// clear() zeroes both fields, so a new identifier renders as "0 0" until set.
		clear();
	}

	/**
	 * Sets the object id.
	 * 
	 * @param Number
	 *            Object ID.
	 */
	void setNumber(int Number) {
		mNumber = Number;
	}

	/**
	 * Provide the object id.
	 */
	int getNumber() {
		return mNumber;
	}

	/**
	 * Sets object generation.
	 * 
	 * @param Generation
	 *            Sets the object generation.
	 */
	void setGeneration(int Generation) {
		mGeneration = Generation;
	}

	/**
	 * Provides the object generation.
	 */
	int getGeneration() {
		return mGeneration;
	}

	/**
	 * @see Base#clear()
	 */
	@Override
	void clear() {
		mNumber = 0;
		mGeneration = 0;
	}

	/**
	 * Provides the indirect object identifier in PDF string format:
	 * <code>mNumber mGeneration</code>
	 * 
	 */
	@Override
	String toPDFString() {

		// Number and generation are joined by one space, e.g. number 12 and generation 0 give "12
		// 0". No range check is made, so negative values print as given.
		return Integer.toString(mNumber) + " " + Integer.toString(mGeneration);
	}
}
