/*
 * Lists saved capture pictures from the user's picture folder in a six-column grid, grouped under
 * header rows by file-name prefix in descending order. initData rebuilds the shared item list from
 * the directory; reloadData and the adapter's delete callback then notify the adapter and show or
 * hide the empty layout. setData narrows the list to one tid and channel and takes effect on the
 * next reload. onStart calls reloadData, so the list is rescanned each time the fragment starts.
 */
package com.minovan.contact.ui.capture

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.minovan.contact.R
import com.minovan.contact.bean.UserBean
import java.io.File

class PictureFragment : Fragment() {
    /**
     * Null until onCreateView runs, so notifications before that are skipped by the safe call.
     */
    private var itemAdapter: MultiListAdapter? = null
    /**
     * The adapter is given this same list instance, so the clear and add calls in initData are
     * what it displays; assigning a new list would leave the adapter showing the old one.
     */
    private var mItemList: MutableList<Item> = ArrayList()
    /**
     * Filtering applies only when both curTid and curChannelId are non-empty; otherwise every
     * matching file is listed.
     */
    private var curTid = ""
    private var curChannelId = ""

    fun dataCount(): Int {
        return mItemList.size
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_picture, container, false)
        val gridLayoutManager = GridLayoutManager(context, 6)
        val itemListAdapter = MultiListAdapter(mItemList)
        itemListAdapter.setContext(activity?.baseContext)
        itemListAdapter.setSpanCount(gridLayoutManager)
        val recyclerView = view.findViewById(R.id.recycle_view) as RecyclerView
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = itemListAdapter
        itemListAdapter.mOnItemDeleteListener = object : MultiListAdapter.OnItemDeleteListener {
            override fun onItemClick(view: View?) {
                // A delete rescans the whole directory instead of removing one row, so headers and
                // their counts are rebuilt too.
                initData()
                itemAdapter?.notifyDataSetChanged()
                if(dataCount() == 0) requireView().findViewById<ConstraintLayout>(R.id.recycle_empty_layout).visibility = View.VISIBLE
                else requireView().findViewById<ConstraintLayout>(R.id.recycle_empty_layout).visibility = View.INVISIBLE
            }
        }
        itemAdapter = itemListAdapter
        return view
    }

    override fun onStart() {
        super.onStart()
        reloadData()
    }

    fun setData(tid: String, channelId: String) {
        curTid = tid
        curChannelId = channelId
    }

    fun reloadData() {
        initData()
        itemAdapter?.notifyDataSetChanged()
        // requireView throws if the view doesn't exist yet or is already destroyed, so external
        // callers must call this only while the view is alive.
        if(dataCount() == 0) requireView().findViewById<ConstraintLayout>(R.id.recycle_empty_layout).visibility = View.VISIBLE
        else requireView().findViewById<ConstraintLayout>(R.id.recycle_empty_layout).visibility = View.INVISIBLE
    }

    private fun initData() {
        mItemList.clear()
        // When the fragment is detached the list stays empty after the clear above.
        if (context != null) {
            val context: Context = requireContext().applicationContext
            // The !! throws if no picture path is available.
            val picturePath: String = UserBean.getPicturePath(context)!!
            val file = File(picturePath)
            if (file.isDirectory) {
                val files = file.listFiles() ?: arrayOf()
                val dateList: HashMap<String, ArrayList<ItemSmall>> = HashMap()
                for (temp in files) {
                    // At least 8 characters are needed because the first 8 become the group key;
                    // names containing "wechat" are skipped below.
                    if (temp.exists() && temp.name.length >= 8) {
                        if (!temp.name.contains("wechat")) {
                            val name = temp.name
                            // For example, "12345678_T1_2.jpg" splits into ["12345678", "T1",
                            // "2.jpg"], giving tid "T1" and, after the extension is cut, channel
                            // "2"; names with fewer than three parts are ignored.
                            val nameArr = name.split("_")
                            if (nameArr.size > 2) {
                                val tid = nameArr[1]
                                //筛选操作的tid与通道id
                                if (curTid.isNotEmpty() && curChannelId.isNotEmpty()) {
                                    if (curTid != tid) continue
                                    val cid = nameArr[2]
                                    val index = cid.lastIndexOf('.')
                                    // A channel part with no dot, such as "2", or ending in a dot,
                                    // such as "2.", fails this check and the file is skipped while
                                    // filtering.
                                    if (index > -1 && index < cid.length - 1) {
                                        val cidSub = cid.substring(
                                            0,
                                            index
                                        )
                                        if (curChannelId != cidSub) continue
                                    } else {
                                        continue
                                    }
                                }
                                val item =
                                    ItemSmall(temp.path, tid, name, false)
                                // The first 8 characters of the name group files, e.g. "12345678"
                                // for the example above.
                                val time = temp.name.substring(0, 8)
                                val timeList = dateList[time] ?: ArrayList()
                                timeList.add(item)
                                dateList[time] = timeList
                            }
                        }
                    }
                }
                // Keys are ordered by descending string comparison, so each header follows the one
                // with the larger prefix.
                val sortedDateList = dateList.toSortedMap(compareByDescending { it })
                if (sortedDateList.isNotEmpty()) {
                    val keys: Set<String> = sortedDateList.keys
                    for (key in keys) {
                        val date = key.toString();
                        val itemList = sortedDateList[date];
                        val count: String = (itemList?.size ?: 0).toString()
                        // Each header carries its key and the group's file count as a string, and
                        // is added just before its files.
                        val item = ItemTitleBar(date, count);
                        if (itemList != null) {
                            mItemList.add(item);
                            // Within a group, files are ordered by full path, descending.
                            itemList.sortWith { elt1, elt2 -> elt2.mImageUrl.compareTo(elt1.mImageUrl) }
                            mItemList.addAll(itemList);
                        }
                    }
                }
            }
        }
    }
}
