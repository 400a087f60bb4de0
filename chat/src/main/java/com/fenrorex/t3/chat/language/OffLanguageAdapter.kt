/*
 * Binds each OffLineLanguageEntity to a row showing a check mark, the names of its source and
 * target languages, and their flags. Names and flag entries are looked up through ConfigUtils by
 * the Int form of each language id, and the flags are loaded into the row's two image views with
 * Picasso.
 */
package com.fenrorex.t3.chat.language

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.CommonDataAdapter
import com.fenrorex.t3.chat.base.CommonViewHolder
import com.fenrorex.t3.chat.entity.OffLineLanguageEntity
import com.fenrorex.universal.utils.ConfigUtils
import com.squareup.picasso.Picasso

class OffLanguageAdapter(context: Context) : CommonDataAdapter<OffLineLanguageEntity>(context, null, intArrayOf(R.layout.t3_chat_adapter_off_language_select_item)) {
    override fun convert(type: Int, holder: CommonViewHolder, data: OffLineLanguageEntity, position: Int) {
        holder.getViewByResourceId<ImageView>(R.id.iv_select)?.apply {
            // isCheck, both language ids and both getLanguage results must be non-null, because
            // each null here throws while binding.
            visibility = if (data.isCheck!!) View.VISIBLE else View.GONE
        }
        val fromLanguage = ConfigUtils.getLanguage(context!!, data.fromLanguageId!!.toInt())!!
        holder.setText(R.id.tv_name_from, fromLanguage.name)
        val toLanguage = ConfigUtils.getLanguage(context!!, data.toLanguageId!!.toInt())!!
        holder.setText(R.id.tv_name_to, toLanguage.name)
        // A flag is loaded only when ConfigUtils has an entry for the id, and a failed load shows
        // the default language image.
        if (ConfigUtils.getFlag(context!!, data.fromLanguageId!!.toInt()) != null) {
            Picasso.with(context).load(ConfigUtils.getFlag(context!!, data.fromLanguageId!!.toInt())!!.flag)
                    .error(R.mipmap.t3_chat_lang_default)
                    .into(holder.getViewByResourceId<ImageView>(R.id.iv_from))
        }
        if (ConfigUtils.getFlag(context!!, data.toLanguageId!!.toInt()) != null) {
            Picasso.with(context).load(ConfigUtils.getFlag(context!!, data.toLanguageId!!.toInt())!!.flag)
                    .error(R.mipmap.t3_chat_lang_default)
                    .into(holder.getViewByResourceId<ImageView>(R.id.iv_to))
        }
    }
}
