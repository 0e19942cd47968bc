/*
 * Draws one 2D texture as a four-corner quad with OpenGL ES 2.0, letterboxed, scaled, shifted or
 * tilted inside the view. init must run with a current GL context before renderTexture, because it
 * builds the shader program, looks up its attribute and sampler handles and creates both vertex
 * buffers. The size setters rewrite mPosVertices in place, while the setRenderTo methods replace
 * it with a new buffer; renderTexture reads it on every draw. mTexVertices never changes after
 * init, and tearDown deletes the program.
 */
package com.misario.fragments.effects.gl;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLU;

import com.misario.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class TextureRenderer {
    private static final String VERTEX_SHADER =
            "" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec2 a_texcoord;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = a_position;\n" +
                    "  v_texcoord = a_texcoord;\n" +
                    "}\n";
    private static final String FRAGMENT_SHADER =
            "" +
                    "precision mediump float;\n" +
                    "uniform sampler2D tex_sampler;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
                    "}\n";
    /**
     * Paired with POS_VERTICES corner by corner; v is 1 on the two bottom corners and 0 on the two
     * top ones, so sampling runs against GL's bottom-up t axis.
     */
    private static final float TEX_VERTICES[] = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    /**
     * Clip-space corners in strip order bottom-left, bottom-right, top-left, top-right; every
     * method that rebuilds positions keeps this layout, with even indices as x and odd as y.
     */
    private static final float POS_VERTICES[] = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Pi over 180, used to turn the leftover flip angle into radians.
     */
    private static final float DEGREE_TO_RADIAN = 0.017453292F;

    public static final String TAG = "TextureRenderer";

    /**
     * Both are null until init; glVertexAttribPointer reads them straight from their current
     * position.
     */
    protected FloatBuffer mTexVertices;
    protected FloatBuffer mPosVertices;

    private int mViewWidth;
    private int mViewHeight;
    private int mTexWidth;
    private int mTexHeight;
    private int mTexSamplerHandle;
    private int mTexCoordHandle;
    private int mPosCoordHandle;
    /**
     * Stays -1 until init; createProgram can store 0 here when a shader fails to compile.
     */
    private int mProgram = -1;
    /**
     * Clear color behind the quad; renderTexture splits it into 0-1 channels and always uses alpha
     * 1.
     */
    private int mBackground = Color.parseColor("#1a1a1a");

    /**
     * The handle lookups depend on the names declared in VERTEX_SHADER and FRAGMENT_SHADER.
     */
    public void init() {
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        Log.e(TAG, "mProgram: " + mProgram);
        mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "tex_sampler");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
        mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");

        mTexVertices = ByteBuffer.allocateDirect(TEX_VERTICES.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put advances the position, so it is reset to 0 or GL would start reading past the data.
        mTexVertices.put(TEX_VERTICES).position(0);
        mPosVertices = ByteBuffer.allocateDirect(POS_VERTICES.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mPosVertices.put(POS_VERTICES).position(0);
    }

    public void tearDown() {
        GLES20.glDeleteProgram(mProgram);
    }

    /**
     * Updates the dimensions of our texture.
     */
    public void updateTextureSize(int width, int height) {
        mTexWidth = width;
        mTexHeight = height;
        computeOutputVertices();
    }

    /**
     * Updates the dimensions of the view in which we are rendering.
     */
    public void updateViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        computeOutputVertices();
    }

    /**
     * A later updateTextureSize or updateViewSize overwrites these coordinates with the plain
     * letterbox quad.
     */
    public void setRenderToFit(int videoWidth, int videoHeight, int viewWidth, int viewHeight, float scale, float transX, float transY) {
        float[] vertexData = getFitVertices(videoWidth, videoHeight, viewWidth, viewHeight, scale, transX, transY);
        mPosVertices = createVerticesBuffer(vertexData);
    }

    /**
     * Returns the letterboxed quad for the video inside the view. viewStretch above 1 means the
     * view is relatively wider, so x shrinks; otherwise y shrinks. Example: a 1920x1080 video in a
     * 1000x1000 view gives videoRatio 1.778, viewRatio 1 and viewStretch 0.5625, so with scale 1
     * and no shift x spans -1..1 and y spans -0.5625..0.5625. Zero heights make the ratios
     * infinite or NaN.
     */
    private float[] getFitVertices(int videoWidth, int videoHeight, int viewWidth, int viewHeight, float scale, float transX, float transY) {
        float videoRatio = (float) videoWidth / videoHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        float viewStretch = viewRatio / videoRatio;

        float[] kVertices = Arrays.copyOf(POS_VERTICES, 8);

        if (viewStretch > 1) {
            // Each compound assignment applies the whole right-hand side as one factor, for
            // example x0 = -1 * (scale / viewStretch + transX).
            kVertices[0] *= scale / viewStretch + transX;
            // Because the left and bottom corners start at -1, the results are x = -s - transX and
            // s - transX, y = -s + transY and s + transY, so a positive transX moves the quad left
            // and a positive transY moves it up.
            kVertices[1] *= scale - transY;
            kVertices[2] *= scale / viewStretch - transX;
            kVertices[3] *= scale - transY;
            kVertices[4] *= scale / viewStretch + transX;
            kVertices[5] *= scale + transY;
            kVertices[6] *= scale / viewStretch - transX;
            kVertices[7] *= scale + transY;
        } else {
            kVertices[0] *= scale + transX;
            // Here y is the shrunk axis; the shift rules are the same as in the other branch.
            kVertices[1] *= viewStretch * scale - transY;
            kVertices[2] *= scale - transX;
            kVertices[3] *= viewStretch * scale - transY;
            kVertices[4] *= scale + transX;
            kVertices[5] *= viewStretch * scale + transY;
            kVertices[6] *= scale - transX;
            kVertices[7] *= viewStretch * scale + transY;
        }

        return kVertices;
    }

    /**
     * Starts from the fit quad, mirrors it for each odd count of whole half-turns, then tilts it
     * by the leftover angle with a divide per edge. Example: flipX 200 gives flipRotationX 1,
     * which is odd, so x is mirrored, then 200 % 180 leaves 20 degrees of tilt.
     */
    public void setRenderToFlip(int videoWidth, int videoHeight, int viewWidth, int viewHeight, float flipX, float flipY, float scale, float transX, float transY) {
        float[] oldVertices = getFitVertices(videoWidth, videoHeight, viewWidth, viewHeight, scale, transX, transY);

        // The cast applies to flipX before the division, so this is a truncated count of
        // half-turns; -90 gives 0.
        int flipRotationX = (int) flipX / 180;
        if (flipRotationX % 2 != 0) {
            oldVertices[0] = -oldVertices[0];
            // One corner per edge is negated and copied to its partner, which relies on the fit
            // quad having equal x on both left corners and on both right corners.
            oldVertices[4] = oldVertices[0];
            oldVertices[2] = -oldVertices[2];
            oldVertices[6] = oldVertices[2];
        }

        int flipRotationY = (int) flipY / 180;
        if (flipRotationY % 2 != 0) {
            oldVertices[1] = -oldVertices[1];
            oldVertices[3] = oldVertices[1];
            oldVertices[5] = -oldVertices[5];
            oldVertices[7] = oldVertices[5];
        }

        float[] kVertices = Arrays.copyOf(oldVertices, 8);

        if (flipX % 180 != 0) {
            float angle = (flipX - flipRotationX * 180) * DEGREE_TO_RADIAN;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Each vertical edge gets its own factor from its x. Example at 30 degrees: the left
            // edge at x = -1 gets z0 = 5 / 4.5 = 1.111, so x becomes -0.962 and its y grows by
            // 1.111, while the right edge gets z1 = 5 / 5.5 = 0.909 and x becomes 0.787.
            float z0 = 5 / (5 + oldVertices[0] * sin);
            kVertices[0] = oldVertices[0] * cos * z0;
            kVertices[1] = oldVertices[1] * z0;
            kVertices[4] = kVertices[0];
            kVertices[5] = oldVertices[5] * z0;
            float z1 = 5 / (5 + oldVertices[2] * sin);
            kVertices[2] = oldVertices[2] * cos * z1;
            kVertices[3] = oldVertices[3] * z1;
            kVertices[6] = kVertices[2];
            kVertices[7] = oldVertices[7] * z1;
        }

        if (flipY % 180 != 0) {
            // Works like the X tilt, but each horizontal edge takes its factor from its own y.
            float angle = (flipY - flipRotationY * 180) * DEGREE_TO_RADIAN;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float z0 = 5 / (5 + oldVertices[1] * sin);
            kVertices[0] = oldVertices[0] * z0;
            kVertices[1] = oldVertices[1] * cos * z0;
            kVertices[2] = oldVertices[2] * z0;
            kVertices[3] = kVertices[1];
            float z1 = 5 / (5 + oldVertices[5] * sin);
            kVertices[4] = oldVertices[4] * z1;
            kVertices[5] = oldVertices[5] * cos * z1;
            kVertices[6] = oldVertices[6] * z1;
            kVertices[7] = kVertices[5];
        }

        mPosVertices = createVerticesBuffer(kVertices);
    }

    /**
     * Rejects anything but four x,y pairs, the count renderTexture draws; the buffer is direct and
     * native-order because GLES20.glVertexAttribPointer needs a direct buffer.
     */
    private static FloatBuffer createVerticesBuffer(float[] kVertices) {
        if (kVertices.length != 8) {
            throw new RuntimeException("Number of vertices should be four.");
        }
        FloatBuffer buffer = ByteBuffer.allocateDirect(kVertices.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(kVertices).position(0);
        return buffer;
    }

    /**
     * Renders the 2D texture {@code texId}; the second argument is not used.
     */
    public void renderTexture(int texId, int texTarget) {
        // All draw state is set again on each call, so other GL work may run on the context in
        // between; any error reported after a checked step throws.
        GLES20.glUseProgram(mProgram);
        checkGlError("glUseProgram");
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        checkGlError("glViewport");
        // With blending off, the texture's alpha does not mix with the clear color.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexVertices);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mPosVertices);
        GLES20.glEnableVertexAttribArray(mPosCoordHandle);
        checkGlError("vertex attribute setup");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        checkGlError("glBindTexture");
        // The sampler is set to 0 to match texture unit 0, activated above.
        GLES20.glUniform1i(mTexSamplerHandle, 0);

        GLES20.glClearColor(Color.red(mBackground) / 255.0f, Color.green(mBackground) / 255.0f, Color.blue(mBackground) / 255.0f, 1f);
        // Clearing first fills the bars left around a letterboxed or shrunk quad.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Four strip vertices in the order bottom-left, bottom-right, top-left, top-right form the
        // quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public int getViewHeight() {
        return mViewHeight;
    }

    /**
     * Writes the plain letterbox quad, with no scale or shift, into the current position buffer;
     * before init there is no buffer and it does nothing. Example: a 1920x1080 texture in a
     * 1080x1920 view gives relativeAspectRatio 0.5625 / 1.778 = 0.316, so x spans -1..1 and y
     * spans -0.316..0.316. A zero height gives infinite or NaN ratios.
     */
    private void computeOutputVertices() {
        if (mPosVertices == null) {
            return;
        }
        float imgAspectRatio = mTexWidth / (float) mTexHeight;
        float viewAspectRatio = mViewWidth / (float) mViewHeight;
        float relativeAspectRatio = viewAspectRatio / imgAspectRatio;
        float x0, y0, x1, y1;
        if (relativeAspectRatio > 1.0f) {
            x0 = -1.0f / relativeAspectRatio;
            y0 = -1.0f;
            x1 = 1.0f / relativeAspectRatio;
            y1 = 1.0f;
        } else {
            x0 = -1.0f;
            y0 = -relativeAspectRatio;
            x1 = 1.0f;
            y1 = relativeAspectRatio;
        }
        float[] coords = new float[]{x0, y0, x1, y0, x0, y1, x1, y1};
        mPosVertices.put(coords).position(0);
    }

    /**
     * Returns 0 if a shader fails to compile or glCreateProgram returns 0, deleting any shader
     * already made, and throws after deleting the program when linking fails. The class lock
     * serialises program builds across all instances.
     */
    public int createProgram(String vertexSource, String fragmentSource) {
        synchronized (TextureRenderer.class) {
            int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            if (vs == 0) {
                return 0;
            }
            int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if (fs == 0) {
                GLES20.glDeleteShader(vs);
                return 0;
            }

            int program = GLES20.glCreateProgram();
            if (program != 0) {
                GLES20.glAttachShader(program, vs);
                checkGlError("glAttachShader");
                GLES20.glAttachShader(program, fs);
                checkGlError("glAttachShader");
                GLES20.glLinkProgram(program);
                // Attached shaders are only flagged here and are freed with the program.
                GLES20.glDeleteShader(vs);
                GLES20.glDeleteShader(fs);
                int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    String info = GLES20.glGetProgramInfoLog(program);
                    GLES20.glDeleteProgram(program);
                    throw new RuntimeException("Could not link program: " + info);
                }
            } else {
                GLES20.glDeleteShader(vs);
                GLES20.glDeleteShader(fs);
            }

            return program;
        }
    }

    /**
     * Returns the shader id, or 0 when creation or compilation fails; a failed shader has its
     * compile log written out and is deleted.
     */
    public int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        Log.e(TAG, "shader: " + shader);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                String info = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                Log.e(TAG, "Could not compile shader " + shaderType + ":" + info);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * glGetError hands back one pending error flag per call, and a set flag becomes an exception
     * carrying GLU's text for it.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = GLU.gluErrorString(error);
            throw new RuntimeException(op + ": glError " + error + " - " + msg);
        }
    }

}
