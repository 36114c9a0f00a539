/*
 * A GLSurfaceView that is its own renderer and draws only on request. setYUVData stores the three
 * planes and asks for a render. onDrawFrame, on the GL thread, uploads the planes as
 * single-channel textures, turns them into RGB in the fragment shader, and draws a full-view quad
 * through a rotate-and-scale matrix. Frame fields are shared between caller threads and the GL
 * thread under the object's monitor, which onDrawFrame holds for the whole draw. pause stops new
 * frames from triggering renders, while rotation, scale and setBlackBackground still do.
 */
package com.drasano.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames as three luminance textures, rotated and scaled about the centre.
 */
public class JfGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Passes each texture coordinate through and moves each corner by uMat.
     */
    private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; uniform mat4 uMat; varying vec2 vTex;"
            + "void main() { gl_Position = uMat * aPos; vTex = aTex; }";
    /**
     * Removes the 0.0625 black offset from Y and stretches it by 1.164, centres U and V on 0.5,
     * then applies the limited-range BT.601 matrix.
     */
    private static final String FRAGMENT = "precision mediump float; varying vec2 vTex;"
            + "uniform sampler2D sY; uniform sampler2D sU; uniform sampler2D sV;"
            + "void main() { float y = 1.164 * (texture2D(sY, vTex).r - 0.0625); float u = texture2D(sU, vTex).r - 0.5;"
            + "float v = texture2D(sV, vTex).r - 0.5;"
            + "gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";
    /**
     * Four vertices of x, y, s, t for a triangle strip. t runs opposite to y, so the first row of
     * the image lands at the top of the view: (-1,-1) takes (0,1).
     */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    /**
     * GL reads vertex data from a direct buffer in native byte order; each vertex is four floats,
     * 16 bytes.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * Float.BYTES).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);
    private final float[] matrix = new float[16];
    private final int[] textures = new int[3];
    private int program;
    private int frameWidth, frameHeight;
    /**
     * The arrays are kept, not copied, so changing them after setYUVData changes what the next
     * draw uploads.
     */
    private byte[] y, u, v;
    private int rotate;
    private float scale = 1f;
    /**
     * Read and written without the lock, hence volatile.
     */
    private volatile boolean paused;

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only after requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public synchronized void setYUVData(int w, int h, byte[] y, byte[] u, byte[] v) {
        frameWidth = w;
        frameHeight = h;
        this.y = y;
        this.u = u;
        this.v = v;
        // While paused the frame is stored but not drawn until something else requests a render;
        // resume itself requests none.
        if (!paused) requestRender();
    }

    public synchronized void setRotate(int degrees) {
        rotate = degrees;
        requestRender();
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
        requestRender();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public synchronized void setBlackBackground() {
        // With no planes, the next draw only clears the view to black.
        frameWidth = frameHeight = 0;
        y = u = v = null;
        requestRender();
    }

    public synchronized int getFrameWidth() {
        return frameWidth;
    }

    public synchronized int getFrameHeight() {
        return frameHeight;
    }

    public synchronized int getRotate() {
        return rotate;
    }

    public synchronized float getScale() {
        return scale;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Built in every onSurfaceCreated, since a new surface can come with a new GL context that
        // has lost the old program and textures.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        // Units 0, 1 and 2 hold Y, U and V.
        GLES20.glGenTextures(3, textures, 0);
        for (int t : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // GLES 2.0 samples non-power-of-two textures only with clamped wrapping and no
            // mipmaps, which these settings meet.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Plane rows are tightly packed bytes; with the default 4-byte alignment, a row of, say,
        // 639 chroma bytes would be read wrongly.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // With no frame, the view is only cleared to black.
        if (y == null) return;
        GLES20.glUseProgram(program);
        upload(0, "sY", y, frameWidth, frameHeight);
        // Chroma is half size each way, rounding down: 1280 x 720 gives U and V of 640 x 360.
        upload(1, "sU", u, frameWidth / 2, frameHeight / 2);
        upload(2, "sV", v, frameWidth / 2, frameHeight / 2);
        // The matrix is rebuilt each frame. The negative angle turns positive degrees clockwise on
        // screen, and the quad fills the viewport whatever the frame's aspect.
        Matrix.setRotateM(matrix, 0, -rotate, 0, 0, 1);
        Matrix.scaleM(matrix, 0, scale, scale, 1);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMat"), 1, false, matrix, 0);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        // Positions start at float 0 and texture coordinates at float 2, both with the 16-byte
        // stride.
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int unit, String name, byte[] plane, int w, int h) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // Reallocating each frame lets the frame size change between draws; the plane must hold at
        // least w * h bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane));
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }
}
