/*
 * Checks the site screens' rules without a backend. These cover the cells SiteDetailCellBean
 * builds from a Gson-parsed SiteBean, the footer click reaching the adapter's listener, and the
 * output dialog's time check. They also cover a history holder reused across rows, and the contact
 * form's checks and result. Views are created against one bare activity, built on first use.
 * Adapters are driven by calling onCreateViewHolder and onBindViewHolder directly with a
 * FrameLayout parent, so no RecyclerView layout takes part.
 */
package com.minovan.contact.ui.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import com.minovan.contact.R
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteContactBean
import com.minovan.contact.bean.SiteDataType
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailCellType.CellPart
import com.minovan.contact.bean.SiteDetailCellType.FooterEmpty
import com.minovan.contact.bean.SiteDetailCellType.FooterPart
import com.minovan.contact.bean.SiteDetailCellType.HeaderPart
import com.minovan.contact.bean.SiteDetailInterface
import com.minovan.contact.bean.SitePartHistoryBean
import com.minovan.contact.bean.SitePartitionBean
import com.minovan.contact.widget.DialogSiteOutput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The rules the site screens rest on: the detail list's groups, the output time, the history badge, the contact form. */
@RunWith(RobolectricTestRunner::class)
class SiteRulesTest {
    /**
     * Built lazily on first use; JUnit makes a new instance of the class for each test, so each
     * test gets its own activity.
     */
    private val screen by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Partition n is named Pn; armed gives status "0" and disarmed "1", the encoding the
     * server-backed tests check. grade is the letter the enable rule reads.
     */
    private fun part(n: Int, armed: Boolean, grade: String) = SitePartitionBean("$n", "P$n", if (armed) "0" else "1", grade, false, "101", false)

    @Test fun theDetailListPreviewsFourPerGroupEnablesPartitionsByGradeAndItsFooterAsksForTheFullList() {
        val site = Gson().fromJson("""{"siteNo":"1","permission":"A","remoteControlEnabled":"0"}""", SiteBean::class.java)
        site.partList = arrayListOf(part(1, true, "A"), part(2, true, "B"), part(3, false, "B"), part(4, false, "C"), part(5, false, "A"))
        // With type All and five partitions, only four are previewed, in two cells of two,
        // followed by a footer that asks for the full list.
        val all = SiteDetailCellBean.getSiteDetailCellList(0, site, SiteDataType.All)
        assertEquals(listOf(HeaderPart, CellPart, CellPart, FooterPart), all.map { it.type })
        // A: always; B: arm only, so not while armed; C: never
        assertEquals(listOf(true, false, true, false), all.subList(1, 3).flatMap { it.items!! }.map { it.isEnable() })
        // With type Part all five appear, in three cells of at most two, ending in an empty footer
        // instead of the link to the full list.
        assertEquals(listOf(HeaderPart, CellPart, CellPart, CellPart, FooterEmpty), SiteDetailCellBean.getSiteDetailCellList(-1, site, SiteDataType.Part).map { it.type })

        var asked: SiteDataType? = null
        val adapter = SiteDetailAdapter().apply { items = ArrayList(all) }
        adapter.onItemClickListener = object : BaseAdapter.OnRecyclerViewClickListener {
            override fun onRecyclerViewHeaderClick(position: Int) {}
            override fun onRecyclerViewFooterClick(type: SiteDataType) { asked = type }
            override fun onRecyclerViewPartHistoryClick(position: Int) {}
            override fun onRecyclerViewItemClick(data: SiteDetailInterface) {}
        }
        // Position 3 is the FooterPart of the All list. The holder is created and bound by hand
        // with a plain FrameLayout as parent.
        val footer = adapter.onCreateViewHolder(FrameLayout(screen), adapter.getItemViewType(3))
        adapter.onBindViewHolder(footer, 3)
        footer.itemView.performClick()
        // Only the footer callback records anything, so this proves the click reached
        // onRecyclerViewFooterClick with the Part type.
        assertEquals(SiteDataType.Part, asked)
    }

    @Test fun theOutputTimeIsEmptyOrFrom0To255() {
        val confirmed = mutableListOf<Int>()
        val output = DialogSiteOutput(screen)
        output.setOnDialogListener(object : DialogSiteOutput.OnDialogListener {
            override fun onDialog(v: DialogInterface?, position: Int, dialogView: Int) { confirmed += dialogView }
        })
        // The 2 passed here comes back to the listener as dialogView, so each accepted confirm
        // adds one 2 to the list.
        output.showDialog(screen, 2, "输出1", false)
        val dialog = ShadowDialog.getLatestDialog()
        fun send(time: String) {
            dialog.findViewById<EditText>(R.id.dialog_site_output_time_tv).setText(time)
            dialog.findViewById<View>(R.id.dialog_site_output_button_done).performClick()
        }
        // 256 is one over the range: the tip shows the error text, the dialog stays open and the
        // listener is not called.
        send("256")
        assertEquals(screen.getString(R.string.site_detail_dialog_tip_output_err), dialog.findViewById<TextView>(R.id.dialog_site_output_tip_tv).text.toString())
        assertTrue(dialog.isShowing && confirmed.isEmpty())
        // 255, the top of the range, is accepted and gives the first 2.
        send("255")
        output.showDialog(screen, 2, "输出1", false)
        // A fresh dialog confirmed with its time left empty is also accepted, giving the second 2.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_site_output_button_done).performClick()
        assertEquals(listOf(2, 2), confirmed)
    }

    @Test fun aHistoryRowShowsItsBadgeAfterItsHolderShowedAnUnknownStatus() {
        // Only the status differs between the two events; every other field is fixed.
        fun event(status: String) = SitePartHistoryBean("1", "100001", "", "", status, "", "", "", "", "", "", "#000000", 0)
        val adapter = SitePartHistoryAdapter(arrayListOf(event("9"), event("0")))
        val holder = adapter.onCreateViewHolder(FrameLayout(screen), 0)
        // Status "9" is unknown, so the badge is hidden.
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.INVISIBLE, holder.statusTV.visibility)
        // Binding status "0" into the same holder must show the badge again, so a reused holder
        // does not keep the hidden state from its earlier row.
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE to "布防成功", holder.statusTV.visibility to holder.statusTV.text.toString())
    }

    @Test fun aNewContactNeedsAFreeNumberFrom1To99AShortNameAndAPhone() {
        // Contact numbers 1 and 5 are taken.
        val taken = listOf(SiteContactBean("1", "100001", "1", "张伟", "13800000001", ""), SiteContactBean("3", "100001", "5", "保安室", "021-50000005", ""))
        val form = Robolectric.buildActivity(SiteContactDetailActivity::class.java,
            Intent().putExtra("site", """{"siteNo":"100001","siteName":"总部大楼"}""").putExtra("contactList", Gson().toJson(taken))).setup().get()
        fun field(id: Int) = form.findViewById<EditText>(id)
        // The form proposes 6, one past the highest taken number 5, not the lowest free number 2.
        assertEquals("6", field(R.id.site_contact_index_tv).text.toString())
        fun add(index: String, name: String, tel: String): String? {
            field(R.id.site_contact_index_tv).setText(index); field(R.id.site_contact_name_tv).setText(name); field(R.id.site_contact_tel1_tv).setText(tel)
            form.findViewById<View>(R.id.site_contact_add_btn).performClick()
            // Returns the latest toast, which is an earlier one if this add shows none.
            return ShadowToast.getTextOfLatestToast()?.toString()
        }
        // The checks run in this order: range, duplicate, name length, empty phone, phone format.
        // Each later call fixes the earlier fields, so only one rule fails at a time.
        assertEquals("联系人序号范围1~99", add("0", "赵磊", "13800000004"))
        assertEquals("联系人序号范围1~99", add("100", "赵磊", "13800000004"))
        // "05" counts as 5, so duplicates are found by numeric value, not by text.
        assertEquals("联系人序号不能重复", add("05", "赵磊", "13800000004"))
        // Six characters is one over the five allowed.
        assertEquals("联系人姓名最多5个字", add("7", "东城物业值班", "13800000004"))
        assertEquals(form.getString(R.string.site_contact_tel_input), add("7", "赵磊", ""))
        assertEquals("请输入正确的联系方式", add("7", "赵磊", "电话"))
        add("7", "赵磊", "13800000004")
        // A successful add sets result code 1 and returns the new contact as JSON under "contact".
        assertEquals(1, shadowOf(form).resultCode)
        assertEquals("7", Gson().fromJson(shadowOf(form).resultIntent.getStringExtra("contact"), SiteContactBean::class.java).contactId)
    }
}
