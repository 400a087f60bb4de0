/*
 * A full-screen blocking dialog that shows a spinning image and optional text, configured through
 * the nested Properties builder. Properties.build(context) creates the dialog and its content
 * layout, copies the timeout, listener and timer flag into it, and creates the rotation animator.
 * Properties.show() and dismiss() must come after build, because they use the dialog and animator
 * it creates. With the timer enabled, each show() starts a Timer that, once the timeout is
 * reached, dismisses the dialog on the main thread and notifies the listener.
 */
package com.fenrorex.t3.chat

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Timer
import java.util.TimerTask

/** 运行中的ui阻塞弹窗 */
class LoadingDialog(context: Context) : Dialog(context) {


    /**
     * Set only between a timer-enabled show() and the next dismiss().
     */
    private var timer:Timer? = null
    /**
     * Timeout in milliseconds, compared against interval. Properties.build overwrites it with the
     * builder's value.
     */
    private var time = 6000  // 60000 = 1min
    /**
     * Milliseconds counted so far. It grows by 1000 on each timer tick and is reset in dismiss().
     */
    private var interval = 0
    private var listener: LoadingListener? = null

    /**
     * When false, show() and dismiss() skip the Timer, so the dialog stays up until the caller
     * dismisses it.
     */
    private var isEnableTimer = false

    /**
     * Stretches the window to the full screen in both directions, centered, with a dark gray
     * background behind the small content area.
     */
    init {
        window?.setBackgroundDrawableResource(android.R.color.darker_gray)
        window?.attributes?.apply {
            height = WindowManager.LayoutParams.MATCH_PARENT
            width = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
        }
    }

    /**
     * Resetting interval and dropping the timer lets a later show() count from zero again with a
     * fresh Timer, since a cancelled Timer cannot be rescheduled. The listener stays for that show.
     */
    override fun dismiss() {
        super.dismiss()
        if(isEnableTimer) {
            interval = 0
            timer?.cancel()
            timer = null
        }
    }

    /**
     * Center gravity is written back to the window attributes after super.show().
     */
    override fun show() {
        super.show()
        val dialogWindow = window
        val lp = dialogWindow?.attributes
        lp?.gravity = Gravity.CENTER
        dialogWindow?.attributes = lp

        if(isEnableTimer) {
            timer = Timer()
            // The first tick comes 200 ms after show, then one tick every 1000 ms.
            timer?.schedule(object : TimerTask() {
                // This runs on the Timer's background thread, so dismiss() and the listener are
                // posted to the main thread.
                override fun run() {
                    interval += 1000
                    // Fires on the first tick that reaches the timeout: with 6000 the sixth tick,
                    // about 5.2 s after show because the first tick comes at 200 ms.
                    if (interval >= time) {
                        // Stops this task immediately, so no further ticks run while the posted
                        // dismiss waits on the main thread.
                        cancel()
                        Handler(Looper.getMainLooper()).post {
                            dismiss()
                            listener?.onLoadingTimeOut(this@LoadingDialog)
                        }
                    }
                }
            }, 200, 1000)
        }
    }


    /**
     * Called on the main thread after a timeout has already dismissed the dialog, and receives
     * that dialog.
     */
    interface LoadingListener {
        fun onLoadingTimeOut(dialog:LoadingDialog)
    }

    /**
     * Chained builder whose setters all return this. Values take effect only when build runs, so
     * the setters must be called before build.
     */
    class Properties {
        private var loadingDialog: LoadingDialog? = null
        private var linear: LinearLayout? = null
        private var anim: ObjectAnimator? = null
        /**
         * A value of -1 means unset, and build then skips the matching image, text, text color or
         * background.
         */
        private var resId: Int? = -1
        private var textId: Int? = -1
        private var tvColor: Int? = -1
        /**
         * Side length in pixels of the square content area, used as both its width and its height.
         */
        private var width: Int = 80

        private var time = 6000  // 60000 = 1min
        private var listener: LoadingListener? = null
        private var isEnableTimer = false

        private var bgResId: Int? = -1

        /**
         * One full turn from 0 to 360 degrees, which anim repeats without end.
         */
        private var rotation = PropertyValuesHolder.ofFloat("rotation", 0F, 360F)

        fun setEnableTimer(isEnableTimer: Boolean):Properties {
            this.isEnableTimer = isEnableTimer
            return this
        }

        fun setLoadingListener(listenter: LoadingListener): Properties {
            this.listener = listenter
            return this
        }

        fun setTimeOut(time:Int):Properties {
            this.time = time
            return this
        }

        /**
         * 设置描述文字颜色值
         * @param color 值
         */
        fun setTextColor(color:Int):Properties {
            this.tvColor = color
            return this
        }

        /**
         * 设置描述文字
         * @param text text
         */
        fun setText(text:Int):Properties {
            this.textId = text
            return this
        }

        /**
         * 设置小图标
         * @param image 值
         */
        fun setImageId(image:Int):Properties {
            this.resId = image
            return this
        }

        /**
         * 设置背景颜色
         */
        fun setBackgroundId(bg: Int):Properties {
            this.bgResId = bg
            return this
        }



        /**
         * 设置内容区域大小
         * @param size px
         */
        fun setSize(size:Int):Properties {
            this.width = size
            return this
        }

        fun show() {
            // The dialog is shown only if it is not already visible. Cancelling a started animator
            // first makes every call restart the spin from 0 degrees.
            if (!loadingDialog?.isShowing!!) {
                loadingDialog?.show()
            }

            if (anim?.isStarted!!) {
                anim?.cancel()
            }
            anim?.start()
        }

        fun dismiss() {
            loadingDialog?.dismiss()
            anim?.cancel()
        }

        @SuppressLint("ObjectAnimatorBinding")
        fun build(context: Context): Properties {

            loadingDialog = LoadingDialog(context)
            loadingDialog?.setCanceledOnTouchOutside(false)
            linear = LinearLayout(context)
            linear?.gravity = Gravity.CENTER
            linear?.orientation = LinearLayout.VERTICAL

            if(bgResId != -1) {
                linear?.setBackgroundResource(bgResId?:-1)
            }


            val view = ImageView(context)
            // The ImageView is added only when an image is set. The animator built below is bound
            // to this view either way.
            if(resId != -1) {
                view.setImageResource(resId?: -1)
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                linear?.addView(view, params)
            }

            if(textId != -1) {
                val textView = TextView(context)
                textView.gravity = Gravity.CENTER
                textView.setText(textId ?: -1)
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // 20 px gap between the image and the text below it.
                params.topMargin = 20
                linear?.addView(textView, params)
                if(tvColor != -1) {
                    textView.setTextColor(tvColor?: -1)
                }
            }


            // The content area is a square. With the default width of 80, an 80 by 80 px box sits
            // centered in the full-screen window.
            val params2 = LinearLayout.LayoutParams(width, width)
            params2.gravity = Gravity.CENTER
            loadingDialog?.setContentView(linear!!, params2)
            // These writes reach the dialog's private fields because Kotlin lets a nested class
            // access its outer class's private members.
            loadingDialog?.time = time
            loadingDialog?.listener = listener
            loadingDialog?.isEnableTimer = isEnableTimer
            // However the dialog ends, its rotation ends with it.
            loadingDialog?.setOnDismissListener { anim?.cancel() }
            // Linear interpolation with a 1500 ms duration gives a steady rotation of one turn
            // every 1.5 s.
            anim = ObjectAnimator.ofPropertyValuesHolder(view, rotation)
            anim?.repeatCount = ValueAnimator.INFINITE
            anim?.interpolator = LinearInterpolator()
            anim?.duration = 1500

            return this
        }

    }

}
