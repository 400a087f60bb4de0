/*
 * Pairs each inflated row layout with a holder. The constructor inflates the layout and stores the
 * holder as the view's tag, and get reads that tag back when a recycled view is passed in. Child
 * views are looked up once and cached by id, and the setters return the holder so calls can be
 * chained.
 */
package com.fenrorex.t3.chat.base

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.ref.WeakReference

class CommonViewHolder(val context: Context?, group: ViewGroup?, resourceId: Int?) {
    private var views: SparseArray<WeakReference<View>>? = null
    var convertView: View? = null

    companion object {

        /**
         * resId is used only when view is null. A recycled view returns the holder it was built
         * with, whatever layout resId names, so only views of the same layout should be passed
         * back.
         */
        fun get(context: Context?, view: View?, group: ViewGroup, resId: Int?): CommonViewHolder {
            val holder: CommonViewHolder
            if (view == null) {
                holder = CommonViewHolder(context, group, resId)
            } else {
                holder = view.tag as CommonViewHolder
            }
            return holder
        }
    }

    init {
        this.views = SparseArray()
        val inflater = LayoutInflater.from(this.context)
        // Inflates with the parent for layout params but without attaching, leaving that to the
        // caller; the tag set next is what get reads back.
        this.convertView = inflater.inflate(resourceId!!, group, false)
        this.convertView!!.tag = this
    }

    fun <T : View> getViewByResourceId(resourceId: Int): T? {
        // Ids that findViewById does not find are never cached, so each later call for them
        // searches again and returns null.
        val weak = views!!.get(resourceId)
        var view: View? = null
        if (weak == null) {
            view = convertView!!.findViewById(resourceId)
            if (view != null) {
                views!!.put(resourceId, WeakReference(view))
            }
        } else {
            view = weak.get()
        }
        // The cast is unchecked, so a wrong T fails where the caller uses the result, not here.
        return view as T?
    }

    fun setOnClickListener(resourceId: Int, listener: android.view.View.OnClickListener): CommonViewHolder {
        getViewByResourceId<View>(resourceId)!!.setOnClickListener {
            listener.onClick(it)
        }
        return this
    }

    fun setOnLongClickListener(resourceId: Int, listener: android.view.View.OnLongClickListener): CommonViewHolder {
        getViewByResourceId<View>(resourceId)!!.isLongClickable = true
        getViewByResourceId<View>(resourceId)!!.setOnLongClickListener(listener)
        return this
    }

    fun setText(resourceId: Int, textResourceId: Int): CommonViewHolder {
        // Throws if the view is missing, unlike the String overload below, which skips it.
        getViewByResourceId<TextView>(resourceId)!!.setText(context!!.getString(textResourceId))
        return this
    }

    fun setText(resourceId: Int, text: String): CommonViewHolder {
        getViewByResourceId<TextView>(resourceId)?.setText(text)
        return this
    }


}
