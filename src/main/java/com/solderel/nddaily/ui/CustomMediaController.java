package com.solderel.nddaily.ui;

import android.content.Context;
import android.widget.MediaController;

/**
 * The playback controls of a page's video.
 */
public class CustomMediaController extends MediaController {

	/**
	 * Only passes the context on; it behaves as the platform MediaController.
	 */
	public CustomMediaController(Context context) {
		super(context);
	}
}
