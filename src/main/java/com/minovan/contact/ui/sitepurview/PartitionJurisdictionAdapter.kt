/*
 * A RecyclerView adapter that shows one row per partition with three buttons: view, arm and
 * disarm, which set the levels "C", "B" and "A". At construction the operator's own partitions are
 * folded into a map from partition key to the highest level weight held. Each bind looks up that
 * weight, enables arm or disarm from it, and then restyles the buttons. A click writes the level
 * onto the bean, fires the callback and rebinds the row. The adapter shares the caller's mutable
 * list and edits it in place.
 */
package com.minovan.contact.ui.sitepurview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.minovan.contact.R
import com.minovan.contact.bean.PartitionJurisdictionBean

class PartitionJurisdictionAdapter(
    val partitionList: MutableList<PartitionJurisdictionBean>,
    private val editMode: Boolean = false,
    /**
     * 人员列表场景：操作者分区权限（用于对按钮 enable/disable + 颜色）
     * - null 或空：只允许查看
     */
    private val operatorPartitionList: List<PartitionJurisdictionBean>? = null,
    /**
     * 权限变化回调
     */
    private val onJurisdictionChanged: ((PartitionJurisdictionBean) -> Unit)? = null,
) : RecyclerView.Adapter<PartitionJurisdictionAdapter.ViewHolder>() {

    /**
     * Built once from operatorPartitionList, so later changes to that list are not seen.
     */
    private val operatorMaxWeightByKey: Map<String, Int> = buildOperatorMaxWeightMap()

    init {
        // 非编辑模式下，默认权限为查看
        if (!editMode) {
            // This resets the caller's beans, since the list is held by reference; updateData does
            // not repeat this reset.
            partitionList.forEach { it.jurisdiction = "C" }
        }
    }

    /**
     * Higher weight means more rights; null or any unknown code gives 0.
     */
    private fun jurisdictionWeight(jurisdiction: String?): Int {
        return when (jurisdiction) {
            "C" -> 1
            "B" -> 2
            "A" -> 3
            else -> 0
        }
    }

    private fun operatorMaxWeightFor(targetPartition: PartitionJurisdictionBean): Int {
        // Falls back to 1 (view only) when there is no operator list, the target has no key, or
        // the key is absent. For example, an operator with "B" on pid:5 gives weight 2, so arm is
        // enabled and disarm is not.
        if (operatorMaxWeightByKey.isEmpty()) return 1
        val key = partitionKey(targetPartition) ?: return 1
        return operatorMaxWeightByKey[key] ?: 1
    }

    private fun buildOperatorMaxWeightMap(): Map<String, Int> {
        val list = operatorPartitionList ?: return emptyMap()
        if (list.isEmpty()) return emptyMap()
        val out = HashMap<String, Int>(list.size)
        list.forEach { p ->
            val key = partitionKey(p) ?: return@forEach
            val w = jurisdictionWeight(p.jurisdiction)
            val existing = out[key]
            // Duplicate keys keep the largest weight, so entries "C" and "A" for one key give 3.
            // Entries without a key are skipped.
            if (existing == null || w > existing) out[key] = w
        }
        return out
    }

    /**
     * Builds a key from partitionId first, then siteNo plus partitionNumber, then partitionNumber
     * alone, then id. Blank values count as missing after trimming. The prefixes keep keys from
     * different fields apart. An operator bean and a target bean match only if both resolve to the
     * same kind of key.
     */
    private fun partitionKey(p: PartitionJurisdictionBean): String? {
        val pid = p.partitionId?.trim().orEmpty().ifEmpty { null }
        if (pid != null) return "pid:$pid"
        val siteNo = p.siteNo?.trim().orEmpty().ifEmpty { null }
        val pno = p.partitionNumber?.trim().orEmpty().ifEmpty { null }
        if (siteNo != null && pno != null) return "no:$siteNo:$pno"
        if (pno != null) return "no::$pno" // siteNo 可能缺失时降级
        val id = p.id?.trim().orEmpty().ifEmpty { null }
        if (id != null) return "id:$id"
        return null
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val partitionInfoTv: TextView = view.findViewById(R.id.partition_name_tv)
        val btnView: Button = view.findViewById(R.id.partition_jurisdiction_view_btn)
        val btnArm: Button = view.findViewById(R.id.partition_jurisdiction_arm_btn)
        val btnDisarm: Button = view.findViewById(R.id.partition_jurisdiction_disarm_btn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_partition_jurisdiction, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val partition = partitionList[position]
        val context = holder.itemView.context

        holder.partitionInfoTv.text = "分区${partition.partitionNumber}"
        // 按操作者权限启用布置/撤布置按钮，disabled 时变灰
        val opMax = operatorMaxWeightFor(partition)
        // Disarm needs weight 3 ("A"); arm needs 2 or more ("B" or "A").
        holder.btnDisarm.isEnabled = opMax >= 3
        holder.btnArm.isEnabled = opMax >= 2
        // view 始终可点
        holder.btnView.isEnabled = true

        // This must run after isEnabled is set, because the styling branches on the enabled state.
        refreshButtonUI(holder, partition)

        holder.btnView.setOnClickListener {
            // This sets "C" and fires the callback even when the row is already "C".
            togglePartitionJurisdiction(partition, "C")
            // Rebinding the row repaints the selection from the updated bean.
            notifyItemChanged(position)
        }
        holder.btnArm.setOnClickListener {
            if (!holder.btnArm.isEnabled) return@setOnClickListener
            togglePartitionJurisdiction(partition, "B")
            notifyItemChanged(position)
        }
        holder.btnDisarm.setOnClickListener {
            if (!holder.btnDisarm.isEnabled) return@setOnClickListener
            togglePartitionJurisdiction(partition, "A")
            notifyItemChanged(position)
        }

    }

    override fun getItemCount() = partitionList.size

    private fun updateJurisdiction(partition: PartitionJurisdictionBean, jurisdiction: String) {
        partition.jurisdiction = jurisdiction
        onJurisdictionChanged?.invoke(partition)
    }

    /**
     * No weight check happens here; the limit comes only from the buttons' enabled state set
     * during bind.
     */
    private fun togglePartitionJurisdiction(partition: PartitionJurisdictionBean, jurisdiction: String) {
        partition.jurisdiction = jurisdiction
        onJurisdictionChanged?.invoke(partition)
    }

    private fun refreshButtonUI(holder: ViewHolder, partition: PartitionJurisdictionBean) {
        val jurisdiction = partition.jurisdiction.orEmpty()
        val context = holder.itemView.context

        setJurisdictionBtnUI(
            holder.btnView,
            isSelected = jurisdiction == "C",
            context
        )
        setJurisdictionBtnUI(
            holder.btnArm,
            isSelected = jurisdiction == "B",
            context
        )
        setJurisdictionBtnUI(
            holder.btnDisarm,
            isSelected = jurisdiction == "A",
            context
        )
    }

    /**
     * Enabled buttons get the selected or normal background with white or dark text. Disabled
     * buttons keep the selected background if chosen, otherwise the disabled one, and always get
     * grey text.
     */
    private fun setJurisdictionBtnUI(btn: Button, isSelected: Boolean, context: Context) {
        if (btn.isEnabled) {
            if (isSelected) {
                btn.background = ContextCompat.getDrawable(context, R.drawable.bg_site_jurisdiction_btn_sel)
                btn.setTextColor(Color.parseColor("#FFFFFFFF"))
            } else {
                btn.background = ContextCompat.getDrawable(context, R.drawable.bg_site_jurisdiction_btn_normal)
                btn.setTextColor(Color.parseColor("#E0000000"))
            }
        } else {
            // disabled：选中态保留背景，非选中态统一灰色
            if (isSelected) {
                btn.background = ContextCompat.getDrawable(context, R.drawable.bg_site_jurisdiction_btn_sel)
            } else {
                btn.background = ContextCompat.getDrawable(context, R.drawable.bg_site_jurisdiction_btn_disable)
            }
            btn.setTextColor(Color.parseColor("#FF6F6F6F"))
        }
    }

    /**
     * The list object passed to the constructor is refilled, so the caller's list changes too. The
     * operator map is not rebuilt.
     */
    fun updateData(newList: List<PartitionJurisdictionBean>) {
        partitionList.clear()
        partitionList.addAll(newList)
        notifyDataSetChanged()
    }
}
