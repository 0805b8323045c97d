package com.minovan.contact.widget

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivityManager
import kotlin.system.exitProcess

class OverLayWindow(titleValue: String = "", needAgree: Boolean = false, version: String = "") : DialogFragment() {
    private var title : TextView? = null
    private var agreeButton: Button? = null
    private var notagreeButton: Button? = null
    private var closeButton: Button? = null

    // The values are kept in the arguments, which the system hands back when it recreates the
    // fragment through the no-argument constructor.
    init {
        arguments = Bundle().apply { putString("title", titleValue); putBoolean("needAgree", needAgree); putString("version", version) }
    }
    val showAgreeBtn: Boolean get() = requireArguments().getBoolean("needAgree")
    val newVersion: String get() = requireArguments().getString("version", "")
    private val titleString: String get() = requireArguments().getString("title", "")

    //声明callback对象
    private var callback: OverLayWindowCallback? = null

    private var webView : WebView? = null

    //设置callback
    fun setCallBack(ob: OverLayWindowCallback) {
        callback = ob
    }




    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Swallow the first back key press so the dialog cannot be dismissed with it
        val key: DialogInterface.OnKeyListener = object : DialogInterface.OnKeyListener {
            override fun onKey(di: DialogInterface, i: Int, keyEvent: KeyEvent): Boolean {
                return i == KeyEvent.KEYCODE_BACK && keyEvent.repeatCount == 0
            }
        }

        val builder = AlertDialog.Builder(activity).setOnKeyListener(key)

        builder.setCancelable(false)

        val inflater = activity!!.layoutInflater

        val rootView = inflater.inflate(R.layout.dialog_notify_law, null)

        title = rootView.findViewById(R.id.agreement_title)
        title!!.text = titleString

        closeButton = rootView.findViewById(R.id.button_close)
        closeButton?.setOnClickListener {
            dismiss()
            callback?.onCloseClick()
        }

        notagreeButton = rootView.findViewById(R.id.button_notagree)
        notagreeButton?.setOnClickListener {
            dismiss()
            callback?.onCloseClick()
            BaseActivityManager.activityManager?.backToTopActivity()
            exitProcess(0)
        }

        agreeButton = rootView.findViewById(R.id.button_agree)
        agreeButton?.setOnClickListener {
            callback?.onAgreeClick()
            dismiss()
        }


            webView = rootView.findViewById(R.id.web)
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            WebView.setWebContentsDebuggingEnabled(false)

            if (titleString == resources.getString(R.string.agreement)) {
                webView!!.loadUrl("https://api.helpdesk.example/app/api/helpcenter/agreementinfo")
            } else {
                webView!!.loadUrl("https://api.helpdesk.example/app/api/helpcenter/privacyagreement")
            }

            webView!!.visibility = View.VISIBLE
            webView!!.isEnabled = true

        if(showAgreeBtn){
            closeButton?.visibility = View.GONE
            notagreeButton?.visibility = View.VISIBLE
            agreeButton?.visibility = View.VISIBLE
        }
        else{
            closeButton?.visibility = View.VISIBLE
            notagreeButton?.visibility = View.GONE
            agreeButton?.visibility = View.GONE
        }

        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun dismiss() {

        super.dismiss()
    }


}
