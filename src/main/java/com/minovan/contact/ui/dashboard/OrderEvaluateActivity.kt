/*
 * Builds the order-rating screen: the user picks a score from 0 to 10, writes feedback, attaches
 * up to two images and submits them for the order id passed in the launching Intent. Three radio
 * groups act as one 0–10 scale, and each group's listener writes the chosen score into star and
 * clears the other two groups. Images come from a select dialog that leads to the camera or the
 * gallery picker. The picks return through onActivityResult into selectList, which the grid
 * adapter displays and the submit call uploads. Submission runs through a confirm dialog, then
 * OkHttpClientUtil.submitComment, whose callbacks end in refreshUI.
 */
package com.minovan.contact.ui.dashboard

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.previewlibrary.ZoomMediaLoader
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.util.CommonDialog
import com.minovan.contact.util.ImageLoader
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.widget.DialogSelectFactory
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

/**
 * Implements DialogSelectFactory.OnSelectedListener so the camera/album choice made in the select
 * dialog comes back through OnSelected.
 */
class OrderEvaluateActivity : BaseActivity(), DialogSelectFactory.OnSelectedListener {

    /**
     * Grid adapter for the picked images; it is created in initWidget, so it is null before
     * onCreate finishes and onActivityResult depends on that order.
     */
    private var adapter: GridImageAdapter? = null
    /**
     * Select dialog shown by the add-picture tile; this activity is registered as its listener
     * right after construction.
     */
    private var dialogSelectFactory: DialogSelectFactory? = null

    /**
     * Backing field for getProgressBar/setProgressBar; the submit flow and refreshUI look up the
     * loading bar by id instead.
     */
    private var progressBar: ProgressBar? = null
    /**
     * Score as a string, "" until a radio button is chosen; the submit button rejects "" and
     * otherwise sends the value unchanged, e.g. "7".
     */
    private var star: String? = ""
    /**
     * Read from the "orderId" Intent extra; it is unwrapped with !! when the comment is submitted.
     */
    private var orderId: String? = ""
    /**
     * Upper bound on attached images, handed to the adapter and used to work out how many more the
     * gallery may return.
     */
    private var maxSelectNum = 2
    private var mRecyclerView:RecyclerView?=null
    private var pop:PopupWindow? = null
    /**
     * Single list shared by the adapter, the preview and the upload; picker results are appended
     * to it, never replaced.
     */
    val selectList: ArrayList<LocalMedia> = ArrayList()

    @Override
    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_evaluate)

        val intent = intent
        orderId = intent.getStringExtra("orderId")

        dialogSelectFactory = DialogSelectFactory(this)
        dialogSelectFactory!!.setOnSelectedListener(this)

        // Replaces the default action bar with a custom title view whose back icon finishes the
        // activity.
        with(supportActionBar!!) {
            //去掉默认ActionBar样式即可
            setCustomView(R.layout.title_common_blue)
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            //设置标题
            customView.findViewById<TextView>(R.id.title_common).text = "订单评价"
            //设置返回
            customView.findViewById<ImageView>(R.id.go_back)
                .setOnClickListener {
                    finish()
                }
        }

        // Registers ImageLoader with the zoom preview library before any preview can open.
        ZoomMediaLoader.getInstance().init(ImageLoader()) //设置加载器

        val radioGroup1: RadioGroup = findViewById<RadioGroup>(R.id.radioGroup1)
        // First third of the scale (0–4). Each branch checks its buttons in order, stores the
        // matching score and clears groups 2 and 3 so only one button on the whole scale stays
        // checked.
        radioGroup1.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                val rb0: RadioButton = findViewById<RadioButton>(R.id.rb_zero)
                if (rb0.isChecked) {
                    star = "0"
                    var radioGroup: RadioGroup? = findViewById(R.id.radioGroup2)
                    if (radioGroup != null) {
                        // clearCheck also fires the other group's listener, but none of that
                        // group's buttons is checked then, so no branch matches and star keeps the
                        // value just set.
                        radioGroup.clearCheck()
                    }
                    radioGroup = findViewById(R.id.radioGroup3)
                    if (radioGroup != null) {
                        radioGroup.clearCheck()
                    }
                } else {
                    val rb1: RadioButton = findViewById<RadioButton>(R.id.rb_one)
                    if (rb1.isChecked) {
                        star = "1"
                        var radioGroup: RadioGroup? = findViewById(R.id.radioGroup2)
                        if (radioGroup != null) {
                            radioGroup.clearCheck()
                        }
                        radioGroup = findViewById(R.id.radioGroup3)
                        if (radioGroup != null) {
                            radioGroup.clearCheck()
                        }
                    } else {
                        val rb2: RadioButton = findViewById<RadioButton>(R.id.rb_two)
                        if (rb2.isChecked) {
                            star = "2"
                            var radioGroup: RadioGroup? = findViewById(R.id.radioGroup2)
                            if (radioGroup != null) {
                                radioGroup.clearCheck()
                            }
                            radioGroup = findViewById(R.id.radioGroup3)
                            if (radioGroup != null) {
                                radioGroup.clearCheck()
                            }
                        } else {
                            val rb3: RadioButton = findViewById<RadioButton>(R.id.rb_three)
                            if (rb3.isChecked) {
                                star = "3"
                                var radioGroup: RadioGroup? =
                                    findViewById(R.id.radioGroup2)
                                if (radioGroup != null) {
                                    radioGroup.clearCheck()
                                }
                                radioGroup = findViewById(R.id.radioGroup3)
                                if (radioGroup != null) {
                                    radioGroup.clearCheck()
                                }
                            } else {
                                val rb4: RadioButton = findViewById<RadioButton>(R.id.rb_four)
                                if (rb4.isChecked) {
                                    star = "4"
                                    var radioGroup: RadioGroup? =
                                        findViewById(R.id.radioGroup2)
                                    if (radioGroup != null) {
                                        radioGroup.clearCheck()
                                    }
                                    radioGroup = findViewById(R.id.radioGroup3)
                                    if (radioGroup != null) {
                                        radioGroup.clearCheck()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })

        val radioGroup2: RadioGroup = findViewById<RadioGroup>(R.id.radioGroup2)
        // Middle third of the scale (5–9); same pattern, clearing groups 1 and 3.
        radioGroup2.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                val rb5: RadioButton = findViewById<RadioButton>(R.id.rb_five)
                if (rb5.isChecked) {
                    star = "5"
                    var radioGroup: RadioGroup? = findViewById(R.id.radioGroup1)
                    if (radioGroup != null) {
                        radioGroup.clearCheck()
                    }
                    radioGroup = findViewById(R.id.radioGroup3)
                    if (radioGroup != null) {
                        radioGroup.clearCheck()
                    }
                } else {
                    val rb6: RadioButton = findViewById<RadioButton>(R.id.rb_six)
                    if (rb6.isChecked) {
                        star = "6"
                        var radioGroup: RadioGroup? =
                            findViewById(R.id.radioGroup1)
                        if (radioGroup != null) {
                            radioGroup.clearCheck()
                        }
                        radioGroup = findViewById(R.id.radioGroup3)
                        if (radioGroup != null) {
                            radioGroup.clearCheck()
                        }
                    } else {
                        val rb7: RadioButton = findViewById<RadioButton>(R.id.rb_seven)
                        if (rb7.isChecked) {
                            star = "7"
                            var radioGroup: RadioGroup? =
                                findViewById(R.id.radioGroup1)
                            if (radioGroup != null) {
                                radioGroup.clearCheck()

                            }
                            radioGroup = findViewById(R.id.radioGroup3)
                            if (radioGroup != null) {
                                radioGroup.clearCheck()
                            }
                        } else {
                            val rb8: RadioButton = findViewById<RadioButton>(R.id.rb_eight)
                            if (rb8.isChecked) {
                                star = "8"
                                var radioGroup: RadioGroup? =
                                    findViewById(R.id.radioGroup1)
                                if (radioGroup != null) {
                                    radioGroup.clearCheck()

                                }
                                radioGroup = findViewById(R.id.radioGroup3)
                                if (radioGroup != null) {
                                    radioGroup.clearCheck()
                                }
                            } else {
                                val rb9: RadioButton = findViewById<RadioButton>(R.id.rb_nine)
                                if (rb9.isChecked) {
                                    star = "9"
                                    var radioGroup: RadioGroup? =
                                        findViewById(R.id.radioGroup1)
                                    if (radioGroup != null) {
                                        radioGroup.clearCheck()

                                    }
                                    radioGroup = findViewById(R.id.radioGroup3)
                                    if (radioGroup != null) {
                                        radioGroup.clearCheck()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        val radioGroup3: RadioGroup = findViewById<RadioGroup>(R.id.radioGroup3)
        // Last group holds only the 10 button; choosing it clears groups 1 and 2.
        radioGroup3.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                val rb10: RadioButton = findViewById<RadioButton>(R.id.rb_ten)
                if (rb10.isChecked) {
                    star = "10"
                    var radioGroup: RadioGroup? = findViewById(R.id.radioGroup1)
                    if (radioGroup != null) {
                        radioGroup.clearCheck()

                    }
                    radioGroup = findViewById(R.id.radioGroup2)
                    if (radioGroup != null) {
                        radioGroup.clearCheck()
                    }
                }
            }
        })

        val determineButton1: Button = findViewById<Button>(R.id.determine_button)
        // Submit flow: validate the text and score, reject emoji, ask for confirmation, then
        // upload.
        determineButton1.setOnClickListener {
            val textView: EditText = findViewById<EditText>(R.id.editTextTextMultiLine1)
            // Both checks are needed: empty feedback or no chosen score shows the inline error and
            // stops before any dialog.
            if (textView.text.length === 0 || star == "") {
                val errText: TextView = findViewById(R.id.err1)
                errText.text = "请输入反馈意见与评分"
                return@setOnClickListener
            }
            val textView1: EditText = findViewById<EditText>(R.id.editTextTextMultiLine1)
            val text = textView1.text.toString()
            // Emoji text is refused with a toast instead of the inline error, and nothing is sent.
            if(StringUtils.hasEmoji(text)) {
                Toast.makeText(applicationContext, resources.getString(R.string.please_input_noemoji), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Cancel only dismisses; all network work happens in the positive button.
            val builder = CommonDialog.Builder(this)
                .setMessage("确定提交评价吗")
                .setNegativeButton("取消",object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog!!.dismiss()
                    }
                })
                .setMessageColor(Color.BLACK)
                .setPositiveButton("确定",object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog!!.dismiss()

                        // The loading bar is looked up fresh by id, not taken from the progressBar
                        // field.
                        val progressBar: ProgressBar? = findViewById<ProgressBar>(R.id.comment_loading_progress)
                        progressBar!!.visibility = View.VISIBLE

                        val errText: TextView = findViewById(R.id.err1)
                        // Hides any earlier error so a retry starts without a stale message.
                        errText.visibility = View.INVISIBLE

                        var userId:String? = null
                        if(applicationContext != null)
                            // The user id comes from SharedPrefs; when it is null the upload is
                            // skipped and the run block below reports failure.
                            userId = SharedPrefs.getUserId(applicationContext)

                        userId?.let {
                            // Sends the user id, order id, current text, score and selectList.
                            // Success passes "" and failure passes the server message to
                            // refreshUI, which uses the empty string to mean success.
                            OkHttpClientUtil.submitComment(this@OrderEvaluateActivity, it,
                                orderId!!, textView1.text.toString(), star!!, selectList, object :NetworkCallback{
                                    override fun onNetworkSuccess(url: String, data: JSONObject) {
                                        refreshUI("")
                                    }

                                    override fun onNetworkFail(url: String, errorMsg: String, errorCode: Int) {
                                        refreshUI(errorMsg)
                                    }

                                })
                        }?: run {
                            // No user id: shows a retry message and hides the loading bar, because
                            // no network callback will do it.
                            val errText: TextView = findViewById(R.id.err1)
                            errText.text = "评价失败，请重试!"
                            progressBar.visibility = View.INVISIBLE
                            errText.visibility = View.VISIBLE
                        }
                    }

                })

            builder.setWith(0.8f)
                .create().show()
        }

        // Tapping the outer layout hides the soft keyboard and clears the text box's focus, so the
        // user can leave the box without a back press.
        findViewById<LinearLayout>(R.id.allViewId1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val imm = getSystemService("input_method") as InputMethodManager
                imm.hideSoftInputFromWindow(v!!.windowToken, 0)
                val editText: EditText? = findViewById<EditText>(R.id.editTextTextMultiLine1)
                editText?.clearFocus()
            }
        })

        val mEditText = findViewById<EditText>(R.id.editTextTextMultiLine1)
        // Keep the scrolling parent from taking over touches while the text box is being scrolled
        mEditText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                v!!.parent.requestDisallowInterceptTouchEvent(true)
                // Masking with ACTION_MASK keeps the action compare working for multi-touch
                // events, which carry a pointer index in the upper bits.
                when (event.action and MotionEvent.ACTION_MASK) {
                    // While dragging, the box is made unfocusable so a scroll does not focus it
                    // and raise the keyboard.
                    MotionEvent.ACTION_MOVE -> {
                        val mEditText = findViewById<EditText>(R.id.editTextTextMultiLine1)
                        mEditText.isFocusable = false
                    }
                    // On release, both focus flags are restored, because setting isFocusable to
                    // false also clears focusable-in-touch-mode, and the parent may intercept
                    // touches again.
                    MotionEvent.ACTION_UP -> {
                        val mEditText = findViewById<EditText>(R.id.editTextTextMultiLine1)
                        mEditText.isFocusable = true
                        val mEditText1 = findViewById<EditText>(R.id.editTextTextMultiLine1)
                        mEditText1.isFocusableInTouchMode = true

                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                v.performClick()
                // Returning false leaves the event to the EditText's own handling, so it still
                // scrolls and places the cursor.
                return false
            }
        })

        // Must be set before initWidget, which unwraps mRecyclerView with !!.
        mRecyclerView = findViewById<RecyclerView>(R.id.recycler1)

        initWidget()
    }
    /**
     * Finishes a submission: empty errMsg means success, so it sets RESULT_OK for the caller and
     * closes; any other text is shown in the error view.
     */
    fun refreshUI(errMsg:String) {
        val context = applicationContext ?:return
        // Posts to the UI thread, so the view changes work whichever thread the network callback
        // arrives on.
        context.runOnUiThread {
            val progressBar: ProgressBar? = findViewById<ProgressBar>(R.id.comment_loading_progress)
            progressBar!!.visibility = View.INVISIBLE

            if(errMsg.length == 0) {
                setResult(RESULT_OK)
                finish()
            }else {
                val errText: TextView = findViewById(R.id.err1)
                errText.text = errMsg
                val errText1: TextView = findViewById(R.id.err1)
                errText1.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Sets up the image grid: four columns, the shared selectList as data, maxSelectNum as the
     * limit, and a preview on item tap.
     */
    private fun initWidget() {
        val manager = FullyGridLayoutManager(applicationContext,
            4, GridLayoutManager.VERTICAL, false)
        mRecyclerView!!.setLayoutManager(manager)

        // onAddPicClickListener is declared further down, but as a property initializer it already
        // holds its value when onCreate runs.
        adapter = GridImageAdapter(applicationContext, onAddPicClickListener)
        adapter!!.setList(selectList)
        adapter!!.setSelectMax(maxSelectNum)
        mRecyclerView!!.setAdapter(adapter)
        // Opens a preview that depends on the tapped item's MIME type: a gallery for images and
        // players for video or audio; other types do nothing.
        adapter!!.setOnItemClickListener(GridImageAdapter.OnItemClickListener { position, v ->
            if (selectList.size > 0) {
                val media = selectList[position]
                when (PictureMimeType.getMimeType(media.mimeType)) {
                    PictureConfig.TYPE_IMAGE ->
                        PictureSelector.create(this@OrderEvaluateActivity)
                            .externalPicturePreview(position, selectList, 0)
                    PictureConfig.TYPE_VIDEO ->                             // 预览视频
                        PictureSelector.create(this@OrderEvaluateActivity)
                            .externalPictureVideo(media.path)
                    PictureConfig.TYPE_AUDIO ->                             // 预览音频
                        PictureSelector.create(this@OrderEvaluateActivity)
                            .externalPictureAudio(media.path)
                }
            }
        })
    }

    /**
     * Plain accessors for the progressBar field.
     */
    fun getProgressBar(): ProgressBar? {
        return progressBar
    }

    fun setProgressBar(progressBar: ProgressBar?) {
        this.progressBar = progressBar
    }

    /**
     * Tapping the adapter's add tile opens the camera/album select dialog through showPop.
     */
    private val onAddPicClickListener: GridImageAdapter.onAddPicClickListener = object :
        GridImageAdapter.onAddPicClickListener {
        override fun onAddPicClick() {
            showPop()
        }
    }

    private fun showPop() {
        // Shows the select dialog; the user's choice returns through OnSelected.
        dialogSelectFactory?.apply { showDialog(0x258) }
    }

    /**
     * Only a RESULT_OK reply to CHOOSE_REQUEST changes anything; a cancelled pick leaves
     * selectList as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("#########","onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // 图片选择结果回调
                    val list = PictureSelector.obtainMultipleResult(data)
                    // Appends, so earlier picks stay. For example, one image already present plus
                    // one picked from the gallery gives two.
                    selectList.addAll(list)
                    // Passes the same list again before notifying, so the grid redraws from the
                    // updated selectList.
                    adapter!!.setList(this.selectList)
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Every menu item, the home button included, just closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    /**
     * Position 1 leads to the camera and 2 to the album, each through its permission check; any
     * other position is ignored.
     */
    override fun OnSelected(v:View?, position:Int) {
        when(position) {
            1 ->{
                checkCameraPermissionAndStart()
            }
            2->{
                checkAlbumPermissionAndStart()
            }
        }
    }

    override fun startCamera() {
        // Camera capture of images only; unlike the album path, no count limit is passed, and the
        // result comes back as CHOOSE_REQUEST.
        PictureSelector.create(this).openCamera(PictureMimeType.ofImage()).imageEngine(ImageLoader())
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    override fun startPickAlbum() {
        // Asks only for the remaining slots: with maxSelectNum 2 and one image already picked, the
        // gallery allows one more.
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage()).imageEngine(ImageLoader())
            .maxSelectNum(maxSelectNum - selectList.size)// 最大图片选择数量
            .minSelectNum(1)// 最小图片选择数量
            .imageSpanCount(4)// 每行显示个数
            .selectionMode(PictureConfig.MULTIPLE) // 多选 or 单选
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }
}
