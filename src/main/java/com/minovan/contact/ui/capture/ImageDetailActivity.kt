/*
 * Shows one saved image under a header title, both taken from the launching intent. The "title"
 * extra fills the header and the "url" extra is read as a local file path and decoded with
 * BitmapFactory. The up arrow or any menu item finishes the activity.
 */
package com.minovan.contact.ui.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity

class ImageDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(layoutInflater.inflate(R.layout.image_detail_activity, null))
        supportActionBar!!.title = this.resources.getString(R.string.pic)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_vector_test)
        initViews()
    }

    override fun initViews() {
        super.initViews()
        val title = intent?.getStringExtra("title")
        val textView: TextView = findViewById(R.id.image_detail_header_title_tv)
        textView.text = title
        // When the file can't be read or decoded, decodeFile returns null and setImageBitmap(null)
        // leaves the view empty instead of failing.
        val bitmap: Bitmap? = BitmapFactory.decodeFile(intent?.getStringExtra("url"))
        val imageViewDetail = findViewById<ImageView>(R.id.image_view_detail)
        imageViewDetail.setImageBitmap(bitmap)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
