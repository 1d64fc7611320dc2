package com.fenvoto.util.pdf;

/**
 * Base is the base class for all PDF objects in this library and has two
 * abstract methods that must be implemented: clear() and toPDFString(). clear() is a method used to clear all
 * data from the leaf subclass while toPDFString is implemented by
 * subclasses to allow rendering PDF objects to PDF data.
 */
abstract class Base {
	/**
	 * Resets to an empty state; IndirectIdentifier's constructor calls this to set its starting
	 * values.
	 */
	abstract void clear();
	abstract String toPDFString();
};
