/*
 * Fills one row of the language-selection list from a LanguageItem: name and child name texts, the
 * row background, a check icon and a flag image. All per-row work happens in convert, and every
 * branch writes each view it touches, so a row never keeps a value from the item it showed before.
 */
package com.fenrorex.t3.chat.language

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import com.fenrorex.chat.offline.entity.LanguageItem
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.CommonDataAdapter
import com.fenrorex.t3.chat.base.CommonViewHolder
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.universal.entity.flag.Flag
import com.fenrorex.universal.utils.ConfigUtils
import com.squareup.picasso.Picasso

class LanguageAdapter(context: Context) : CommonDataAdapter<LanguageItem>(context, null, R.layout.t3_chat_adapter_language_select_item) {

    override fun convert(type: Int, holder: CommonViewHolder, data: LanguageItem, position: Int) {
        LogUtils.d("convert--->$position")

        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_desc, data.childName)

        // Checked and unchecked rows both end up white: the checked path sets a drawable made from
        // the color resource, and the unchecked path sets the color value directly.
        if (data.isChecked) {
            if ("pomp_chat".equals("t5_chat")) {
                holder.getViewByResourceId(R.id.rl)?.apply { background = ContextCompat.getDrawable(this@LanguageAdapter.context!!, R.color.white) }
            } else {
                holder.getViewByResourceId(R.id.rl)?.apply { background = ContextCompat.getDrawable(this@LanguageAdapter.context!!, R.color.white) }
            }

        } else {
            holder.getViewByResourceId(R.id.rl)?.apply { setBackgroundColor(ContextCompat.getColor(this@LanguageAdapter.context!!, R.color.white)) }
        }

        // GONE is used rather than INVISIBLE, so unchecked rows give up the icon's space.
        holder.getViewByResourceId(R.id.iv_select)?.visibility = if (data.isChecked) View.VISIBLE else View.GONE

        // The flag is looked up by language id; without one, the default language icon is shown,
        // so a recycled row does not keep another language's flag.
        val flag: Flag? = ConfigUtils.getFlag(context!!,data.id)
        if(flag!=null) {
            // If the flag image cannot be loaded, Picasso shows the same default icon as the
            // no-flag branch.
            Picasso.with(context!!)
                    .load(flag.flag)
                    .error(R.mipmap.t3_chat_lang_default)
                    .into(holder.getViewByResourceId(R.id.iv) as ImageView)
        } else {
            (holder.getViewByResourceId(R.id.iv) as ImageView).setImageResource(R.mipmap.t3_chat_lang_default)
        }
    }
}
