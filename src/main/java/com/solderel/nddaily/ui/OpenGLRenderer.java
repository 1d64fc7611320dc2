/*
 * A GLSurfaceView renderer that draws one root Group at a fixed depth in front of a 90-degree
 * perspective camera. onSurfaceCreated sets the clear colour and depth testing. onSurfaceChanged
 * records the size, aspect and pixels-per-unit, rebuilds the projection, and then passes this
 * renderer to the group's loadVertices and loadTexture, so aspect and unit_pixel are already
 * current when the group is handed the renderer. onDrawFrame clears the buffers, translates to
 * Z_COORD and draws the group. Meshes join the group through addMesh.
 */
package com.solderel.nddaily.ui;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer  implements GLSurfaceView.Renderer {

	private final float FOV = 90;
	private final float Z_COORD = -1f;
	
	private float aspect;
	private int mWidth;
	private int mHeight;
	
	/*Pixels per unit at the drawing depth, derived from the viewport height*/
	private float unit_pixel;
	
	private final Group root;
	
	public OpenGLRenderer(){
		root = new Group();
	}
	
	/**
	 * With FOV 90, tan(45°) is 1, so a height of 800 gives |400 / 1 / -1| = 400 pixels per unit;
	 * abs removes the sign of the negative Z_COORD.
	 */
	float calculateUnitPixel(){
		return Math.abs((mHeight/2f) / (float) Math.tan(Math.toRadians(FOV / 2)) / Z_COORD);
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0, 0, 0, 0.5f);
        
        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glClearDepthf(1);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Keeps the aspect division below from dividing by zero.
        if(height == 0) { 						
            height = 1; 						
        }

        mWidth = width;
        mHeight = height;
        aspect = (float)width / height;
        // Must follow the mHeight assignment, since calculateUnitPixel reads it, and precede the
        // group loads that receive this renderer.
        unit_pixel = calculateUnitPixel();
        
        gl.glViewport(0, 0, width, height); 	
                                				
        gl.glMatrixMode(GL10.GL_PROJECTION); 	
        gl.glLoadIdentity(); 					

                                				
        // The near plane (0.1) and far plane (100) bracket the drawing depth of one unit, so the
        // group at Z_COORD is not clipped.
        GLU.gluPerspective(gl, FOV, aspect, 0.1f, 100.0f);

                                				
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity(); 					
        
        // Runs on every surface change, after the projection and unit_pixel have been updated.
        root.loadVertices(this);
        root.loadTexture(gl, this);
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); 
		// Resets the modelview each frame so the translation below does not build up from frame to
		// frame.
		gl.glLoadIdentity();
        
        // The same depth used in calculateUnitPixel, so one unit here spans unit_pixel pixels on
        // screen.
        gl.glTranslatef(0, 0, Z_COORD);
        root.draw(gl);
	}
	
	public void addMesh(Mesh mesh){
		root.add(mesh);
	}

	public void setUnit_pixel(float unit_pixel) {
		this.unit_pixel = unit_pixel;
	}

	public float getUnit_pixel() {
		return unit_pixel;
	}

	public float getAspect() {
		return aspect;
	}
}
