/*
 * Test screen that fills itself with an NdVideoView and, on each resume, points it at a fixed file
 * on external storage and plays it in a loop, only logging errors.
 */
package test.ndjh.nddaily;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.solderel.nddaily.ui.NdVideoView;

/**
 * The Class TestVideoViewActivity.
 */
public class TestVideoViewActivity extends Activity{
    
    /** The weather_video. */
    private NdVideoView weather_video;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		weather_video = new NdVideoView(this);
		
		setContentView(weather_video);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("TestVideoViewActivity.onResume ");
		
		// Setup runs in onResume, so each return to the foreground sets the path and listeners
		// again and restarts playback.
		String video_path = "/sdcard/yintian.mp4";
		weather_video.requestFocus();
		weather_video.setVideoPath(video_path);
		weather_video.setmIsAutoScaling(false);
		weather_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Restarting on completion makes the video loop for as long as the screen stays
				// open.
				weather_video.start();
			}
		});
		
		weather_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				System.out.println("TestVideoViewActivity.setOnErrorListener "+mp +" what: "+what+" extra: "+extra);
				// Returning false reports the error as not handled by this listener.
				return false;
			}
		});
		
		System.out.println("weather_video.start();");
		 weather_video.start();
	}
}
