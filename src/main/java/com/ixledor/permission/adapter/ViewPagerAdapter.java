/*
 * Serves a fixed list of prebuilt Views as ViewPager pages. Each page is its own key object:
 * instantiateItem adds the view to the container and returns it, and destroyItem removes it again.
 * The listener is told the position of every page as it is added.
 */
package com.ixledor.permission.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ViewPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views;
    private final ViewPagerListener pageListener;

    public interface ViewPagerListener {
        void onAddView(int position);
    }

    public ViewPagerAdapter(ArrayList<View> views, ViewPagerListener viewPagerListener) {
        Intrinsics.checkNotNullParameter(views, "views");
        Intrinsics.checkNotNullParameter(viewPagerListener, "viewPagerListener");
        this.views = views;
        pageListener = viewPagerListener;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        Intrinsics.checkNotNullParameter(collection, "collection");
        // views.get throws IndexOutOfBoundsException for a position outside the list, before
        // anything is added.
        collection.addView(views.get(position));
        // Called after the view is attached, so the listener can already find it in the container.
        pageListener.onAddView(position);
        View page = views.get(position);
        Intrinsics.checkNotNullExpressionValue(page, "views[position]");
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(object, "object");
        // An identity check is enough because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        Intrinsics.checkNotNullParameter(collection, "collection");
        Intrinsics.checkNotNullParameter(view, "view");
        // The view stays in the list, so a later instantiateItem for the same position adds that
        // same view again.
        collection.removeView((View) view);
    }
}
