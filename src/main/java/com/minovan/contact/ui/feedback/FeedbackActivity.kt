/*
 * Lets the user type feedback and send it, together with the stored user id, through
 * OkHttpClientUtil.feedback, while a progress bar is shown. The network callback goes to refreshUI
 * with an empty message for success or the failure text, and refreshUI makes its view changes
 * through runOnUiThread. Success opens a dialog whose button closes the screen; failure writes the
 * message in red into the title_feed view. A second button opens WebShowActivity with the CONTACT
 * web type, and a touch listener lets the multi-line input scroll inside its parent.
 */
package com.minovan.contact.ui.feedback

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.ui.web.WebShowActivity
import com.minovan.contact.ui.web.WebType
import com.minovan.contact.util.CommonDialog
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils

import org.json.JSONObject

class FeedbackActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val oncreateView = layoutInflater.inflate(R.layout.feedback, null)
        setContentView(oncreateView)
        supportActionBar!!.title = resources.getString(R.string.feedback)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        // supportActionBar!! throws if the activity's theme provides no action bar.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_vector_test)
        supportActionBar!!.elevation = 0f

        initViews()
    }

    /**
     * 初始化UI
     */
    override fun initViews() {
        super.initViews()

        val button1 = findViewById<View>(R.id.webAddress) as Button
        button1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(
                    this@FeedbackActivity,
                    WebShowActivity::class.java
                )
                // WebShowActivity gets the title and the enum name of WebType.CONTACT as strings
                // under the keys "title" and "type".
                intent.putExtra("title", resources.getString(R.string.feedback))
                intent.putExtra("type", WebType.CONTACT.name)
                startActivity(intent)
            }
        })

        val button = findViewById<View>(R.id.send_feedback) as Button
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val editText = findViewById<View>(R.id.editTextTextMultiLine) as EditText
                val contentFeeed1 = editText.getText().toString()
                // Line breaks are removed before both checks and before sending, so input made
                // only of newlines counts as empty and "a\nb" is sent as "ab"; spaces are kept.
                val contentFeeed = contentFeeed1.replace("\n", "")

                if (contentFeeed.length == 0) {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.please_input),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (StringUtils.hasEmoji(contentFeeed)) {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.please_input_noemoji),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else {
                    // Without a stored user id no request is made; the user only sees the send_ng
                    // toast.
                    val userID = SharedPrefs.getUserId(applicationContext)
                    if (userID != null) {
                        val progress = findViewById<View>(R.id.feedback_loading_progress) as ProgressBar
                        // Made visible here and hidden again only inside refreshUI, whichever way
                        // the request ends.
                        progress.visibility = View.VISIBLE

                        OkHttpClientUtil.feedback(
                            applicationContext, userID, contentFeeed,
                            object : NetworkCallback{
                                override fun onNetworkSuccess(url: String, data: JSONObject) {
                                    // An empty string is what refreshUI treats as success.
                                    refreshUI("")
                                }

                                override fun onNetworkFail(url: String, msg: String, code: Int) {
                                    refreshUI(msg)
                                }
                            }
                        )
                    } else {
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.send_ng),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })

        val editText = findViewById<View>(R.id.editTextTextMultiLine) as EditText
        editText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Stops the parent from taking over the gesture so the touch stays with the input
                // while the finger is down.
                view.parent.requestDisallowInterceptTouchEvent(true)

                // Masking with 0xff keeps only the action code and drops the pointer-index bits of
                // multi-touch events.
                when (event.action and 0xff) {
                    MotionEvent.ACTION_MOVE -> {
                        val editText = findViewById<View>(R.id.editTextTextMultiLine) as EditText
                        // Focus is turned off while dragging and turned back on at ACTION_UP,
                        // together with letting the parent intercept touches again.
                        editText.isFocusable = false
                    }
                    MotionEvent.ACTION_UP -> {
                        val editText = findViewById<View>(R.id.editTextTextMultiLine) as EditText
                        editText.isFocusable = true
                        editText.isFocusableInTouchMode = true
                        view.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                view.performClick()
                // Returning false leaves the event to the EditText's own handling, such as cursor
                // placement and text scrolling.
                return false
            }
        })
    }

    /**
     * 点击事件
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the home-as-up arrow, simply closes the screen.
        finish()
        return true
    }

    /**
     * An empty msg means success and opens the finish dialog; any other text is shown as an error.
     */
    fun refreshUI(msg: String){
        if(msg.length == 0){
            runOnUiThread(object : Runnable {
                override fun run() {
                    val progress =
                        findViewById<View>(R.id.feedback_loading_progress) as ProgressBar
                    progress.visibility = View.INVISIBLE

                    showFinish()
                }
            })
        }else{
            runOnUiThread(object : Runnable {
                override fun run() {
                    val progress =
                        findViewById<View>(R.id.feedback_loading_progress) as ProgressBar
                    progress.visibility = View.INVISIBLE

                    val title = findViewById<View>(R.id.title_feed) as TextView
                    // The title text is replaced by the failure message and turned red, and it
                    // stays that way for the rest of the screen's life.
                    title.text = msg
                    (findViewById<View>(R.id.title_feed) as TextView).setTextColor(Color.RED)
                }
            })
        }
    }

    private fun showFinish(){
        // Confirming the dialog dismisses it and then finishes the activity, so the user returns
        // to the previous screen.
        var dialog = CommonDialog.Builder(this)
            .setMessage(getString(R.string.feedback_commit_success))
            .setNegativeButton(getString(R.string.confirm),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog!!.dismiss()
                        finish()
                    }
                })
                .setMessageColor(Color.BLACK)
                .setWith(0.8f)
                .create()
        dialog.show()
    }
}
