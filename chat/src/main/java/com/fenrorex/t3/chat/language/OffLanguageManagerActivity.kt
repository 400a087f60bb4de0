/*
 * Shows the offline language packets held by a LocalManager, lets the user start downloads, and
 * switches the list into edit mode. initData creates the adapter and the manager, initViews
 * attaches the list and fills it with a first snapshot of the packets, and initEvent adds the
 * click handlers and the manager callback. Every fill of the list wraps each packet in a new
 * DownOfflineLangItem whose eidtState is 0.
 */
package com.fenrorex.t3.chat.language

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.ai.local.impl.ICallback
import com.fenrorex.ai.local.impl.LocalManager
import com.fenrorex.chat.offline.entity.DownOfflineLangItem
import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.travel3.common.mvp.IPresenter

class OffLanguageManagerActivity : BaseActivity<IPresenter>() {
    override fun setContentView(): Int {
        return R.layout.t3_chat_activity_off_language_manger
    }

    private var offLanguageManagerAdapter: OffLanguageManagerAdapter? = null
    private var lv: ListView? = null
    /**
     * Flipped by the right title button and passed to the adapter, so every row is drawn in the
     * same mode.
     */
    private var edit = false
    private var localManager: LocalManager? = null
    override fun initPresenter(): IPresenter? {
        return null
    }

    override fun initData() {
        offLanguageManagerAdapter = OffLanguageManagerAdapter(this)
        localManager = OfflineUtils.initLocalManager(this)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.t3_chat_off_manager)
        findViewById<TextView>(R.id.tv_right).setTextColor(ContextCompat.getColor(this@OffLanguageManagerActivity, R.color.t3_chat_4267b2))
        findViewById<TextView>(R.id.tv_right).text = resources.getText(R.string.t3_chat_edit)
        lv = f<ListView>(R.id.lv_content)
        // Uses the adapter and localManager created in initData, so initData has to run first.
        lv!!.adapter = offLanguageManagerAdapter
        offLanguageManagerAdapter?.refresh(getPacketList()?.toMutableList())
    }

    override fun initEvent() {
        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.ll_right).setOnClickListener { edit = !edit
            findViewById<TextView>(R.id.tv_right).text = if (edit) resources.getText(R.string.t3_chat_cancel) else resources.getText(R.string.t3_chat_edit)
            // The rows are bound again, so they show the new mode at once.
            offLanguageManagerAdapter?.updateState(edit)
            offLanguageManagerAdapter?.notifyDataSetChanged()
        }
        // lv is assigned in initViews, so this listener is attached only if initViews ran before
        // initEvent.
        lv?.setOnItemClickListener { adapterView, view, i, l ->
            val down = adapterView.getItemAtPosition(i) as DownOfflineLangItem
            // Only a packet in state 0 reacts to a tap, by starting its download. Taps on rows in
            // any other state do nothing.
            when (down.packet.state) {
                0 -> {//点击下载
                    localManager?.startDownload(down.packet)
                }
            }
        }
        // The manager sends a full packet list through onRefresh, and that list replaces all of
        // the adapter's data. onUpdate and onError leave the list unchanged.
        localManager?.setCallback(object : ICallback{
            override fun onRefresh(packets: MutableList<LocalPacket>?) {
                val data: MutableList<DownOfflineLangItem> = ArrayList()
                packets?.forEach {
                    val down = DownOfflineLangItem()
                    down.packet = it
                    down.eidtState = 0
                    data.add(down)
                }
                offLanguageManagerAdapter?.refresh(data)
            }

            override fun onUpdate(state: Int) {
            }

            override fun onError(packet: Packet?, state: Int) {
            }

        })
    }

    override fun release() {
    }

    override fun refresh() {
    }

    override fun pause() {
    }
    /**
     * Returns null when there is no manager. It returns an empty list when the manager's
     * packetList is null or empty.
     */
    private fun getPacketList(): List<DownOfflineLangItem>? {
        if (localManager != null) {
            val list: List<LocalPacket?>? = localManager?.packetList
            val down: MutableList<DownOfflineLangItem> = ArrayList()
            list?.forEach {
                val d = DownOfflineLangItem()
                d.eidtState = 0
                d.packet = it
                down.add(d)
            }
            return down
        }
        return null
    }
}
