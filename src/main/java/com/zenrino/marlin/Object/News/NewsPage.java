/*
 * Holds one page's caption and image, both set once in the constructor and only read afterwards.
 */
package com.zenrino.marlin.Object.News;

import android.graphics.drawable.Drawable;

public class NewsPage {
    private String caption;
    private Drawable image;
    public NewsPage(String cap, Drawable img){
        caption=cap;
        image = img;
    }
    public String getCaption() {
        return caption;
    }

    public Drawable getImage() {
        return image;
    }
}
