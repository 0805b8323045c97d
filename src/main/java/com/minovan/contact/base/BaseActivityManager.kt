/*
 * Keeps one app-wide stack of Activity instances behind a lazily created singleton, so callers can
 * register, unregister, read the newest, or finish activities. The stack lives in the companion
 * object and is created only on the first addActivity call, so the other methods check it for null
 * and do nothing or return null until then.
 */
package com.minovan.contact.base

import android.app.Activity

import java.util.Stack

class BaseActivityManager private constructor() {

	/**
	 * 单例模式,静态单步骤操作.
	 *
	 */
	companion object {
		/**
		 * Creates the manager on first access and returns that same instance on later calls.
		 */
		val activityManager: BaseActivityManager
			get() {
				if (instance == null) {
					instance = BaseActivityManager()
				}
				return instance!!
			}

		// 总堆栈
		private var activityStack: Stack<Activity>? = null
		private var instance: BaseActivityManager? = null
	}

	/**
	 * 添加Activity到队列中.
	 *
	 * @param activity
	 * Activity
	 */
	fun addActivity(activity: Activity) {
		if (activityStack == null) {
			activityStack = Stack()
		}
		activityStack!!.add(activity)
	}

	/**
	 *  移除Activity .
	 *  @param activity  Activity
	 * */
	fun removeActivity(activity: Activity?) {
		if (null != activity) {
			if (activityStack != null && activityStack!!.size > 0) {
				activityStack!!.remove(activity)
			}
		}
	}

	/**
	 * 获取置顶的activity
	 *
	 * @return
	 */
	fun topActivity(): Activity? {
		return if (activityStack != null && !activityStack!!.isEmpty()) {
			// addActivity appends to the end, so lastElement is the most recently added activity.
			activityStack!!.lastElement()
		} else null
	}

	/**
	 * 弹出activity并关闭.
	 *
	 * @param activity
	 * Activity
	 */
	fun finishActivity(activity: Activity?) {
		if (null != activity) {
			if (activityStack != null && activityStack!!.size > 0) {
				activityStack!!.remove(activity)
				// finish runs only when the stack exists and is non-empty, and it runs even if
				// this activity was never added.
				activity.finish()
			}
		}
	}

	fun backToTopActivity() {
		var i: Int
		var size: Int
		if (activityStack != null && activityStack!!.size > 0) {
			size = activityStack!!.size
			i = 0
			// Walks from the oldest entry upward, finishing every registered activity, then clears
			// the stack so finished activities are no longer referenced.
			while (i < size) {
				if (activityStack!![i] !=  null)
					activityStack!![i]!!.finish()
				i++
			}
			activityStack!!.clear()
		}
	}
}
