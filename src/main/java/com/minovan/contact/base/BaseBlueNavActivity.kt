/*
 * Builds a custom blue action bar with a title, a back button and an optional right-side icon
 * button. Clicks on these go to the overridable hooks activityFinish and activityRightBtnClick, so
 * subclasses add behaviour without touching the bar. The back button runs its hook before
 * finishing. A delayed close returns result code 7 to the caller.
 */
package com.minovan.contact.base

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.minovan.contact.R

import java.util.Timer
import java.util.TimerTask

open class BaseBlueNavActivity : BaseActivity() {

	/**显示蓝色标题栏(一侧有UP返回按钮)*/
	fun showBlueNav(title: String) {
		supportActionBar!!.apply {
			// Both showBlueNav overloads need a support action bar; supportActionBar!! throws if
			// the theme provides none.
			setCustomView(R.layout.title_common_blue)
			setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

			customView.findViewById<TextView>(R.id.title_common).text = title

			//返回按钮
			customView.findViewById<ImageView>(R.id.go_back).setOnClickListener {
				activityFinish()
				finish()
			}
			elevation = 0f //去除阴影
			//隐藏右边按钮
			customView.findViewById<ConstraintLayout>(R.id.nav_right_layout).run {
				// INVISIBLE hides the right button but it still takes its space in the bar.
				visibility = View.INVISIBLE
			}
		}
	}

	/**显示蓝色标题栏(一侧有UP返回按钮)
	 * @param  rightBtnResId 右上角点击按钮图标 */
	fun showBlueNav(title: String, rightBtnResId: Int) {
		supportActionBar!!.apply {
			setCustomView(R.layout.title_common_blue)
			setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

			customView.findViewById<TextView>(R.id.title_common).text = title

			//返回按钮
			customView.findViewById<ImageView>(R.id.go_back).setOnClickListener {
				activityFinish()
				finish()
			}
			elevation = 0f //去除阴影
			//显示右边按钮
			customView.findViewById<ConstraintLayout>(R.id.nav_right_layout).run {
				visibility = View.VISIBLE
				// The icon is set as the ImageView background, not its src, so it is drawn
				// stretched to the view's bounds.
				customView.findViewById<ImageView>(R.id.im_right).background = ContextCompat.getDrawable(this@BaseBlueNavActivity, rightBtnResId)
				customView.findViewById<ConstraintLayout>(R.id.nav_right_layout).setOnClickListener { activityRightBtnClick() }
			}
		}
	}

	fun hideBlueNav() {
		supportActionBar!!.hide()
	}

	/**重置状态，显示蓝色标题栏*/
	fun showBlueNav() {
		supportActionBar!!.show()
	}

	/**
	 * Any options item, including home/up, just finishes the activity; activityFinish is not
	 * called on this path.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		finish()
		return true
	}

	open fun activityFinish() {

	}
     open fun activityRightBtnClick(){

	}

	/** 1s之后设置结果并关闭
	 * 弹出启动当前页面的activity*/
	fun autoPopView() {
		// TimerTask runs on the Timer's background thread, so setResult and finish are called from
		// that thread 1000 ms after scheduling.
		var task = object : TimerTask() {
			override fun run() {
				setResult(7, null)
				finish()
			}
		}
		Timer().schedule(task, 1000)
	}
}
