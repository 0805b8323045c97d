/*
 * A dialog fragment that shows a list of notification beans as a banner without auto-scroll, with
 * a circle indicator, inside an AlertDialog. The AlertDialog cannot be cancelled by the back key
 * or by touching outside it. onCreateDialog inflates the layout, stores the banner and close
 * button, and wires the close button to dismiss and then notify the callback. showMsgView must run
 * after the dialog exists, since before that bannerView is null and every step is skipped; it
 * attaches the adapter, indicator, lifecycle observer and page logging.
 */
package com.minovan.contact.widget

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.minovan.contact.R
import com.minovan.contact.bean.NotificationsBean
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnPageChangeListener
import java.util.ArrayList

class DialogPopMsgView(dataList: ArrayList<NotificationsBean>? = null) : DialogFragment() {

    /**
     * List given to the constructor; showMsgView asserts it is non-null with !!, so it throws if
     * none was passed.
     */
    private var popMsgList: ArrayList<NotificationsBean>? = dataList
    private var bannerView: Banner<NotificationsBean, DialogPopMsgViewAdapter>?=null
    /**
     * Set through setCallBack; told about the close button after the dialog is dismissed.
     */
    private var callback: DialogPopMsgViewCallback? =null
    private var closeButton: Button? = null

    //ボタンクリックの処理結果を取得するコールバック関数
    fun setCallBack(ob: DialogPopMsgViewCallback){
        this.callback = ob
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog{
        val onKeyListener=object: DialogInterface.OnKeyListener {
            // A back press with repeatCount 0 returns true and is consumed; repeats and other keys
            // return false. event!! throws if no event is passed.
            override fun onKey(di: DialogInterface?, i: Int, event: KeyEvent?): Boolean {
                if (i == KeyEvent.KEYCODE_BACK) {
                    //　戻るキーの最初の押下を消費する
                    if (event!!.repeatCount == 0) {
                        return true
                    }
                }
                return false
            }
        }

        //builderを作成する
        val builder = AlertDialog.Builder(activity)
        .setOnKeyListener(onKeyListener)
        builder.setCancelable(false)

        //Inflaterを作成してlayoutをinflateする
        val inflater = activity!!.layoutInflater
        // Inflated with no parent because the AlertDialog supplies the container once the view is
        // set on the builder.
        val view = inflater.inflate(R.layout.dialog_pop_msg, null)
        builder.setView(view)

        //各パーツを取得する
        bannerView = view.findViewById(R.id.pop_msg_banner)

        closeButton = view.findViewById(R.id.pop_msg_button_close)
        // The listener is attached only if the layout contains the close button; dismiss runs
        // before the callback.
        closeButton?.let {
            closeButton!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    dismiss()
                    callback?.onCloseClick()
                }
            })
        }

        //AlertDialogを生成して返す
        val alertDialog = builder.create()
        //範囲外クリック禁止
        alertDialog.setCanceledOnTouchOutside(false)
        return alertDialog
    }

    override fun onCancel(dialog: DialogInterface){
        super.onCancel(dialog)
    }
    override fun dismiss(){
        super.dismiss()
    }

    /**
     * Call after the dialog has been created, for example after it is shown; otherwise bannerView
     * is still null and nothing is set up.
     */
    fun showMsgView(){
        bannerView?.let{
            bannerView?.setAdapter(DialogPopMsgViewAdapter(popMsgList!!), false)

        }

        // LifeCycle
        bannerView?.addBannerLifecycleObserver(this)
        // Banner Index
        bannerView?.setIndicator(CircleIndicator(activity), true)

        // 自動スクロール No
        bannerView?.isAutoLoop(false)

        // The page listener only writes logs and does not change state.
        bannerView?.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                Log.d(javaClass.name,"bannerView==========> addOnPageChangeListener position=$position, positionOffset=$positionOffset, positionOffsetPixels=$positionOffsetPixels")
            }

            override fun onPageSelected(position: Int) {
                Log.d(javaClass.name, "bannerView==========> onPageSelected position=$position")
            }

            override fun onPageScrollStateChanged(state: Int) {
                Log.d(javaClass.name,"bannerView==========> onPageScrollStateChanged state=$state")
            }
        });

        // Refreshes the adapter after the banner has been configured.
        bannerView?.adapter?.notifyDataSetChanged();
    }
}
