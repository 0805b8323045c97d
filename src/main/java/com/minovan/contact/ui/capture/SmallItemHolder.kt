/*
 * Binds one small picture entry in a list: it decodes a downsampled thumbnail from the stored file
 * path, opens ImageDetailActivity on tap, and offers to delete the file on long press. After a
 * successful delete, control passes to mOnImageItemDeleteListener when one is set. Otherwise every
 * activity in GodFinger.activity is finished and PictureActivity is started again. The listener
 * must be assigned before the user long-presses an item for the listener path to be used.
 */
package com.minovan.contact.ui.capture

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.minovan.contact.R
import com.minovan.contact.util.DataCleanManager
import com.minovan.contact.widget.GodFinger
import java.io.File

class SmallItemHolder(private var mItem: View) : ItemHolder(mItem) {
    /**
     * Null by default; when set, it receives the item view after a successful delete instead of
     * the activities being restarted.
     */
    var mOnImageItemDeleteListener: OnImageItemDeleteListener?=null
    interface OnImageItemDeleteListener {
        fun onItemDeleteClick(view: View)
    }
    override fun setBinding(itemData: Item) {
        val item = itemData as ItemSmall
        // Read the bounds first to pick a sample size for a thumbnail of about 200px
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds =true
        BitmapFactory.decodeFile(item.imageUrl,options)
        val actualWidth = options.outWidth
        val actualHeight = options.outHeight
        // Uses the smaller dimension divided by 200, never below 1. For example, a 1000x600 image
        // gives min(5,3)=3. A 150px image, or a file whose bounds could not be read (outWidth -1),
        // gives 0, which becomes 1.
        options.inSampleSize = Math.max(1,Math.min(actualWidth/200,actualHeight/200))
        options.inJustDecodeBounds = false
        // The second decode applies the sample size. It returns null when the file can't be
        // decoded, which leaves the ImageView without a bitmap.
        val bitmap = BitmapFactory.decodeFile(item.imageUrl,options)
        val imageView = mItem.findViewById<ImageView>(R.id.local_image_item_image)
        imageView.setImageBitmap(bitmap)

        val textView = mItem.findViewById<TextView>(R.id.local_image_item_title_tv)
        if (item.title == null || item.title!!.length == 0) {
            textView.visibility = View.INVISIBLE
        } else {
            textView.visibility = View.INVISIBLE
        }
        mItem.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The detail screen gets the item's name under "title" and its file path under
                // "url".
                val intent = Intent(mItem.context, ImageDetailActivity::class.java)
                intent.putExtra("title", item.name)
                intent.putExtra("url", item.imageUrl)
                mItem.context.startActivity(intent)
            }
        })
        mItem.isLongClickable =true
        mItem.setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                val msg = v!!.context.resources.getString(R.string.site_acdevice_tab_picture_del_msg)
                val alertDialog = AlertDialog.Builder(mItem.context)
                    .setMessage(msg)
                    .setTitle(v.context.resources.getString(R.string.site_acdevice_tab_picture_del_title))
                    .setPositiveButton(mItem.context.resources.getString(R.string.delete), object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            val initFile = File(item.imageUrl)
                            // The result of deleteDir alone chooses between the success path and
                            // the failure toast.
                            val deleteStatus = DataCleanManager.deleteDir(initFile)
                            if (deleteStatus){
                                if (mOnImageItemDeleteListener==null){
                                    // Without a listener, close all open activities and reopen the picture list
                                    for (activity in GodFinger.activity) {
                                        activity.finish()
                                    }
                                    val intent = Intent(mItem.context, PictureActivity::class.java)
                                    mItem.context.startActivity(intent)
                                }else{
                                    if (mOnImageItemDeleteListener!=null){
                                        // The listener is handed the item view, and it is up to
                                        // the listener to remove the entry from the list.
                                        mOnImageItemDeleteListener!!.onItemDeleteClick(mItem)
                                        Toast.makeText(mItem.context,
                                            mItem.context.resources.getString(R.string.delete_success),
                                            Toast.LENGTH_LONG).show()
                                    }else{
                                        throw NullPointerException()
                                    }
                                }


                            }else{
                                // On failure the file may still exist, and the list is left
                                // unchanged.
                                Toast.makeText(mItem.context,
                                    mItem.context.resources.getString(R.string.delete_fail),
                                    Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                    .setNeutralButton("取消", null)
                    .create()
                alertDialog.show()

                // Returning true consumes the long press, so the tap listener does not also open
                // the detail screen.
                return true
            }
        })
    }
}
