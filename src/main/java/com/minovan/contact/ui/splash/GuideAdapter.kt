/*
 * Pages through a fixed list of prepared views. instantiateItem attaches the view at a position
 * and returns that same view as the page key, isViewFromObject matches by identity, and
 * destroyItem detaches the view again.
 */
package com.minovan.contact.ui.splash

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * The guide's pages: each view of the list is one page.
 */
class GuideAdapter(private val views: ArrayList<View>) : PagerAdapter() {

    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position])
        return views[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
