/*
 * A fragment that shows a title and the chosen entry of a string list, and opens an Anko selector
 * when the filter area is tapped. setData stores the list and writes the title and first entry
 * into the view. After a pick, the shown name changes and the optional listener receives the
 * picked index.
 */
package com.minovan.contact.ui.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.minovan.contact.R
import org.jetbrains.anko.selector

class SiteACDeviceChannelFilter : Fragment()  {

    private var mOnItemClickListener: OnItemClickListener? = null
    private var title: String = "警云设备"
    private var filterList: List<String>? = null


    interface OnItemClickListener{
        fun onItemClick(view:View, position: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frame_site_acdevice_filter, container, false)
    }

    override fun onStart() {
        super.onStart()

        val layoutView = requireView().findViewById<ConstraintLayout>(R.id.filter_layout)
        layoutView.setOnClickListener { clickFilter() }

    }

    /**
     * Uses requireView(), so it throws if called before the view exists. An empty list leaves the
     * previous name text as it was.
     */
    fun setData(text: String, list: List<String>) {

        title = text
        filterList = list

        val titleView = requireView().findViewById<TextView>(R.id.header_title)
        titleView.text = title

        if (list.size > 0) {
            val nameView = requireView().findViewById<TextView>(R.id.filter_name_tv)
            nameView.text = list.get(0)
        }

    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    private fun clickFilter() {
        val list = filterList
        // If setData was never called or the list is empty, the tap does nothing.
        if (list == null || list.size <= 0) { return }

        val curContext: Context = requireActivity()
        curContext.selector("请选择", list.toList(), { _, i ->
            val nameView = requireView().findViewById<TextView>(R.id.filter_name_tv)
            nameView.text = filterList!!.get(i)

            if(mOnItemClickListener != null) {
                // The index refers to the list given to setData.
                mOnItemClickListener!!.onItemClick(requireView(),i)
            }

        })
    }

}
