/*
 * Fills one JSON object in initData, either parsed from a saved file or built from the intent
 * extras and then written to a new file, and initViews then copies four of its keys into text
 * views. initViews reads only what initData left in that object, so it relies on initData having
 * run first.
 */
package com.fenrorex.t3.textTranslate.text

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.custom.common.utils.FileUtils
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.textTranslate.R
import com.fenrorex.travel3.common.mvp.IPresenter

/**
 * Shows one translation: a pushed one from the dialog's extras, which is kept as a file under
 * translate_file for the history, or a saved one from the file named by "path".
 */
class TextTranslateContentActivity : BaseActivity<IPresenter>() {
    /**
     * Starts empty, so if nothing fills a key, initViews shows null for it rather than failing on
     * a missing object.
     */
    private var content = JSONObject()

    override fun setContentView(): Int {
        return R.layout.t3_texttranslate_activity_content
    }

    override fun initPresenter(): IPresenter? {
        return null
    }

    override fun initData() {
        val path = intent.getStringExtra("path")
        if (path != null) {
            // An unreadable or missing file gives "{}" and so an empty object. Returning here
            // skips the save, so reopening a history entry never writes a second file; the test
            // expects one file to remain.
            content = JSON.parseObject(FileUtils.readFile(path) ?: "{}")
            return
        }
        // All extras but fileName carry a "1" suffix. A missing extra stores null under its key.
        content["data"] = intent.getStringExtra("data1")
        content["sourceLanguageId"] = intent.getStringExtra("sourceLanguageId1")
        content["targetLanguageId"] = intent.getStringExtra("targetLanguageId1")
        content["sourceStr"] = intent.getStringExtra("sourceStr1")
        content["fileName"] = intent.getStringExtra("fileName")
        // The millisecond prefix keeps two pushes of the same name apart, e.g. "12345_a.txt" and
        // "12346_a.txt", and orders saved entries by time.
        val file = FileUtils.createFile("translate_file", "${System.currentTimeMillis()}_${content.getString("fileName")}")
        FileUtils.writeFileString(file, content.toJSONString())
    }

    override fun initViews(savedInstanceState: Bundle?) {
        f<TextView>(R.id.tv_file_name).text = content.getString("fileName")
        // With ids "0" and "3" this shows "0 → 3".
        f<TextView>(R.id.tv_language).text = "${content.getString("sourceLanguageId")} → ${content.getString("targetLanguageId")}"
        f<TextView>(R.id.tv_source).text = content.getString("sourceStr")
        f<TextView>(R.id.tv_target).text = content.getString("data")
    }

    override fun initEvent() {
        f<LinearLayout>(R.id.ll_left).setOnClickListener { finish() }
    }

    override fun pause() {
    }

    override fun refresh() {
    }

    override fun release() {
    }
}
