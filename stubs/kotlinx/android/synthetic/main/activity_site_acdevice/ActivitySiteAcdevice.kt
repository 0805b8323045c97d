// Stand-in for the Kotlin Android Extensions' synthetic views of layout activity_site_acdevice
// (compiler-generated; the plugin can't be used, see BUILD.md): each id looked up in the activity.
package kotlinx.android.synthetic.main.activity_site_acdevice

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.minovan.contact.R

/**
 * Each access runs findViewById again, unlike the Kotlin Android Extensions plugin, which caches
 * each looked-up view per activity.
 */
val Activity.site_acdevice_fragment_layout: View get() = findViewById(R.id.site_acdevice_fragment_layout)
val Activity.site_acdevice_tab_output_layout: View get() = findViewById(R.id.site_acdevice_tab_output_layout)
val Activity.site_acdevice_tab_output_tv: TextView get() = findViewById(R.id.site_acdevice_tab_output_tv)
val Activity.site_acdevice_tab_output_line: View get() = findViewById(R.id.site_acdevice_tab_output_line)
val Activity.site_acdevice_tab_cloud_layout: View get() = findViewById(R.id.site_acdevice_tab_cloud_layout)
val Activity.site_acdevice_tab_cloud_tv: TextView get() = findViewById(R.id.site_acdevice_tab_cloud_tv)
val Activity.site_acdevice_tab_cloud_line: View get() = findViewById(R.id.site_acdevice_tab_cloud_line)
val Activity.site_acdevice_tab_local_layout: View get() = findViewById(R.id.site_acdevice_tab_local_layout)
val Activity.site_acdevice_tab_local_tv: TextView get() = findViewById(R.id.site_acdevice_tab_local_tv)
val Activity.site_acdevice_tab_local_line: View get() = findViewById(R.id.site_acdevice_tab_local_line)
val Activity.site_acdevice_tab_picture_layout: View get() = findViewById(R.id.site_acdevice_tab_picture_layout)
val Activity.site_acdevice_tab_picture_tv: TextView get() = findViewById(R.id.site_acdevice_tab_picture_tv)
val Activity.site_acdevice_tab_picture_line: View get() = findViewById(R.id.site_acdevice_tab_picture_line)
