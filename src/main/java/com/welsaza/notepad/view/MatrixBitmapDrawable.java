/*
 * Fills its bounds with a repeating bitmap whose tile grid is shifted by offsetX and offsetY. The
 * setters only store the offsets, which take effect at the next draw.
 */
package com.welsaza.notepad.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Draws a tiled bitmap with optional offset.
 */

public class MatrixBitmapDrawable extends BitmapDrawable {
    private float offsetX = 0;
    private float offsetY = 0;

    public MatrixBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        this.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
    }


    public void setOffsetX(float offset) {
    	offsetX = offset;
    }

    public void setOffsetY(float offset) {
    	offsetY = offset;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = this.getBitmap();
        // Without a bitmap nothing is drawn.
        if (bitmap != null) {
            Matrix m = new Matrix();
            // Translating the shader's local matrix slides the pattern without moving the filled
            // rectangle; offsetX 10 starts each tile 10px to the right.
            m.setTranslate(offsetX, offsetY);
            Shader s = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            s.setLocalMatrix(m);
            
            Paint p = new Paint();
            p.setShader(s);
  
            Rect r = getBounds();
            canvas.drawRect(r, p);
        }
    }
}
