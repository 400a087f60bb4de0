package com.fenrorex.t3.chat.base

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView

/**
 * Base ListView adapter over a nullable list; each entry of resourceId is the layout for the view
 * type equal to its index.
 */
abstract class CommonDataAdapter<T> : BaseAdapter {
    protected var datas: MutableList<T>? = null
    protected var context: Context? = null
    private var resourceId: IntArray? = null

    constructor(context: Context) {
        this.context = context
    }

    constructor(context: Context, data: MutableList<T>?, resourceId: IntArray) {
        this.datas = data
        this.context = context
        this.resourceId = resourceId
    }

    override fun getViewTypeCount(): Int {
        // Built with the one-argument constructor, resourceId stays null: one view type.
        return resourceId?.size ?: 1
    }

    /**
     * Always type 0, so only resourceId[0] is used unless a subclass overrides this and returns
     * values in 0 until resourceId.size.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getCount(): Int {
        return if (datas == null) 0 else datas!!.size
    }

    override fun getItem(position: Int): T {
        return datas!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var holder: CommonViewHolder? = null

        // The holder comes only from the layout whose index equals the item's type; a type outside
        // the array leaves holder null and the final !! throws.
        for (i in resourceId!!.indices) {
            if (getItemViewType(position) == i) {
                holder = getViewHolder(context, parent, convertView, resourceId!![i])
                convert(i, holder, datas!![position], position)
            }
        }

        return holder!!.convertView
    }

    abstract fun convert(type: Int, holder: CommonViewHolder, data: T, position: Int)

    private fun getViewHolder(context: Context?, group: ViewGroup, v: View?, resId: Int): CommonViewHolder {
        return CommonViewHolder.get(context, v, group, resId)
    }

    fun getData(): MutableList<T>? {
        return datas
    }

    fun add(t: T) {
        if (datas == null) {
            datas = ArrayList()
        }
        datas!!.add(t)
        notifyDataSetChanged()
    }

    fun addAll(t: List<T>) {
        if (datas == null) {
            datas = ArrayList()
        }
        datas!!.addAll(t)
        notifyDataSetChanged()
    }

    fun addIndex(t: T, index: Int) {
        if (datas == null) {
            datas = ArrayList()
        }
        datas!!.add(index, t)
        notifyDataSetChanged()
    }

    fun setData(t: T, index: Int) {
        if (datas == null) {
            datas = ArrayList()
        }
        datas!![index] = t
        notifyDataSetChanged()
    }

    /**
     * Removes by position, the highest first so the lower positions still point at their items;
     * equal items at positions not listed stay.
     */
    fun removeIndexList(index: List<Int>) {
        for (it in index.sortedDescending()) {
            datas!!.removeAt(it)
        }
        notifyDataSetChanged()
    }

    fun remove(index: Int) {
        datas!!.removeAt(index)
        notifyDataSetChanged()
    }

    fun remove(t: T) {
        datas!!.remove(t)
        notifyDataSetChanged()
    }

    fun clear() {
        datas?.clear()
        notifyDataSetChanged()
    }

    /**
     * With an existing list, a null d adds nothing; with no list, d itself becomes the backing
     * list and later add calls change the caller's list.
     */
    fun loadMore(d: MutableList<T>?) {

        if (datas != null) {
            datas!!.addAll(d.orEmpty())
        } else if (d != null) {
            datas = d
        }

        notifyDataSetChanged()
    }

    fun refresh(d: MutableList<T>?) {
        datas = d
        notifyDataSetChanged()
    }

    /**
     * Rebinds only a row that is on screen and skips notifyDataSetChanged; an off-screen row only
     * takes the new data in datas, shown when it is scrolled back.
     */
    fun refreshItem(lv: ListView, position: Int, d: T) {
        LogUtils.d("TAG", "refreshItem---")
        val first = lv.firstVisiblePosition
        val last = lv.lastVisiblePosition
        if (first <= position && last >= position) {
            // Child views are numbered from the first visible row, e.g. position 12 with first 10
            // is child 2.
            val view = lv.getChildAt(position - first)
            val viewHolder = view.tag as CommonViewHolder
            for (i in resourceId!!.indices)
                if (getItemViewType(position - first) == i)
                    convert(getItemViewType(position), viewHolder, d, position)
        }
        if (position >= 0) {
            datas!![position] = d
        }
    }

}
