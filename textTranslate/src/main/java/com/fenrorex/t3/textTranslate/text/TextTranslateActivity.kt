/*
 * Shows a translation code fetched from a server, with a non-cancelable loading dialog and a
 * spinning image while the request runs. initData builds the dialog and finds its image. initViews
 * clears the code view and calls loadCode. loadCode first checks the network with NetUtils.ping,
 * then posts the device id as JSON through the shared OkHttp client. It reads the reply with
 * fastjson, saves and displays translationCode, and shows a toast on each failure path. release
 * tears down the dialog and animation, clears the text and resumes audio through
 * AudioManagerCenter.
 */
package com.fenrorex.t3.textTranslate.text

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.fenrorex.t3.textTranslate.R
import com.fenrorex.t3.textTranslate.T3Cons
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.t3.chat.base.Tip
import com.fenrorex.travel3.common.audioManager.AudioManagerCenter
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.travel3.common.utils.NetUtils
import com.fenrorex.universal.app.FenrorexApplication
import com.fenrorex.universal.http.HttpModel
import com.fenrorex.universal.utils.PrefsUtil
import com.fenrorex.universal.utils.Utils
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

class TextTranslateActivity : BaseActivity<IPresenter>() {

    /**
     * This is the shared client from HttpModel. loadCode reaches it through a safe call, so a null
     * client sends no request.
     */
    var okhttp: OkHttpClient? = HttpModel.okHttpClient
    /**
     * Holds the displayed code. It is cleared before loading, when the network check fails, and in
     * release.
     */
    var code:TextView? = null

    override fun setContentView(): Int {
        return R.layout.t3_texttranslate_activity_text_translate
    }

    /**
     * Created in initData and shown by loadCode. It is dismissed on every response or failure and
     * again in release, which also nulls it so a later loadCode skips showing it.
     */
    var dialog : Dialog? = null

    override fun initPresenter(): IPresenter? {
        return null
    }

    override fun initData() {
        // Back presses and outside taps cannot close the dialog, so it stays up until a response
        // or failure dismisses it.
        dialog = Dialog(this@TextTranslateActivity, R.style.common_module_dialog_custom)
        dialog?.setContentView(R.layout.t3_texttranslate_view_dialog)
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        // The loading image lives in the dialog's layout, so it is looked up on the dialog rather
        // than the activity; runAnim rotates it.
        ivLoading = dialog?.findViewById(R.id.iv_loading)
        dialog?.findViewById<TextView>(R.id.tv)?.visibility = View.GONE
    }

    override fun initViews(bundle: Bundle?) {
        // The view starts empty, so nothing is displayed until a translation code arrives.
        code = f(R.id.tv_code) as TextView
        code?.text = ""
        loadCode()
    }

    override fun initEvent() {
        (f(R.id.ll_left) as LinearLayout).setOnClickListener {
            finish()
        }
        (f(R.id.ll_right) as LinearLayout).setOnClickListener {
            // The right-hand button opens the list of saved translation files.
            startActivity(Intent(this,TextTranslateHistoryActivity::class.java))
        }
    }

    override fun pause() {

    }

    private var  loadingAnim:ObjectAnimator? = null
    private var ivLoading:ImageView? = null
    /**
     * Each call builds a new animator that turns the image from 0 to 360 degrees every 1500 ms, at
     * constant speed and without end. Only release cancels it; dismissing the dialog does not.
     */
    private fun runAnim() {
        val rotation = PropertyValuesHolder.ofFloat("rotation", 0f, 360f)
        loadingAnim = ObjectAnimator.ofPropertyValuesHolder(ivLoading, rotation)
        loadingAnim?.duration = 1500
        loadingAnim?.interpolator = LinearInterpolator()//不停顿
        loadingAnim?.repeatCount = ObjectAnimator.INFINITE//设置动画重复次数 这里-1代表无限
        loadingAnim?.start()//启动动画。
    }

    /**
     * Clears every piece of screen state set up by initData and loadCode.
     */
    override fun release() {
        LogUtils.d("release")
        dialog?.dismiss()
        dialog = null
        loadingAnim?.cancel()
        loadingAnim = null
        code?.text = ""
        AudioManagerCenter.onResumAllAudio()
    }

    override fun refresh() {

    }

    private fun loadCode() {
        // The isShowing check keeps a second call from showing the dialog again and starting
        // another animator.
        if (dialog != null && !dialog!!.isShowing) {
            dialog!!.show()
            runAnim()
        }
        NetUtils.ping(object : NetUtils.NetUtilsCallBack {
            override fun netWorkResult(it: Boolean) {
                // A true result means the network check passed. A false result skips the request
                // and takes the else branch, which runs inside this callback.
                if (it) {
                    val map = mutableMapOf<String, Any?>()
                    // The id read from file is preferred. When it is null or empty,
                    // Utils.getDeviceId with this activity is used instead.
                    var deviceIdByFile = Utils.getDeviceIdByFile()
                    if (deviceIdByFile.isNullOrEmpty()) {
                        deviceIdByFile = Utils.getDeviceId(this@TextTranslateActivity)
                    } else {
                        deviceIdByFile = Utils.getDeviceIdByFile() ?: ""
                    }
                    map["deviceId"] = deviceIdByFile
                    // The posted JSON has this shape:
                    // {"body":{"deviceId":"…"},"ver":…,"sys":"android","token":"","sysVer":…}.
                    val rbs = RequestBody.create(
                        MediaType.parse("application/json;charset=UTF-8"),
                        Gson().toJson(setCommonParameter(map))
                    )
                    //1.创建Request
                    val re = Request.Builder().post(rbs).url(T3Cons.getInstance().REQUEST_CODE).build()
                    //2.创建一个call
                    //3.执行call
                    okhttp?.newCall(re)?.enqueue(object : Callback {
                        // OkHttp calls this on a background thread, which is why the toast is
                        // posted with runOnUiThread.
                        override fun onFailure(call: Call, e: IOException) {
                            dialog?.dismiss()
                            runOnUiThread { Tip.showToast(this@TextTranslateActivity, resources.getString(R.string.t3_texttranslate_load_code_error)) }
                        }

                        // This also runs off the UI thread, so the code text is set through
                        // runOnUiThread.
                        override fun onResponse(call: Call, response: Response) {
                            dialog?.dismiss()
                            if (response.isSuccessful) {
                                //请求成功,把返回的数据显示在界面上
                                try {

                                    // The body string can be read only once. A null body throws
                                    // here and lands in the catch, which shows the error toast.
                                    val json = JSON.parseObject(response.body()!!.string())
                                    // Only the string code "8000" counts as success. The "body"
                                    // field is itself a JSON string, so it is parsed a second
                                    // time.
                                    if (json.containsKey("code") && json.getString("code") == "8000") {
                                        val js = JSON.parseObject(json.getString("body"))
                                        // If translationCode is missing, nothing is saved, nothing
                                        // is shown and no toast appears.
                                        if (js.containsKey("translationCode")) {
                                            // The code is stored under TRANSLATE_CODE before it
                                            // is shown, so the saved value matches what the screen
                                            // displays.
                                            PrefsUtil.setPrefs(
                                                this@TextTranslateActivity,
                                                T3Cons.TRANSLATE_CODE,
                                                js.get("translationCode").toString()
                                            )
                                            runOnUiThread { code?.text = js.get("translationCode").toString() }
                                        }
                                    } else {
                                        // Any other code value, or a missing code key, ends with
                                        // the load-error toast.
                                        runOnUiThread { Tip.showToast(this@TextTranslateActivity, resources.getString(R.string.t3_texttranslate_load_code_error)) }
                                    }
                                } catch (e: Exception) {
                                    // Malformed JSON or a missing body field ends up here with the
                                    // same toast.
                                    e.printStackTrace()
                                    runOnUiThread { Tip.showToast(this@TextTranslateActivity, resources.getString(R.string.t3_texttranslate_load_code_error)) }
                                }

                            } else {
                                // A non-2xx HTTP status closes the response without a toast,
                                // leaving the code view empty.
                                response.close()
                            }
                        }
                    })
                } else {
                    // Without a network, the code view is cleared and the generic network-error
                    // toast is shown.
                    code?.text = ""
                    Tip.showToast(this@TextTranslateActivity, resources.getString(R.string.common_module_error_network))
                }
            }
        })
    }

    /**
     * Wraps the request fields under "body" and adds the app version code and name, the platform
     * name and an empty token. Each !! throws if Utils returns null for the version.
     */
    fun setCommonParameter(parameter: Map<String, Any?>): Map<String, Any> {
        val pas = HashMap<String, Any>()
        pas["body"] = parameter
        pas["ver"] = Utils.getVersionCode(FenrorexApplication.getFenrorexContext().applicationContext)!!
        pas["sys"] = "android"
        pas["token"] = ""
        pas["sysVer"] = Utils.getVersionName(FenrorexApplication.getFenrorexContext().applicationContext)!!
        return pas
    }
}
