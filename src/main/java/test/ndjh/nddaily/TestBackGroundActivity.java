/*
 * Test screen whose layout button opens TestDownloadActivity and closes this one; it also holds a
 * GL background setup routine and logs its own finish and destroy events through printf.
 */
package test.ndjh.nddaily;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solderel.nddaily.NDailyApplication;
import com.solderel.nddaily.R;
import com.solderel.nddaily.ui.OpenGLRenderer;
import com.solderel.nddaily.ui.SimplePlane;

public class TestBackGroundActivity extends TestOfBaseActivity {
	private GLSurfaceView background_bg_view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_back_layout);

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TestBackGroundActivity.this, TestDownloadActivity.class);
				startActivity(intent);
				// Finishing right after starting the next screen removes this one from the back
				// stack, so Back from the download screen does not come here.
				TestBackGroundActivity.this.finish();
			}
		});
	}
	
	void drawBackground(){
		background_bg_view.setVisibility(View.VISIBLE);

		// Eight bits each for RGBA, a 16-bit depth buffer and no stencil; GLSurfaceView needs this
		// chooser before setRenderer, and setRenderMode only after it.
		background_bg_view.setEGLConfigChooser( 8, 8, 8, 8, 16, 0);
		
		OpenGLRenderer renderer = new OpenGLRenderer();
		background_bg_view.setRenderer(renderer);
		background_bg_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// The plane takes its size from NDailyApplication's static screen fields, so it matches
		// the display only once _initConfiguration has filled them.
		SimplePlane plane = new SimplePlane(renderer, NDailyApplication.FULL_SCREEN_WIDTH, NDailyApplication.FULL_SCREEN_HEIGHT);
		try{
			// If decoding runs out of memory, the error is swallowed and the plane is still added
			// without a bitmap.
			plane.loadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.main_bg_qing));
		}catch(OutOfMemoryError e){
		}
 		renderer.addMesh(plane);
	}

	@Override
	public void finish() {
		super.finish();
		printf("=========onFinish===========" + this.getClass());
	}

	@Override
	protected void onDestroy() {
		printf("=========onDestroy===========" + this.getClass());
		super.onDestroy();
	}
	
	@Override
	public void printf(String str) {
		Log.w("NDDaily." + getClass(), "###---| " + str + " |---");
	}
}
