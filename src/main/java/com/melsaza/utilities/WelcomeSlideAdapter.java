/*
 * Supplies ViewPager pages by inflating one layout resource per position from the given array.
 * instantiateItem inflates the layout and adds it to the container, and destroyItem removes it
 * again. The page view itself serves as the key that isViewFromObject compares. The page count is
 * the array length, so the array must not change while the pager uses it.
 */
package com.melsaza.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class WelcomeSlideAdapter extends PagerAdapter {

    private Context context;
    private int[] layouts;

    public WelcomeSlideAdapter(Context context, int[] layouts) {
        this.layouts = layouts;
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view ;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the inflated view is not attached yet; the addView call below
        // then adds it to the container exactly once.
        view = inflater.inflate(layouts[position], container, false);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
