/*
 * Lets the user pick one language from a list and returns its id to the caller as RESULT_OK.
 * initData turns intent extras into LanguageItem rows through toItem. initViews shows those rows
 * either in the order they were built or in a saved order, with the checked language on top. A
 * click moves the picked row to the front and saves the id order as a comma-joined preference
 * string. The screen then closes with the result, unless the exclusion rule blocks that pair of
 * ids.
 */
package com.fenrorex.t3.chat.language

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.fenrorex.bridge.arouterservice.setting.SystemLanguageService
import com.fenrorex.chat.offline.entity.LanguageItem
import com.fenrorex.offline_language_manager.manager.MyUtils
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.PrefsUtil

/**
 * 选择语言activity
 */
class LanguageSelectActivity : BaseActivity<IPresenter>()
{

    private var adapter: LanguageAdapter? = null
    private var data: List<LanguageItem>? = null
    private var exclusion: Boolean = false
    private var exclusionLangId = -1
    private var newData: List<LanguageItem>? = null
    /**
     * Starts as the caller's checked id, or 0 when absent. It is replaced by the clicked id before
     * the row is moved, so changeLanguagePosition finds the clicked row.
     */
    private var checkId: Int = 0

    private var newLan :MutableList<Language>? =null

    override fun setContentView(): Int = R.layout.t3_chat_activity_language_select

    override fun initData()
    {
        newData = ArrayList()
        checkId = intent.getIntExtra(EXTRA_CHECK_LANG_ID, 0)
        val allLangs = intent.getIntegerArrayListExtra(EXTRA_ALL_LANG_ID)
        exclusion = intent.getBooleanExtra(EXTRA_EXCLUSION, false)
        if (exclusion)
        {
            exclusionLangId = intent.getIntExtra(EXTRA_EXCLUSION_LANG_ID, -1)
        }
        // A non-empty id list from the caller limits the rows to those ids; otherwise every
        // configured language is listed. Languages with no flag are dropped in toItem.
        data = if (allLangs != null && allLangs.size > 0) getAllLanguage(allLangs!!, checkId) else getAllLanguage(checkId)
        adapter = LanguageAdapter(this@LanguageSelectActivity)
    }

    override fun initViews(savedInstanceState: Bundle?)
    {
        findViewById<TextView>(R.id.tv_title).text = resources.getText(R.string.t3_chat_language_select)
        findViewById<ListView>(R.id.lv_content).adapter = adapter
        val prefs = PrefsUtil.getPrefs(this@LanguageSelectActivity, CHAT_SELECT_LANGUAGE, "")
       // With no saved order the rows keep their built order. This needs initData to have set data
       // and adapter first.
       if (prefs.isNullOrEmpty()){
           adapter?.refresh(data)
       }else{

           // The checked language is removed and put back at index 0, so it heads the list
           // whatever its saved position.
           newLan = resolveSort()

           MyUtils.removeLanguage(newLan!!, ConfigUtils.getLanguage(this,checkId))
           newLan?.add(0,ConfigUtils.getLanguage(this,checkId)!!)
           adapter?.refresh(languageToItem(newLan!!,checkId))
       }
    }

    override fun initEvent()
    {
        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                finish()
            }
        })

        findViewById<ListView>(R.id.lv_content).setOnItemClickListener { parent, view, position, id ->
            val item = parent.adapter.getItem(position) as LanguageItem
            checkId = item.id
            // checkId already holds the clicked id, so this moves the clicked row to the front and
            // saves the order before the result is decided.
            changeLanguagePosition(ConfigUtils.getLanguage(this,item.id)!!)
            if (exclusion)
            {
                // && binds tighter than ||: with excluded id 108, any pick but 0 matches, and
                // picking 108 matches unless the excluded id is 0. A match leaves the screen open
                // with no result. For example, excluded 108 and picked 5 stays open, while
                // excluded 108 and picked 0 returns 0.
                if (exclusionLangId == 108 && item.id != 0 || item.id == 108 && exclusionLangId != 0)
                {
                } else
                {
                    //正常选择返回接口
                    val data = Intent()
                    data.putExtra(EXTRA_CHECK_LANG_ID, item.id)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            } else
            {
                //正常选择返回接口
                val data = Intent()
                data.putExtra(EXTRA_CHECK_LANG_ID, item.id)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    override fun pause()
    {

    }

    override fun release()
    {
    }

    override fun refresh()
    {

    }

    override fun initPresenter(): IPresenter? = null

    /**
     * 从给定list里获取所有语言数据
     */
    private fun getAllLanguage(allLang: ArrayList<Int>, checkId: Int): List<LanguageItem>
    {
        // Rows follow the order of ConfigUtils.getLanguages, not the caller's list, because the
        // outer loop walks the configured languages and the inner one only tests membership. An id
        // listed twice yields two rows.
        val items = mutableListOf<LanguageItem>()
        val languages = ConfigUtils.getLanguages(this)
        // On any exception the walk stops and the rows gathered so far are returned.
        try
        {
            (0 until languages!!.size()).forEach {
                val l = languages.valueAt(it)
                l ?: return@forEach
                allLang ?: return@forEach
                allLang.forEach {
                    if (it != l.id) return@forEach
                    val langItem = toItem(l, l.id == checkId)
                    langItem ?: return@forEach
                    items.add(langItem)
                }
            }
        } catch (e: Exception)
        {
            e.printStackTrace()
        }
        return items
    }

    /**
     * 从给定list里获取所有语言数据
     */
    private fun languageToItem(allLang: List<Language>?, checkId: Int): List<LanguageItem>
    {
        val items = mutableListOf<LanguageItem>()
        allLang?.forEach {
            val langItem = toItem(it, it.id == checkId)
            langItem ?: return@forEach
            items.add(langItem)
        }
        return items
    }

    /**
     * 获取所有语言数据
     */
    private fun getAllLanguage(checkId: Int): List<LanguageItem>
    {
        val items = ArrayList<LanguageItem>()
        val languages = ConfigUtils.getLanguages(this)!!
        (0..languages.size()-1).forEach {
            val l = languages.valueAt(it)
            l ?: return@forEach
            val langItem = toItem(l, l.id == checkId)
            langItem ?: return@forEach
            items.add(langItem)
        }
        return items
    }

    /**
     * 语言model转Item
     */
    private fun toItem(language: Language?, check: Boolean): LanguageItem? {
        // Returns null when the language is null or has no flag, and callers skip such rows.
        language ?: return null
        val flag = ConfigUtils.getFlag(this, language.id)
        flag ?: return null
        var item: LanguageItem? = null
        // The system language string is compared with six resource strings. Each match picks its
        // own flag subtitle field, and a missing field falls back to language.name.
        val localLanguage = SystemLanguageService.getSystemLanguage()
        if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_yuenanyu)) {
            item = LanguageItem(language.id, flag.name ?: language.name, flag.subname_vi ?: language.name, check)
        } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_hanyu)) {
            item = LanguageItem(language.id, flag.name ?: language.name, flag.subname_ko ?: language.name, check)
        } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_japan)) {
            item = LanguageItem(language.id, flag.name ?: language.name, flag.subname_ja ?: language.name, check)
        } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_en)) {
            item = LanguageItem(language.id, flag.name ?: language.name, flag.subname_en ?: language.name, check)
        } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_zh)) {
            item = LanguageItem(language.id, flag.name ?: language.name, flag.subname_zh ?: language.name, check)
        } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_zh_tw)) {
            item = LanguageItem(language.id, flag.name ?: language.name, flag.subname_tw ?: language.name, check)
        } else {
            // With no match, the title falls back to language.subname instead of language.name,
            // and the subtitle uses subname_tw.
            item = LanguageItem(language.id, flag.name ?: language.subname, flag.subname_tw ?: language.name, check)
        }
        return item
    }

    /**
     * 改变匹配的语言位置
     */
    private fun changeLanguagePosition(language: Language) {
        // Works on a copy of the adapter's rows, so only the saved order changes here, not the
        // list on screen.
        val da = adapter?.getData()?.toMutableList() ?: return
        for (i in 0..da.size - 1) {
            // Only the first row with the clicked id moves, rebuilt with check true. If no row
            // matches, the order is saved unchanged.
            if (da[i].id == checkId) {
                da.removeAt(i)
                val item = toItem(language, language.id == checkId)!!
                da.add(0, item)
                break
            }
        }
        saveLanguagePosition(da)
    }

    /**
     * 保存语言位置
     */
    private fun saveLanguagePosition(ls: List<LanguageItem>?) {
        if (ls == null) return
        if(ls.isEmpty()) return
        val buffer = StringBuffer()
        ls.forEach {
            buffer.append("${it.id},")
        }
        // Drops the trailing comma: ids 3, 7, 1 build "3,7,1," and are stored as "3,7,1".
        PrefsUtil.setPrefs(this, CHAT_SELECT_LANGUAGE, buffer.toString().substring(0, buffer.length - 1))
    }

    /**
     * 解析
     */
    private fun resolveSort(): MutableList<Language> {
        val ls = mutableListOf<Language>()
        val language = PrefsUtil.getPrefs(this, CHAT_SELECT_LANGUAGE, "")
        val ids: ArrayList<String> = ArrayList()
        if (!TextUtils.isEmpty(language)) {
            for (id in language.split(",".toRegex()).dropLastWhile { it.isEmpty() }) {
                ids.add(id)
            }
        }
        // A saved order whose id count differs from the current rows is cleared, and the rows' own
        // order is used instead.
        if (ids.size != data?.size)
        {
            PrefsUtil.setPrefs(this@LanguageSelectActivity, CHAT_SELECT_LANGUAGE, "")
            data?.forEach {
                ls.add(ConfigUtils.getLanguage(this, it.id)!!)
            }
            return ls
        }
        data?.let {
            // Saved ids set the order: "7,3" with rows 3 and 7 gives 7 then 3. An id with no
            // matching row adds nothing.
            repeat(ids.size) { i ->
                it.forEach { l ->
                    if (ids[i].toInt() == l.id) {
                        ls.add(ConfigUtils.getLanguage(this, l.id)!!)
                    }
                }
            }
        }
        return ls
    }
    /**
     * Keys for the intent extras read in initData and returned on click, plus the preference key
     * for the saved order.
     */
    companion object
    {
        //选中的语言id
        val EXTRA_CHECK_LANG_ID = "CheckedLangId"
        val EXTRA_HISTORY_LANG_ID = "HistoryLangId"
        //所有语言id
        val EXTRA_ALL_LANG_ID = "allLangId"
        val EXTRA_TITLE_NAME = "TitleName"
        //屏蔽的语言id
        val EXTRA_EXCLUSION_LANG_ID = "entherLangId"
        //是否需要屏蔽语言
        val EXTRA_EXCLUSION = "exclusion"
        val HAS_HOT_LANGUAGE = "has_not_language"
        /**排序SP**/
        private val CHAT_SELECT_LANGUAGE = "chat_select_language"
    }

}
