/*
 * Shows a screen with two agreement entries and opens WebShowActivity for the one tapped. onCreate
 * sets the layout, then replaces the action bar with a custom title view whose back icon finishes
 * the screen, and only then calls initViews to wire the entries. Each entry passes a localized
 * title and a WebType constant's name as the "title" and "type" extras. Selecting any options-menu
 * item also finishes the activity.
 */
package com.minovan.contact.ui.agreement

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.ui.web.WebShowActivity
import com.minovan.contact.ui.web.WebType

class AgreementActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutInflater.inflate(R.layout.agreement_list, null))
        /**
         * 设置自定义actionBar布局
         */
        val mActionBar = supportActionBar!! // 获取actionBar对象
        mActionBar.setCustomView(R.layout.title_common_white) // 添加自定义的actionBar布局
        // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags, so the default title
        // and home icon are hidden and just the custom view shows.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        val customerActionbarView = mActionBar.customView
        val textView: TextView = customerActionbarView.findViewById<View>(R.id.title_common) as TextView
        textView.text = this.resources.getString(R.string.display_agree)
        val goBack: ImageView = mActionBar.customView.findViewById<View>(R.id.go_back) as ImageView
        goBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        // The entries are looked up by id here, so this call must follow setContentView or the
        // lookups would find nothing.
        initViews()

    }

    override fun initViews() {
        super.initViews()
        //用户服务协议
        val agree1: LinearLayout = this.findViewById(R.id.agree1)
        agree1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //用户服务协议
                val intent = Intent(this@AgreementActivity, WebShowActivity::class.java)
                intent.putExtra("title", this@AgreementActivity.resources.getString(R.string.agreement))
                // The constant's name string is sent, not the enum itself, so the receiving screen
                // gets plain text in "type".
                intent.putExtra("type", WebType.AGREEMENT.name)
                startActivity(intent)
            }

        })
        //隐私政策
        val agree2: LinearLayout = this.findViewById(R.id.agree2)
        agree2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@AgreementActivity, WebShowActivity::class.java)
                intent.putExtra("title", this@AgreementActivity.resources.getString(R.string.privacy))
                intent.putExtra("type", WebType.PRIVICY.name)
                startActivity(intent)
            }

        })

    }

    /**
     * Every item, including the home button, just closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

}
