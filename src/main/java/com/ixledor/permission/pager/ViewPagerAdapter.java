package com.ixledor.permission.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import f.j.c.h;

import java.util.ArrayList;

/**
 * Each page is the given view itself, so isViewFromObject compares by identity.
 */
public final class ViewPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views;
    private final PageListener pageListener;

    public interface PageListener {
        void onPageSelected(int position);
    }

    public ViewPagerAdapter(ArrayList<View> views, PageListener viewPagerListener) {
        h.e(views, "views");
        h.e(viewPagerListener, "viewPagerListener");
        this.views = views;
        pageListener = viewPagerListener;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        h.e(collection, "collection");
        collection.addView(views.get(position));
        // Fires when a page is created. That also happens for offscreen neighbours, not only for
        // the page on screen.
        pageListener.onPageSelected(position);
        Object obj = views.get(position);
        h.d(obj, "views[position]");
        return obj;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        h.e(view, "view");
        h.e(object, "object");
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        h.e(collection, "collection");
        h.e(view, "view");
        // Only detaches the view. It stays in the list and is added again when the page returns.
        collection.removeView((View) view);
    }
}
