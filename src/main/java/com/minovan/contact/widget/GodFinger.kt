/*
 * Keeps static holders for a list of activities and one ActionBar, shared through the companion
 * object for the whole process.
 */
package com.minovan.contact.widget

import android.app.Activity

import androidx.appcompat.app.ActionBar

class GodFinger {
    companion object {
        private var GodMemory = ArrayList<Activity>()
        /**
         * lateinit: reading bar before it is assigned throws UninitializedPropertyAccessException.
         */
        private lateinit var actionBar : ActionBar

        var activity: ArrayList<Activity>
            get() = GodMemory
            set(newActivity) {
                GodMemory = newActivity
            }
        fun addActivity(activity: Activity) {
            GodMemory.add(activity)
        }

        var bar: ActionBar
            get() = actionBar
            set(newBar) {
                actionBar = newBar
            }
    }
}
