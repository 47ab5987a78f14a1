/*
 * Draws text labels in OpenGL ES 2. Each distinct string is rasterised into one horizontal line of
 * a 512x512 bitmap used as a texture atlas, and a textured quad samples that line. lineOf caches
 * which line holds each string and overwrites lines round-robin once all are taken. drawText
 * uploads the bitmap only when some line changed since the last upload. initializeGL must run on
 * the GL thread before any drawText call.
 */
package com.velrarel.libconnect.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TextRenderer {
    /**
     * Both the position buffer and the texture-coordinate buffer hold four vertices of two floats
     * each.
     */
    static final int COORDS_PER_VERTEX = 2;
    static final int TEXTURECOORDS_PER_VERTEX = 2;

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    /**
     * The padding is a quarter of the text size, and the line height is the size plus padding
     * above and below. Size 32 gives padding 8, line height 48 and 10 lines in 512 pixels.
     */
    private int textBorder;
    private int lineHeight;
    /**
     * The next atlas line to overwrite, cycling through 0 to lines-1.
     */
    private int nextLineToRewrite;
    /**
     * Maps an atlas line to the string drawn there, null while unused; stringToLine is its
     * inverse.
     */
    private Vector<String> strings;
    private Map<String, Integer> stringToLine = new HashMap<String, Integer>();

    /**
     * Stays -1 until initializeGL creates the texture.
     */
    private int mTexture = -1;

    /**
     * Positions arrive already in clip space and are passed through unchanged.
     */
    static final String vertexShaderCode =
        "uniform mat4 uMVPMatrix;"
        + "attribute vec4 aPosition;\n"
        + "attribute vec2 aTextureCoord;\n"
        + "varying vec2 vTextureCoord;\n"
        + "void main() {\n"
        + "  gl_Position = aPosition;\n"
        + "  vTextureCoord = aTextureCoord;\n"
        + "}\n";
    /**
     * The texture colour is multiplied by the alpha uniform in the alpha channel only.
     */
    final private String fragmentShaderCode =
        "precision mediump float;\n"
        + "uniform sampler2D texture;\n"
        + "uniform float alpha;\n"
        + "varying vec2 vTextureCoord;\n"
        + "void main() {\n"
        + "  gl_FragColor = texture2D(texture, vTextureCoord) * vec4(1.0, 1.0, 1.0, alpha);\n"
        + "}\n";

    private int mProgram = -1;

    // Vertex buffer
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureBuffer;

    // Short buffer
    private ShortBuffer mDrawListBuffer;
    /**
     * Two triangles cover the quad, whose vertices drawText writes as bottom-left, top-left,
     * top-right, bottom-right.
     */
    private short[] mVertexIndex = new short[] { 0, 1, 2, 0, 2, 3 };

    /**
     * Set when lineOf redraws a line, so that drawText re-uploads the bitmap once.
     */
    private boolean bitmapUpdated;
    private int mProgramPositionHandle;
    private int mProgramTextureHandle;
    private int mProgramAlphaHandle;

    public TextRenderer( int size ) {
        bitmap = Bitmap.createBitmap( 512, 512, Bitmap.Config.ARGB_8888 );
        canvas = new Canvas( bitmap );

        paint = new Paint();
        paint.setTextSize( size );
        paint.setColor( 0xFFFFFFFF );

        textBorder = size / 4;
        lineHeight = textBorder * 2 + size;

        // Integer division leaves any remaining rows at the bottom of the bitmap unused.
        int lines = bitmap.getHeight() / lineHeight;
        strings = new Vector<String>( lines );
        strings.setSize( lines );
        nextLineToRewrite = 0;
    }

    public void initializeGL()
    {
        int textures[] = new int[1];
        GLES20.glGenTextures( 1, textures, 0 );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textures[ 0 ] );
        // Clamping keeps sampling at the quad's edges from wrapping to the opposite side of the
        // atlas.
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

        mTexture = textures[ 0 ];

        int vertexShader = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER );
        GLES20.glShaderSource( vertexShader, vertexShaderCode );
        GLES20.glCompileShader( vertexShader );

        int fragmentShader = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
        GLES20.glShaderSource( fragmentShader, fragmentShaderCode );
        GLES20.glCompileShader( fragmentShader );
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader( mProgram, vertexShader );
        GLES20.glAttachShader( mProgram, fragmentShader );
        GLES20.glLinkProgram( mProgram );

        // The program must be current for the sampler uniform to be set; it is pointed at texture
        // unit 0, which drawText binds.
        GLES20.glUseProgram( mProgram );
        GLES20.glUniform1i( GLES20.glGetUniformLocation( mProgram, "texture" ), 0 );

        // 2 floats times 4 vertices times 4 bytes is 32 bytes, in a direct buffer with native byte
        // order as GL requires.
        ByteBuffer vb = ByteBuffer.allocateDirect( COORDS_PER_VERTEX * 4 * Float.SIZE / 8);
        vb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vb.asFloatBuffer();
        mVertexBuffer.position( 0 );

        ByteBuffer tb = ByteBuffer.allocateDirect( TEXTURECOORDS_PER_VERTEX * 4 * Float.SIZE / 8);
        tb.order(ByteOrder.nativeOrder());
        mTextureBuffer = tb.asFloatBuffer();
        mTextureBuffer.position( 0 );

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(mVertexIndex.length * (Short.SIZE/8));
        dlb.order( ByteOrder.nativeOrder() );
        mDrawListBuffer = dlb.asShortBuffer();
        mDrawListBuffer.put( mVertexIndex );
        mDrawListBuffer.position( 0 );

        mProgramPositionHandle = GLES20.glGetAttribLocation( mProgram, "aPosition" );
        mProgramTextureHandle = GLES20.glGetAttribLocation( mProgram, "aTextureCoord" );
        mProgramAlphaHandle = GLES20.glGetUniformLocation( mProgram, "alpha" );

        // clear
        stringToLine.clear();
        nextLineToRewrite = 0;
    }

    /**
     * Maps pixels 0..size to -1..1, so 540 of 1080 gives 0. drawText negates Y because pixel rows
     * grow downward while clip Y grows upward.
     */
    private static float pixelToCoord( int pixels, int size )
    {
        return ((float) pixels / size) * 2 - 1;
    }

    /**
     * On a cache hit this only looks the string up. On a miss it claims nextLineToRewrite, evicts
     * the string that lived there and redraws the line.
     */
    private int lineOf( String s ) {
        Integer line = stringToLine.get( s );
        if ( line != null ) {
            return line;
        };

        line = nextLineToRewrite;
        nextLineToRewrite++;

        if ( nextLineToRewrite == strings.size() ) {
            nextLineToRewrite = 0;
        }

        String oldString = strings.get( line );
        if ( oldString != null ) {
            stringToLine.remove( oldString );
        }

        stringToLine.put( s, line );
        strings.set( line, s );

        float textWidth = paint.measureText( s ) + 2 * textBorder;

        // draw transparent over the line about to be rewritten
        canvas.save();
        canvas.clipRect( new Rect( 0, line * lineHeight, bitmap.getWidth(), (line + 1) * lineHeight ) );
        // SRC mode replaces the old pixels with transparency instead of blending over them.
        canvas.drawColor( 0 , PorterDuff.Mode.SRC );
        canvas.restore();

        // draw new background rectangle
        canvas.save();
        canvas.clipRect( new Rect( 0, line * lineHeight, (int) textWidth, (line + 1) * lineHeight ) );
        // The semi-transparent black background is only as wide as the text plus padding, so the
        // rest of the line stays transparent.
        canvas.drawColor( 0xA0000000 , PorterDuff.Mode.SRC );
        canvas.restore();

        // draw the string
        canvas.drawText( s, textBorder, line * lineHeight + lineHeight - textBorder - (textBorder / 2), paint );

        bitmapUpdated = true;

        return line;
    }

    /**
     * x and y are pixels from the top-left of a width x height viewport, and y is the label's
     * bottom. minY bounds the label's top.
     */
    public void drawText( int x, int y, int minY, int width, int height, String s, float alpha ) {
        // The label's top is one line height above y unless that is above minY, in which case the
        // label is pushed down past y. For example, y=30 with minY 0 gives a top of 0.
        int localY = Math.max( y - lineHeight, minY );
        // The line is resolved before the upload check, so text rasterised in this call is
        // uploaded in the same call.
        int line = lineOf( s );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexture );

        if ( bitmapUpdated ) {
            GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
            bitmapUpdated = false;
        }

        // Set the program
        GLES20.glUseProgram( mProgram );

        GLES20.glUniform1f( mProgramAlphaHandle, alpha );

        // Update vertex and texture coord buffer
        mVertexBuffer.put( pixelToCoord( x, width ) );
        mVertexBuffer.put( -pixelToCoord( localY + lineHeight, height ) );
        mTextureBuffer.put( 0 );
        mTextureBuffer.put( (float) (line + 1) * lineHeight / bitmap.getHeight() );
        mVertexBuffer.put( pixelToCoord( x, width ) );
        mVertexBuffer.put( -pixelToCoord( localY, height ) );
        mTextureBuffer.put( 0 );
        mTextureBuffer.put( (float) line * lineHeight / bitmap.getHeight() );
        mVertexBuffer.put( pixelToCoord( x + bitmap.getWidth(), width ) );
        mVertexBuffer.put( -pixelToCoord( localY, height ) );
        mTextureBuffer.put( 1 );
        mTextureBuffer.put( (float) line * lineHeight / bitmap.getHeight() );
        mVertexBuffer.put( pixelToCoord( x + bitmap.getWidth(), width ) );
        mVertexBuffer.put( -pixelToCoord( localY + lineHeight, height ) );
        mTextureBuffer.put( 1 );
        mTextureBuffer.put( (float) (line + 1) * lineHeight / bitmap.getHeight() );
        // Rewinding lets the attribute pointers read from the start, and lets the next call
        // overwrite the same four vertices.
        mVertexBuffer.position( 0 );
        mTextureBuffer.position( 0 );

        // Update vertex buffer
        GLES20.glVertexAttribPointer( mProgramPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                                      COORDS_PER_VERTEX * 4 , mVertexBuffer );
        GLES20.glEnableVertexAttribArray( mProgramPositionHandle );

        // Update texture buffer
        GLES20.glVertexAttribPointer( mProgramTextureHandle, TEXTURECOORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                                      TEXTURECOORDS_PER_VERTEX * 4, mTextureBuffer );
        GLES20.glEnableVertexAttribArray( mProgramTextureHandle );

        // Draw the rectangle.
        GLES20.glDrawElements( GLES20.GL_TRIANGLES, mVertexIndex.length, GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer );
    }
}
