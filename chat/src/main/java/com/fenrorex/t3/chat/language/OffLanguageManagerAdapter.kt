/*
 * Draws each DownOfflineLangItem as its packet's langId plus a state icon. The icon is chosen by
 * image level: in edit mode every row gets one fixed level, and otherwise the level follows the
 * packet's download state.
 */
package com.fenrorex.t3.chat.language

import android.content.Context
import android.widget.ImageView
import com.fenrorex.chat.offline.entity.DownOfflineLangItem
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.CommonDataAdapter
import com.fenrorex.t3.chat.base.CommonViewHolder

class OffLanguageManagerAdapter(context: Context) : CommonDataAdapter<DownOfflineLangItem>(context, null, intArrayOf(R.layout.t3_chat_adapter_off_language_manager_item)) {
    private var edit = false

    fun updateState(edit: Boolean) {
        this.edit = edit
    }

    override fun convert(type: Int, holder: CommonViewHolder, data: DownOfflineLangItem, position: Int) {
        holder.setText(R.id.tv_name,
                data.packet.langId)
        if (edit) {
            holder.getViewByResourceId<ImageView>(R.id.iv_state)!!.setImageLevel(2)
        } else {
            // Outside edit mode the states map to levels as 0→1, 1→4, 2→2 and 4→0, so a packet in
            // state 1 gets level 4. Any other state sets no level.
            when (data.packet.state) {
                0 -> {
                    holder.getViewByResourceId<ImageView>(R.id.iv_state)!!.setImageLevel(1)
                }
                1 -> {
                    holder.getViewByResourceId<ImageView>(R.id.iv_state)!!.setImageLevel(4)
                }
                2 -> {
                    holder.getViewByResourceId<ImageView>(R.id.iv_state)!!.setImageLevel(2)
                }
                4 -> {
                    holder.getViewByResourceId<ImageView>(R.id.iv_state)!!.setImageLevel(0)
                }
            }

        }
    }

}
