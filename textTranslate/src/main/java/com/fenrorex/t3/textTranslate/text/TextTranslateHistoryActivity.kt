/*
 * Lists saved translation files from the translate_file folder under FileUtils.sdCardPath and
 * opens one when it is tapped. initData builds the HistoryAdapter and fills the list before
 * initViews binds both to the ListView. initEvent wires the edit toggle, the delete callback and
 * item clicks. Browsing and deleting share one flag, adapter.isDelete, and item clicks do nothing
 * while it is true.
 */
package com.fenrorex.t3.textTranslate.text

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.custom.common.utils.FileUtils
import com.fenrorex.t3.textTranslate.R
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.textTranslate.entity.HistoryEntity
import com.fenrorex.travel3.common.mvp.IPresenter

class TextTranslateHistoryActivity : BaseActivity<IPresenter>() {


    override fun initPresenter(): IPresenter? {
        return null
    }


    companion object {
        const val HISTORY_REQUEST = 1001
        const val HISTORY_RESULT = 1002
    }

    override fun setContentView(): Int {
        return R.layout.t3_texttranslate_activity_history
    }

    override fun initData() {
        adapter = HistoryAdapter(this)
        // A null directory result leaves the list empty. Null file entries are skipped, and files
        // are added in the reverse of the order getFiles returns them.
        if (FileUtils.getFiles("${FileUtils.sdCardPath}/translate_file") != null) {
            FileUtils.getFiles("${FileUtils.sdCardPath}/translate_file")?.reversed()?.forEach {
                if (it != null) {
                    val h = HistoryEntity()
                    // Only the absolute path is stored; the content screen receives it later as
                    // the "path" extra.
                    h.path = it.absolutePath
                    list.add(h)
                }
            }
        }
    }

    override fun initViews(bundle: Bundle?) {
        (f(R.id.ll_left) as LinearLayout).setOnClickListener {
            finish()
        }
        (f(R.id.tv_right) as TextView).text =if(adapter!!.isDelete){resources.getString(R.string.t3_texttranslate_cancel)}else{resources.getString(R.string.t3_texttranslate_edit)}
        listView = f(R.id.lv_content) as ListView
        listView?.adapter = adapter
        adapter?.refresh(list)
        // tv_empty is shown by the ListView whenever the adapter has no rows.
        listView?.emptyView = findViewById(R.id.tv_empty)
        if(list.size>0){
            (f(R.id.tv_right) as TextView).visibility = View.VISIBLE
        }else{
            (f(R.id.tv_right) as TextView).visibility = View.GONE
        }

    }

    override fun initEvent() {
        adapter?.deleteListener = object : HistoryAdapter.DeleteListener{
            override fun onDelete() {
                // After each deletion, the right-hand button is hidden once the adapter's count
                // reaches zero.
                if(adapter!!.getCount() > 0){
                    (f(R.id.ll_right) as LinearLayout).visibility = View.VISIBLE
                }else{
                    (f(R.id.ll_right) as LinearLayout).visibility = View.GONE
                }
            }

        }
        (f(R.id.ll_right) as LinearLayout).setOnClickListener {
            // Each tap flips delete mode and swaps the label to match.
            if(adapter!!.isDelete){
                (f(R.id.tv_right) as TextView).text =  resources.getString(R.string.t3_texttranslate_edit)
                adapter!!.isDelete = false
            }else{
                (f(R.id.tv_right) as TextView).text =  resources.getString(R.string.t3_texttranslate_cancel)
                adapter!!.isDelete = true
            }

        }
        listView?.setOnItemClickListener { parent, view, position, id ->
            if(adapter!!.isDelete){
                // In delete mode, item taps do not open the file.
                return@setOnItemClickListener
            }
            // The path is read from the tapped row's HistoryEntity.
            startActivity(Intent(this,TextTranslateContentActivity::class.java).putExtra("path",(parent.adapter.getItem(position) as HistoryEntity).path))

        }
    }

    override fun pause() {

    }

    override fun release() {


    }

    override fun refresh() {

    }

    /**
     * Filled once in initData. refresh does nothing, so the list does not change while this screen
     * stays open.
     */
    private val list = arrayListOf<HistoryEntity?>()
    private var listView: ListView? = null
    private var adapter: HistoryAdapter? = null

}
