/*
 * Lets the user pick one language from a list and hands its id back to the caller as the activity
 * result. initData reads the checked id, an optional list of allowed ids and an optional exclusion
 * id from the intent, and builds the offered items. initViews shows them either as built or in the
 * comma-separated id order stored under a preference key, with the checked language moved first.
 * Clicking an item moves it to the front of that stored order, then returns RESULT_OK with its id
 * and finishes, unless the exclusion rule rejects the pick. The views and the click handler rely
 * on data, checkId and adapter being set in initData.
 */
package com.fenrorex.t3.chat.language

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.fenrorex.bridge.arouterservice.setting.SystemLanguageService
import com.fenrorex.chat.offline.entity.LanguageItem
import com.fenrorex.chat.util.MyUtils
import com.fenrorex.moui.common.utils.SpUtil
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils

class LanguageSelectActivity : BaseActivity<IPresenter>() {
    /**
     * Items offered, in the order initData builds them; resolveSort checks the stored order
     * against these ids.
     */
    private var data: List<LanguageItem>? = null
    private var newData: List<LanguageItem>? = null
    /**
     * Starts as the intent's EXTRA_CHECK_LANG_ID and is replaced by the clicked id before
     * changeLanguagePosition runs, which searches for it.
     */
    private var checkId = 0
    private var adapter: LanguageAdapter? = null
    /**
     * Set from EXTRA_EXCLUSION; exclusionLangId is read only when this is true, and otherwise
     * stays -1.
     */
    private var exclusion = false
    private var exclusionLangId = -1
    /**
     * Languages in stored order with the checked one first; set only when a stored order exists.
     */
    private var newLan: MutableList<Language>? = null
    
    override fun setContentView(): Int {
        return R.layout.t3_chat_activity_language_select
    }

    override fun initData() {
        newData = ArrayList()
        // A missing EXTRA_CHECK_LANG_ID yields 0, so an item is checked only if a language has id
        // 0.
        val id = intent.getIntExtra(EXTRA_CHECK_LANG_ID, 0)
        val ids = intent.getIntegerArrayListExtra(EXTRA_ALL_LANG_ID)
        exclusion = intent.getBooleanExtra(EXTRA_EXCLUSION, false)
        if (exclusion) {
            exclusionLangId = intent.getIntExtra(EXTRA_EXCLUSION_LANG_ID, -1)
        }
        // A non-empty EXTRA_ALL_LANG_ID limits the list to those ids; a missing or empty list
        // offers every configured language.
        data = if (null != ids && ids!!.size > 0) getAllLanguage(ids, id) else getAllLanguage(id)
        checkId = id
        adapter = LanguageAdapter(this@LanguageSelectActivity)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        val tvTitle = f(R.id.tv_title) as TextView
        tvTitle.text = resources.getText(R.string.t3_chat_language_select)
        val lvContent = f(R.id.lv_content) as ListView
        lvContent.adapter = adapter

        val value=  SpUtil.getString(this, CHAT_SELECT_LANGUAGE)
        // With no stored order, data is shown as built. resolveSort clears the preference on a
        // mismatch, which sends later opens back to this branch.
        if (value == null||TextUtils.isEmpty(value)) {
            adapter?.refresh(data?.toMutableList())
        } else {
            // For example, a stored order of "7,3,5" with checkId 5 gives [7,3,5] from
            // resolveSort, and [5,7,3] after the two lines below.
            newLan = resolveSort()
            MyUtils.removeLanguage(newLan!!, ConfigUtils.getLanguage(this, checkId))
            newLan?.add(0, ConfigUtils.getLanguage(this, checkId)!!)
            adapter?.refresh(languageToItem(newLan!!, checkId).toMutableList())

        }
    }

    override fun initEvent() {
        val llLeft = f(R.id.ll_left) as LinearLayout
        llLeft.setOnClickListener { finish() }
        val lvContent = f(R.id.lv_content) as ListView
        lvContent.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = parent.getAdapter().getItem(position) as LanguageItem
            // This must be set before changeLanguagePosition, which looks up the clicked id
            // through checkId.
            checkId = item.getId()
            //刷新语言
            val ll =ConfigUtils.getLanguage(this, item.getId())
            // The new order is saved before the exclusion check, so a rejected click still moves
            // the item to the front of the stored order.
            changeLanguagePosition(ll!!)
            if (exclusion) {
                // && binds tighter than ||. The click is ignored when the exclusion id is 108 and
                // the pick is not 0, or when the pick is 108 and the exclusion id is not 0. For
                // example, exclusion 108 with pick 5 returns early, while pick 0 passes.
                if (exclusionLangId == 108 && item.getId() != 0 || item.getId() == 108 && exclusionLangId != 0) {
                    return@OnItemClickListener
                }
                val intent = Intent()
                intent.putExtra(EXTRA_CHECK_LANG_ID, item.getId())
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                val intent = Intent()
                intent.putExtra(EXTRA_CHECK_LANG_ID, item.getId())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun refresh() {

    }

    override fun pause() {

    }

    override fun release() {

    }

    override fun initPresenter(): IPresenter? {
        return null
    }

    /**
     * Keeps only languages whose id appears in allLang. The order follows the
     * ConfigUtils.getLanguages collection, not allLang, and an id listed twice adds its item
     * twice.
     */
    private fun getAllLanguage(allLang: ArrayList<Int>, checkId: Int): List<LanguageItem> {
        val data = ArrayList<LanguageItem>()
        val languages = ConfigUtils.getLanguages(this)
        for (i in 0..languages!!.size() - 1) {
            val language = languages.valueAt(i)
            if (language != null) {
                for (id in allLang) {
                    // only languages listed in allLang are offered
                    if (id == language.id) {
                        val item = toItem(language, language.id == checkId)
                        data.add(item!!)
                    }
                }
            }
        }
        return data
    }

    /**
     * Each language becomes an item, checked when its id equals checkId; a null list gives an
     * empty result.
     */
    private fun languageToItem(ls: List<Language>?, checkId: Int): List<LanguageItem> {
        val data = ArrayList<LanguageItem>()
        if (ls == null) {
            return data
        }
        for (i in ls.indices) {
            val language = ls[i]
            val item = toItem(language, language.id == checkId)
            data.add(item!!)
        }
        return data
    }

    /**
     * Every non-null configured language becomes an item, in the collection's index order.
     */
    private fun getAllLanguage(checkId: Int): List<LanguageItem> {
        val data = ArrayList<LanguageItem>()
        val languages = ConfigUtils.getLanguages(this)
        for (i in 0..languages!!.size() - 1) {
            val language = languages.valueAt(i)
            if (language != null) {
                val item = toItem(language, language.id == checkId)
                data.add(item!!)
            }
        }
        return data
    }

    /**
     * Returns null when the language is null or ConfigUtils has no flag for its id. Otherwise the
     * main name is the flag's name, falling back to the language's name. The second label comes
     * from comparing the system language with a run of string resources. Each branch reads one
     * subname field of the flag and falls back to language.getName(). When no resource matches,
     * the main name falls back to language.getSubname() and the second label reads
     * getSubname_tw().
     */
    private fun toItem(language: Language?, check: Boolean): LanguageItem? {
        var item: LanguageItem? = null
        if (null != language) {
            val flag = ConfigUtils.getFlag(this, language.id) ?: return null

            val localLanguage = SystemLanguageService.getSystemLanguage()
            if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_yuenanyu)) {
                //当前本地语言
                item = LanguageItem(language.id, if (flag.getName() == null) language.getName() else flag.getName(), if (flag.getSubname_vi() == null) language.getName() else flag.getSubname_vi(), check)
            } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_hanyu)) {
                //当前本地语言
                item = LanguageItem(language.id, if (flag.getName() == null) language.getName() else flag.getName(), if (flag.getSubname_ko() == null) language.getName() else flag.getSubname_ko(), check)
            } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_japan)) {
                //当前本地语言
                item = LanguageItem(language.id, if (flag.getName() == null) language.getName() else flag.getName(), if (flag.getSubname_ja() == null) language.getName() else flag.getSubname_ja(), check)
            } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_en)) {
                //当前本地语言
                item = LanguageItem(language.id, if (flag.getName() == null) language.getName() else flag.getName(), if (flag.getSubname_en() == null) language.getName() else flag.getSubname_en(), check)
            } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_zh)) {
                //当前本地语言
                item = LanguageItem(language.id, if (flag.getName() == null) language.getName() else flag.getName(), if (flag.getSubname_zh() == null) language.getName() else flag.getSubname_zh(), check)
            } else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_zh_tw)) {
                //当前本地语言
                item = LanguageItem(language.id, if (flag.getName() == null) language.getName() else flag.getName(), if (flag.getSubname_tw() == null) language.getName() else flag.getSubname_tw(), check)
            } else {
                //当前本地语言
                item = LanguageItem(language.id, if (flag.getName() == null) language.getSubname() else flag.getName(), if (flag.getSubname_tw() == null) language.getName() else flag.getSubname_tw(), check)
            }
        }

        return item
    }

    /**
     * Works on a copy of the adapter data, so the list on screen is not changed; only the stored
     * order is rewritten. For example, [3,5,7] with checkId 7 saves "7,3,5". If checkId is not
     * found, the order is saved unchanged.
     */
    private fun changeLanguagePosition(language: Language) {
        val da = adapter?.getData()?.toMutableList()

        if (null != da) {
            var i = 0
            val size = da.size
            while (i < size) {
                if (da.get(i).id == checkId) {
                    da.removeAt(i)
                    // The item is rebuilt from the clicked language, so it is checked. The other
                    // items keep their old flags, but only their ids are saved.
                    val item = toItem(language, language.id == checkId)
                    da.add(0, item!!)
                    break
                }
                i++
            }
            saveLanguagePosition(da)
        }
    }

    /**
     * Null or empty input writes nothing and keeps any earlier order. The ids are joined with
     * commas and the trailing comma is cut off: [7,3,5] builds "7,3,5," and stores "7,3,5".
     */
    private fun saveLanguagePosition(ls: List<LanguageItem>?) {
        if (ls == null || ls.size == 0) {
            return
        }
        val languageIds = StringBuffer()
        for (de in ls) {
            languageIds.append(de.id.toString() + ",")
        }
        SpUtil.setString(this, CHAT_SELECT_LANGUAGE, languageIds.toString().substring(0, languageIds.length - 1))

    }

    /**
     * Turns the stored id string back into Language objects, in the stored order when it still
     * matches data, or else in data's order.
     */
    private fun resolveSort(): MutableList<Language> {
        val ls = ArrayList<Language>()
        val lids = SpUtil.getString(this, CHAT_SELECT_LANGUAGE)
        val ids = ArrayList<String>()
        if (!TextUtils.isEmpty(lids)) {
            // dropLastWhile removes trailing empty pieces, so "7,3," splits into [7,3].
            val arr = lids.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
            for (str in arr) {
                ids.add(str)
            }
        }

        var i = 0
        val iMax = ids.size
        // The stored order is trusted only when its count equals the current list size and it
        // holds every offered id. On any mismatch the preference is cleared and the plain order of
        // data is used instead. This keeps a stale order from dropping or hiding languages after
        // the offered set changes.
        if (null == data || iMax != data!!.size || data!!.any { !ids.contains(it.getId().toString()) }) {
            SpUtil.setString(this, CHAT_SELECT_LANGUAGE, "")
            if(data!=null) {
                var it = data!!.iterator()
                while (it.hasNext()) {
                    var id = it.next()
                    ls .add(ConfigUtils.getLanguage(this, id.getId())!!)

                }
            }
            return ls

        }else {
            if(data!=null) {
                i = 0
                val iMax = ids.size
                // The outer loop walks the stored ids in order and the inner loop finds the
                // matching item in data, so the result follows the stored order. For example,
                // "7,3,5" with data [3,5,7] yields languages 7, 3, 5.
                while (i < iMax) {
                    var it = data!!.iterator()
                    while (it.hasNext()) {
                        var id = it.next()
                      if (ids.get(i).toInt() == id.getId() ) {
                          ls .add(ConfigUtils.getLanguage(this, id.getId())!!)
                      }

                    }

                    i++
                }
            }


        }
        return ls
    }
    /**
     * Intent extra keys shared with callers. CHAT_SELECT_LANGUAGE is private and names the
     * preference that holds the comma-separated id order.
     */
    companion object {
        val EXTRA_CHECK_LANG_ID = "CheckedLangId"
        val HAS_HOT_LANGUAGE = "has_not_language"
        val EXTRA_ALL_LANG_ID = "allLangId"
        val EXTRA_TITLE_NAME = "TitleName"
        private val CHAT_SELECT_LANGUAGE = "chat_select_language"
        val EXTRA_HISTORY_LANG_ID = "HistoryLangId"
        val EXTRA_EXCLUSION_LANG_ID = "entherLangId"
        val EXTRA_EXCLUSION = "exclusion"
    }
}
