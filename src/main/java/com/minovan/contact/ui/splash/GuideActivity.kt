/*
 * Shows a three-page swipeable guide built from three inflated layouts, then sends the user to
 * login or to the main screen. onCreate must call initView before initAdapter and initStart,
 * because both of those read the pager and the page list that initView fills. The underlined text
 * on each page moves the pager to the next page. On the last page it checks the stored user id to
 * choose LoginTop or MainActivity, then finishes the guide.
 */
package com.minovan.contact.ui.splash

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.util.SharedPrefs

class GuideActivity : BaseActivity() {

    private var mViewPage: ViewPager? = null
    /**
     * Holds the inflated pages in display order. initStart indexes entries 0 to 2, so all three
     * views must be added before that call.
     */
    private val viewList = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_guide)
        initView()
        initAdapter()
        initStart()
    }

    override fun onStart() {
        super.onStart()
        tryShowPrivacyDialog()
    }

    private fun initStart() {
        val btn1 = viewList[0].findViewById<TextView>(R.id.guide_btn_1)
        val btn2 = viewList[1].findViewById<TextView>(R.id.guide_btn_2)
        val btn3 = viewList[2].findViewById<TextView>(R.id.guide_btn_3)
        // Assigning the flags replaces every paint flag with underline alone, rather than adding
        // underline to the existing flags.
        btn1.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        btn2.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        btn3.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        btn1.setOnClickListener { showNextPage(1) }
        btn2.setOnClickListener { showNextPage(2) }
        btn3.setOnClickListener { showNextPage(3) }
    }

    /**
     * A toIndex of 1 or 2 animates the pager to that page. For example, btn2 passes 2, which shows
     * the third page. Any other value, which here is only 3 from the last page, leaves the guide.
     */
    private fun showNextPage(toIndex: Int) {
        when (toIndex) {
            1, 2 -> {
                mViewPage?.setCurrentItem(toIndex, true)
            }
            else -> {
                val ctx = this@GuideActivity
                val userId = SharedPrefs.getUserId(ctx)
                // A null or empty id leads to LoginTop, and any other id leads to MainActivity. In
                // both branches finish removes the guide from the back stack.
                if (userId.isNullOrEmpty()) {
                    startActivity(
                        Intent(ctx, LoginTop::class.java)
                    )
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    finish()
                } else {
                    startActivity(
                        Intent(ctx, MainActivity::class.java)
                    )
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    finish()
                }
            }
        }
    }

    // The back key is swallowed so the guide cannot be left that way
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    private fun initAdapter() {
        val adapter = GuideAdapter(viewList)
        mViewPage?.adapter = adapter
    }

    private fun initView() {
        mViewPage = findViewById(R.id.guide_viewPager)
        viewList.add(getView(R.layout.activity_guide_1))
        viewList.add(getView(R.layout.activity_guide_2))
        viewList.add(getView(R.layout.activity_guide_3))
    }

    private fun getView(resId: Int): View {
        // Inflates with no parent, so the root view is not attached here. The pager adapter
        // receives it later through viewList.
        return LayoutInflater.from(this@GuideActivity).inflate(resId, null)
    }
}
