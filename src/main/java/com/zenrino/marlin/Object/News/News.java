/*
 * Builds a fixed list of three feature pages, each a caption string and a drawable taken from app
 * resources, in the order atlas, nearby, share, and tags the list with version 1.
 */
package com.zenrino.marlin.Object.News;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zenrino.marlin.R;

import java.util.ArrayList;

public class News {

    private ArrayList<NewsPage> pages = null;
    private int ver = 0;
    public News(Context context){
        ver = 1;
        pages = new ArrayList<>();
        pages.add(new NewsPage(context.getString(R.string.news_atlas_caption), ContextCompat.getDrawable(context, R.drawable.news_atlas)));
        pages.add(new NewsPage(context.getString(R.string.news_nearby_caption), ContextCompat.getDrawable(context, R.drawable.news_nearby)));
        pages.add(new NewsPage(context.getString(R.string.news_share_caption), ContextCompat.getDrawable(context, R.drawable.news_share)));
    }
    /**
     * Returns the live list, so changes made by the caller show up in this News.
     */
    public ArrayList<NewsPage> getPagess() {
        return pages;
    }
    public int getVer() {
        return ver;
    }

}
