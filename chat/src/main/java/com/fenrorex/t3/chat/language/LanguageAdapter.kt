/*
 * Binds LanguageItem rows for a language picker list: each row shows name and description, a
 * selection mark when checked, and a flag image loaded with Picasso if ConfigUtils finds a flag
 * for the item's id.
 */
package com.fenrorex.t3.chat.language

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.fenrorex.chat.offline.entity.LanguageItem
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.CommonDataAdapter
import com.fenrorex.t3.chat.base.CommonViewHolder
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.universal.utils.ConfigUtils
import com.squareup.picasso.Picasso

/**
 * Passes null as the initial data and a single layout id, so each row inflates the same item
 * layout.
 */
class LanguageAdapter(context: Context) : CommonDataAdapter<LanguageItem>(context, null, intArrayOf(R.layout.t3_chat_adapter_language_select_item)) {
    override fun convert(type: Int, holder: CommonViewHolder, data: LanguageItem, position: Int) {
        LogUtils.d("convert--->" + position)
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_desc, data.childName)

        // Checked rows take the white color resource as a drawable background, while unchecked
        // rows take it as a plain color.
        if (data.isChecked) {
            if ("yuenan".equals("t5_chat")) {
                val rl = holder.getViewByResourceId(R.id.rl) as RelativeLayout?

                rl?.background = ContextCompat.getDrawable(context!!, R.color.white)
            } else {
                val rl = holder.getViewByResourceId(R.id.rl) as RelativeLayout?
                rl?.background = ContextCompat.getDrawable(context!!, R.color.white)
            }
        } else {
            val rl = holder.getViewByResourceId(R.id.rl) as RelativeLayout?

            rl?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
        }

        // When the row is unchecked, the select icon is set to GONE, which also removes it from
        // the layout.
        holder.getViewByResourceId<View>(R.id.iv_select)?.visibility = if (data.isChecked) View.VISIBLE else View.GONE

        val flag = ConfigUtils.getFlag(context!!, data.id)
        // Without a flag, no image is loaded; if a load fails, Picasso shows the default language
        // icon.
        if (flag != null) {
            Picasso.with(context!!).load(flag.flag).error(R.mipmap.t3_chat_lang_default).into(holder.getViewByResourceId(R.id.iv) as ImageView?)
        }

    }


}
