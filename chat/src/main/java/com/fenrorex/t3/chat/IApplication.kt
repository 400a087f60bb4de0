/*
 * Starts the app process: onCreate sets up, in order, the device helper, the ARouter router, the
 * chat module's shared settings, the common managers, and finally the framework with its push and
 * device details.
 */
package com.fenrorex.t3.chat

import com.alibaba.android.arouter.launcher.ARouter
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.travel3.common.initmanager.CommonInitManager
import com.fenrorex.travel3.common.utils.Device
import com.fenrorex.universal.app.DeviceInfo
import com.fenrorex.universal.app.FenrorexApplication
import com.fenrorex.universal.app.Framework
import com.fenrorex.universal.utils.UUIDHelper
import com.fenrorex.universal.utils.Utils

class IApplication : FenrorexApplication(){

    override fun onCreate() {
        super.onCreate()

        Device.build().init(4)

        // Debug mode is switched on before init so that it applies to this initialization.
        ARouter.openDebug()
        ARouter.init(this)

        T3ChatApplication.init(this)
        CommonInitManager.init(this)
        CommonApplication.initApplication(this)

        // The push tag embeds the current time in milliseconds, so each launch registers a
        // different tag; the device id serves as both the push device id and the identification.
        Framework.initFramework(this,
                DeviceInfo()
                        .setPushUrl("https://push.service.example/app/push")
                        .setPushAccount(UUIDHelper.getUUID(this))
                        .setPushDevid(Utils.getDeviceId(this))
                        .setPushTags("push-"+ System.currentTimeMillis())
                        .setSupportBpush(true)
                        .setOnlyMarkType(1)
                        .setIdentification(Utils.getDeviceId(this))
                        .setDevType(7)
                        .apply { this.setAutoUpdateConfig(true) })
    }
}
