/*
 * Binds each LanguageItem into the single row layout given to CommonDataAdapter. The name and
 * child name go into two text views, and isChecked sets the row background and whether the
 * selection icon shows. A flag image is looked up by the item's id through ConfigUtils.getFlag and
 * loaded with Picasso.
 */
package com.fenrorex.t3.chat.language

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.fenrorex.chat.offline.entity.LanguageItem
import com.fenrorex.t3.chat.BuildConfig
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.CommonDataAdapter
import com.fenrorex.t3.chat.base.CommonViewHolder
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.universal.utils.ConfigUtils
import com.squareup.picasso.Picasso

class LanguageAdapter(context: Context) : CommonDataAdapter<LanguageItem>(context, null, intArrayOf(
        R.layout.t3_chat_adapter_language_select_item)) {




    /**
     * The type argument goes unused because only one layout is registered. Each call rewrites
     * every view it touches, so a recycled holder gets this item's values rather than the ones
     * from its previous position.
     */
    override fun convert(type: Int, holder: CommonViewHolder, data: LanguageItem, position: Int) {
        LogUtils.d("convert--->$position")
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_desc, data.childName)
        if (data.isChecked) {
            if(BuildConfig.FLAVOR == "t5_chat") {
                val rl = holder.getViewByResourceId(R.id.rl) as RelativeLayout?
                rl?.background = ContextCompat.getDrawable(context!!, R.color.white)
            } else {
                val rl = holder.getViewByResourceId(R.id.rl) as RelativeLayout?
                rl?.background = ContextCompat.getDrawable(context!!, R.color.white)
            }
        } else {
            (holder.getViewByResourceId(R.id.rl) as RelativeLayout?)?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
        }

        // Visibility is set for both states, so a reused row never keeps the check icon of an item
        // that was selected earlier.
        holder.getViewByResourceId(R.id.iv_select)?.visibility = if (data.isChecked) View.VISIBLE else View.GONE
        val flag = ConfigUtils.getFlag(context!!, data.id)
        // When getFlag returns null, no image load starts for this row. If a load fails, Picasso
        // shows the default language drawable instead.
        flag?.run {
            Picasso
                    .with(context!!)
                    .load(flag.flag)
                    .error(R.mipmap.t3_chat_lang_default)
                    .into(holder.getViewByResourceId(R.id.iv) as ImageView?)
        }
    }


}
