// Stand-in for materialiconlib's MaterialIconView (net.steamcrafted.materialiconlib), not served: an ImageView showing a plain placeholder for the icon.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaterialIconView extends ImageView {
    /** The icon last set. */
    public MaterialDrawableBuilder.IconValue icon;

    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a plain grey circle in place of the glyph; the value is kept in icon. */
    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        this.icon = icon;
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Color.GRAY);
        int s = (int) (24 * getResources().getDisplayMetrics().density);
        d.setSize(s, s);
        setImageDrawable(d);
    }
}
