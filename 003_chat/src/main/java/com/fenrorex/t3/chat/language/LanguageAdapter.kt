/*
 * Binds one LanguageItem to a row of the language picker list. Each row shows the name and
 * sub-name texts on a white background, a check mark only for the checked item, and a flag image
 * looked up by the item's id. The activity fills the adapter through refresh, and convert then
 * runs for each row it draws.
 */
package com.fenrorex.t3.chat.language

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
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

class LanguageAdapter(context: Context) : CommonDataAdapter<LanguageItem>(context,null, intArrayOf(R.layout.t3_chat_adapter_language_select_item))
{
    override fun convert(type: Int, holder: CommonViewHolder, data: LanguageItem, position: Int)
    {
        LogUtils.d("convert--->" + position)
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_desc,data.childName)
        if (data.isChecked){
            if(TextUtils.equals("ebook", BuildConfig.FLAVOR)){
                (holder.getViewByResourceId(R.id.rl) as RelativeLayout?)?.background = ContextCompat.getDrawable(context!!, R.color.white)
            }else{
                (holder.getViewByResourceId(R.id.rl) as RelativeLayout?)?.background = ContextCompat.getDrawable(context!!, R.color.white)
            }
        }else{
            (holder.getViewByResourceId(R.id.rl) as RelativeLayout?)?.setBackgroundColor( ContextCompat.getColor(context!!, R.color.white))
        }
        // The check mark view may be missing from the row, so its visibility is set only when the
        // lookup finds it.
        var imViewCheck = holder.getViewByResourceId(R.id.iv_select)
        if(imViewCheck != null){
            imViewCheck.visibility = if (data.isChecked) View.VISIBLE else View.GONE
        }
        // When ConfigUtils has no flag for this id, the image view is left as it is; otherwise
        // Picasso loads the flag and falls back to the default mipmap if loading fails.
        val flag = ConfigUtils.getFlag(context!!, data.id)
        flag?.let {
            Picasso.with(context!!).load(it.flag).error(R.mipmap.t3_chat_lang_default).into(holder.getViewByResourceId(R.id.iv) as ImageView?)
        }
    }
}
