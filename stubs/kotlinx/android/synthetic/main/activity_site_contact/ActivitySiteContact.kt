// Stand-in for the Kotlin Android Extensions' synthetic views of layout activity_site_contact
// (compiler-generated; the plugin can't be used, see BUILD.md): each id looked up in the activity.
package kotlinx.android.synthetic.main.activity_site_contact

import android.app.Activity
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.minovan.contact.R

/**
 * Looked up on every read; the plugin caches views.
 */
val Activity.site_contact_list_view: RecyclerView get() = findViewById(R.id.site_contact_list_view)
val Activity.site_contact_loading_progress: ProgressBar get() = findViewById(R.id.site_contact_loading_progress)
val Activity.site_contact_list_empty_layout: ConstraintLayout get() = findViewById(R.id.site_contact_list_empty_layout)
