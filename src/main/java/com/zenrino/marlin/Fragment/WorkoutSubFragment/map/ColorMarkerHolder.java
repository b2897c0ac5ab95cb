/*
 * Prepares tinted circle marker bitmaps for a map and maps pace values to colors. The constructor
 * renders the marker drawable 31 times: it tints each copy red, then forces every pixel to one
 * hue, from 0 to 240 degrees in 8-degree steps. getMarkerBitmap hands these bitmaps out by index,
 * while get9LevelColorByPace is static and does not use them.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.zenrino.marlin.R;

import java.util.ArrayList;

public class ColorMarkerHolder {

    /**
     * Index i holds the marker at hue i*8 degrees, so index 0 is red and index 30 is hue 240.
     */
    private ArrayList<Bitmap> colorMarker = new ArrayList<>();
    private Context context;

    public ColorMarkerHolder(Context context) {
        this.context = context;

        // Runs 31 times (0 to 30 inclusive); the largest hue, 240, stays inside changeHue's 0 to
        // 360 range.
        for (int i = 0; i <= 30; i++) {
            colorMarker.add(getBitmapMarkerCircle((int) i*8));
        }
    }

    private Bitmap getBitmapMarkerCircle(int colorId) {

        Drawable drawable = context.getResources().getDrawable(R.drawable.marker_circle);

        // Pure red gives r=1, g=0, b=0 and a=1, so the matrix keeps the red channel and alpha and
        // zeroes green and blue.
        int color = Color.rgb(255, 0, 0);
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float a = Color.alpha(color) / 255f;

        float[] matrix = {r, 0, 0, 0, 0
                        , 0, g, 0, 0, 0
                        , 0, 0, b, 0, 0
                        , 0, 0, 0, a, 0};
        ColorMatrix colorMatrix = new ColorMatrix(matrix);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        drawable.setColorFilter(colorFilter);

        Canvas canvas = new Canvas();
        // The bitmap takes the drawable's intrinsic size and uses ARGB_8888, so changeHue can read
        // and write per-pixel alpha.
        Bitmap b2 = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                            drawable.getIntrinsicHeight(),
                                            Bitmap.Config.ARGB_8888);
        canvas.setBitmap(b2);
        drawable.setBounds(0, 0,
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        changeHue(b2, colorId);
        return b2;
    }

    public void changeHue(Bitmap myBitmap, int degreeToRotate){
        int w = myBitmap.getWidth();
        int h = myBitmap.getHeight();

        // Angles outside 0 to 360 leave the bitmap unchanged.
        if(degreeToRotate < 0 || degreeToRotate > 360) return;

        int[] pix = new int[w * h];
        myBitmap.getPixels(pix,0, w, 0, 0, w,h);

        float[] hsv = new float[3];
        for(int position = 0; position<pix.length; position++){
            int rgbValue = pix[position];

            int alpha = Color.alpha(rgbValue);
            Color.colorToHSV(rgbValue,hsv);

            // Every pixel gets the same hue and full saturation while keeping its own value and
            // alpha, so the circle's shading survives; for example, hue 120 turns it green.
            hsv[0] = degreeToRotate;
            hsv[1] = 1;

            pix[position] = Color.HSVToColor(alpha,hsv);
        }
        myBitmap.setPixels(pix, 0, w, 0, 0, w, h);
    }

    /**
     * Nine bands, each 20 units wide starting below 60, run from red through orange, yellow and
     * green to blue at 200 or more; for example, pace 95 falls in the under-100 band and returns
     * (255, 167, 0).
     */
    public static int get9LevelColorByPace(double pace) {
        int CR, CG, CB;
        if (pace < 60.0) {
            CR = 255;
            CG = 0;
            CB = 0;
            return Color.argb(255, CR, CG, CB);
        } else if (pace < 80.0) {
            CR = 255;
            CG = 84;
            CB = 0;
            return Color.argb(255, CR, CG, CB);
        } else if (pace < 100.0) {
            CR = 255;
            CG = 167;
            CB = 0;
            return Color.argb(255, CR, CG, CB);
        } else if (pace < 120.0) {
            CR = 255;
            CG = 250;
            CB = 0;
            return Color.argb(255, CR, CG, CB);
        } else if (pace < 140.0) {
            CR = 0;
            CG = 255;
            CB = 0;
            return Color.argb(255, CR, CG, CB);
        } else if (pace < 160.0) {
            CR = 0;
            CG = 255;
            CB = 224;
            return Color.argb(255, CR, CG, CB);
        } else if (pace < 180.0) {
            CR = 0;
            CG = 200;
            CB = 255;
            return Color.argb(255, CR, CG, CB);
        } else if (pace < 200.0) {
            CR = 0;
            CG = 117;
            CB = 255;
            return Color.argb(255, CR, CG, CB);
        } else {
            CR = 0;
            CG = 0;
            CB = 255;
            return Color.argb(255, CR, CG, CB);
        }
    }

    /**
     * Clamps the index to 0..30, so -2 returns the hue-0 marker and 45 returns the hue-240 one;
     * the stored bitmap object itself is returned.
     */
    public Bitmap getMarkerBitmap(int markerColorID) {
        if (markerColorID < 0) return colorMarker.get(0);
        else if (markerColorID > 30) return colorMarker.get(30);
        else return colorMarker.get(markerColorID);
    }
}
