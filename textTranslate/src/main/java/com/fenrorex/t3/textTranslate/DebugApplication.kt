/*
 * This debug Application, in onCreate, starts messaging and the common modules, sets the
 * translation server host, registers the translate service, enables ARouter in debug mode, and
 * starts the device framework. Finally it logs the device serial.
 */
package com.fenrorex.t3.textTranslate

import android.os.Build
import com.alibaba.android.arouter.launcher.ARouter
import com.fenrorex.message.application.MessageInitManager
import com.fenrorex.model.ai.AIModel
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.travel3.common.initmanager.CommonInitManager
import com.fenrorex.travel3.common.utils.Device
import com.fenrorex.universal.app.DeviceInfo
import com.fenrorex.universal.app.FenrorexApplication
import com.fenrorex.universal.app.Framework
import com.fenrorex.universal.utils.Utils

class DebugApplication : FenrorexApplication(){
    override fun onCreate() {
        super.onCreate()
        // The callback here is empty. TranslateInit.init below calls this init again, with a
        // callback that registers TextMessageManager.
        MessageInitManager.init(this,{})
        CommonInitManager.init(this)
        // This must run before T3Cons.getInstance() is first called, because the URLs are built
        // from BASE_HOST when that object is constructed.
        T3Cons.BASE_HOST = System.getProperty("t3.baseHost", "http://dispatch.example:8080")
        TranslateInit().init(this)
        ARouter.init(this)
        ARouter.openDebug()
        initFramework()
        LogUtils.d(Utils.getSN().toString())
    }

    private fun initFramework() {
        Device.build().init(0)
        AIModel.initModel(applicationContext)
        //初始化服务器参数信息
        val rebootMacFlag = 1 shl 0
        val deviceInfo : DeviceInfo = DeviceInfo()
            .setPushUrl("https://push.example/device/push")
            .setPushAccount(Build.USER)
            .setPushDevid(Build.SERIAL)
            .setPushTags("push-${System.currentTimeMillis()}")
            .setSupportBpush(true)
            .setOnlyMarkType(rebootMacFlag)
            .setIdentification(Build.SERIAL)
            .setDevType(4)
        // Auto update is switched off on the built object just before it is passed to the
        // framework.
        deviceInfo.setAutoUpdateConfig(false)
        Framework.initFramework(this, deviceInfo)
    }
}
