/*
 * Lists the configured offline language pairs, marks the pair that matches the ids from the
 * launching intent, and returns the tapped pair to the caller. initData creates the adapter and
 * reads the ids, and initViews then uses both. If the adapter has not been created yet, the list
 * gets no adapter and is not filled. initEvent wires the back button, the list taps and the
 * manager link. A tapped pair is returned only when both of its languages have a packet in state
 * 4. Otherwise the manager screen opens and this screen stays open.
 */
package com.fenrorex.t3.chat.language

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.t3.chat.entity.OffLineLanguageEntity
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.utils.ConfigUtils

class OffLanguageSelectActivity : BaseActivity<IPresenter>() {


    private var lvContent: ListView? = null
    private var adapter: OffLanguageAdapter? = null

    /**
     * These ids are read from the intent in initData and are only used to decide which pair in the
     * list is shown as checked.
     */
    private var fromId: Int? = null
    private var toId: Int? = null

    override fun setContentView(): Int = R.layout.t3_chat_activity_offline_language_select

    override fun initViews(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_title).text = resources.getText(R.string.t3_chat_language_select)

        lvContent = findViewById(R.id.lv_content)
        lvContent?.adapter = adapter
        // The ids are turned into strings, such as "0" and "3", because getItems compares them
        // against config ids as strings.
        adapter?.refresh(getItems(OffLineLanguageEntity(fromId.toString(), toId.toString(), null)).toMutableList())
    }

    override fun initData() {
        adapter = OffLanguageAdapter(this@OffLanguageSelectActivity)
        fromId = intent.getIntExtra(REQUEST_CHOICEOFFLINELANG_FROM, 0)
        // If the extras are absent, the source defaults to 0 and the target defaults to 3.
        toId = intent.getIntExtra(REQUEST_CHOICEOFFLINELANG_TO, 3)
    }

    override fun initPresenter(): IPresenter? = null

    override fun initEvent() {

        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener { finish() }

        // The tapped row's entity is passed to selectOfflineLang. The non-null assertions throw if
        // initViews or initData has not set these fields.
        lvContent!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = adapter!!.getItem(position)
            selectOfflineLang(item)
        }

        findViewById<TextView>(R.id.tv_off_manager).setOnClickListener {
            val intent = Intent(this@OffLanguageSelectActivity, OffLanguageManagerActivity::class.java)
            startActivity(intent)
        }

    }

    override fun refresh() {

    }

    override fun pause() {
    }

    override fun release() {

    }


    /**
     * 转换items
     */
    private fun getItems(item: OffLineLanguageEntity): List<OffLineLanguageEntity> {
        val localConfigList = ConfigUtils.getOfflineConfigList(this@OffLanguageSelectActivity)
        val offLineLanguageEntityList = arrayListOf<OffLineLanguageEntity>()
        if (localConfigList != null) {
            // Each config pair maps to one entity, in the same order. A null config list gives an
            // empty list, so no row is checked.
            localConfigList.mapTo(offLineLanguageEntityList) {
                val offLineLanguageEntity = OffLineLanguageEntity()
                offLineLanguageEntity.fromLanguageId = it.from.id.toString()
                offLineLanguageEntity.toLanguageId = it.to.id.toString()
                var check = false
                // A row is checked when its ids match the requested pair in either direction. For
                // example, a request of "3" to "0" also checks the config pair 0 to 3.
                if (it.from != null && it.to != null && item.fromLanguageId != null && item.toLanguageId != null) {
                    if (it.from.id.toString().equals(item.fromLanguageId) && it.to.id.toString().equals(item.toLanguageId)) {
                        check = true
                    }
                    if (!check) {
                        if (it.from.id.toString().equals(item.toLanguageId) && it.to.id.toString().equals(item.fromLanguageId)) {
                            check = true
                        }
                    }
                }
                offLineLanguageEntity.isCheck = check
                return@mapTo offLineLanguageEntity
            }
        }
        return offLineLanguageEntityList
    }

    /**
     * 离线语言选中
     */
    private fun selectOfflineLang(item: OffLineLanguageEntity?) {
        if (item != null) {
            // The string ids are parsed back to Int to look up packets. A non-numeric id would
            // throw NumberFormatException here.
            val fromPacket: LocalPacket? = OfflineUtils.getPacket(this@OffLanguageSelectActivity, item.fromLanguageId!!.toInt())
            val toPacket: LocalPacket? = OfflineUtils.getPacket(this@OffLanguageSelectActivity, item.toLanguageId!!.toInt())
            // Both the source and target packets must exist and report state 4 before the pair can
            // be returned.
            if (fromPacket != null && fromPacket.state == 4 && toPacket != null && toPacket.state == 4) {
                val intent = Intent()
                // Ids are sent back as ints, as the caller reads them with getIntExtra.
                intent.putExtra(RESULT_CHOICEOFFLINELANG_FROM, item.fromLanguageId!!.toInt())
                intent.putExtra(RESULT_CHOICEOFFLINELANG_TO, item.toLanguageId!!.toInt())
                // RESULT_OK carries the two ids under the result keys, and finish then delivers
                // them to the caller.
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // The manager screen is opened without calling finish, so this list is still there
                // when the user comes back.
                startActivity(Intent(this@OffLanguageSelectActivity, OffLanguageManagerActivity::class.java))
            }
        } else {
            // A null item only logs and leaves the screen unchanged.
            LogUtils.d("langitem is null")
        }

    }


    /**
     * The request keys are read in initData, and the result keys are written in selectOfflineLang.
     */
    companion object {

        /**
         * 请求选择离线语言
         */
        val REQUEST_CHOICEOFFLINELANG_FROM = "request_choicofflinelanguagefrom"
        val REQUEST_CHOICEOFFLINELANG_TO = "request_choicofflinelanguageto"

        /**
         * 关闭选择离线语言
         */
        val RESULT_CHOICEOFFLINELANG_FROM = "result_choicofflinelanguagefrom"
        val RESULT_CHOICEOFFLINELANG_TO = "result_choicofflinelanguageto"
    }

}
