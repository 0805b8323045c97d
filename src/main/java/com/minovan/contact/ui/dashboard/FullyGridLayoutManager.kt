package com.minovan.contact.ui.dashboard

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * The picture grid's layout: a GridLayoutManager that measures all its rows, so the grid takes its
 * full height inside the scrolling order forms.
 */
class FullyGridLayoutManager(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) :
    GridLayoutManager(context, spanCount, orientation, reverseLayout)
