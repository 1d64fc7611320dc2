/*
 * Checked exception whose printStackTrace writes its frames to System.err and, line by line, to
 * Log.info under the class name. Its own frames come first, then each cause in the chain, with
 * frames a cause shares at the bottom with the trace enclosing it folded into a count.
 */
package com.velririx.android.util;

public class LogException extends Exception{
	private static final long serialVersionUID = 8183962833395840145L;
	String message;
	
	
	public LogException() {
	}
	public LogException(String msg) {
		super(msg);
	}
	
	@Override
	public void printStackTrace() {
		StackTraceElement[] stack = getStackTrace();
		// The message goes to Log.info only, not to System.err.
		if(this.getMessage()!=null){
			Log.info(this.getClass().getName(), "\tat "+this.getMessage());
		}
		if (stack != null) {
			for (StackTraceElement anElement : stack) {
				System.err.println("\tat " + anElement);
				Log.info(this.getClass().getName(), "\tat " + anElement.toString());
			}
		}
		Throwable aCause = getCause();
		StackTraceElement[] parentElements = stack;
		while (aCause != null) {
			System.err.print("Caused by: ");
			System.err.println(aCause);
			Log.info(this.getClass().getName(), "Caused by: ");
			Log.info(this.getClass().getName(), aCause.toString());
			StackTraceElement[] causeElements = aCause.getStackTrace();
			// count trailing frames shared with the enclosing trace
			int duplicates = 0;
			// Walks both traces backwards from their last frame and stops at the first mismatch or
			// when either runs out; a 7-frame cause under a 5-frame trace whose last 3 frames
			// match prints 4 frames, then "... 3 more".
			for (int i = causeElements.length, j = parentElements.length; --i >= 0 && --j >= 0;) {
				StackTraceElement causeFrame = causeElements[i];
				StackTraceElement parentFrame = parentElements[j];
				if (causeFrame.equals(parentFrame)) {
					duplicates++;
				} else {
					break;
				}
			}
			for (int i = 0; i < causeElements.length - duplicates; i++) {
				System.err.println("\tat " + causeElements[i]);
				Log.info(this.getClass().getName(), "\tat " + causeElements[i].toString());
			}
			if (duplicates > 0) {
				System.err.println("\t... " + duplicates + " more");
				Log.info(this.getClass().getName(), "\t... " + duplicates + " more");
			}
			parentElements = causeElements;
			aCause = aCause.getCause();
		}
	}

}
