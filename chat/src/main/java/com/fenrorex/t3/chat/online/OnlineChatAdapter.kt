/*
 * Shows a chat conversation as list rows, picking one of two row styles per message by whether the
 * user sent it. Each bind fills in the message and its translation. It shows the translation area
 * only when a translation exists, and shows a running voice animation or a static voice icon
 * depending on the message's playing flag. Callers change message fields and then call stopAnim or
 * translateState, which refresh every row so convert runs again.
 */
package com.fenrorex.t3.chat.online

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.base.CommonDataAdapter
import com.fenrorex.t3.chat.base.CommonViewHolder
import com.fenrorex.t3.chat.entity.ChatMsgEntity

class OnlineChatAdapter(context: Context, data: MutableList<ChatMsgEntity>) : CommonDataAdapter<ChatMsgEntity>(context, data, intArrayOf(R.layout.t3_chat_adapter_left_item, R.layout.t3_chat_adapter_right_item)) {


    /**
     * Returns 0 when isMySelf is true and 1 otherwise, and a null isMySelf throws here. convert
     * uses the same two values to pick the "a"/left or "b"/right view ids.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).isMySelf!!) 0 else 1
    }

    /** 开启翻译的position*/
    private var pos = -1

    /** 翻译状态*/
    private var translateState = false

    override fun convert(type: Int, holder: CommonViewHolder, data: ChatMsgEntity, position: Int) {
        if (type == 0) {
            holder.setText(R.id.tv_a_msg, data.sourceMsg ?: "")
            holder.setText(R.id.tv_a_translate_msg, data.targetMsg ?: "")
        } else {
            holder.setText(R.id.tv_b_msg, data.sourceMsg ?: "")
            holder.setText(R.id.tv_b_translate_msg, data.targetMsg ?: "")
        }
        // Visibility is set in both branches because row views are reused. A row that showed a
        // translation must be hidden again when the new message's targetMsg is null or "".
        if (data.targetMsg.isNullOrEmpty()) {
            if (type == 0) {
                val params = holder.getViewByResourceId<LinearLayout>(R.id.ll_left_line)

                params?.visibility = View.GONE
                holder.getViewByResourceId<FrameLayout>(R.id.rl_left_text)?.visibility = View.GONE
            } else {
                holder.getViewByResourceId<LinearLayout>(R.id.ll_right_line)?.visibility = View.GONE
                holder.getViewByResourceId<FrameLayout>(R.id.rl_right_text)?.visibility = View.GONE
            }
        } else {
            if (type == 0) {
                holder.getViewByResourceId<LinearLayout>(R.id.ll_left_line)?.visibility = View.VISIBLE
                holder.getViewByResourceId<FrameLayout>(R.id.rl_left_text)?.visibility = View.VISIBLE
                val params = holder.getViewByResourceId<FrameLayout>(R.id.rl_left_text)?.layoutParams
                holder.getViewByResourceId<FrameLayout>(R.id.rl_left_text)?.layoutParams = params
            } else {
                holder.getViewByResourceId<LinearLayout>(R.id.ll_right_line)?.visibility = View.VISIBLE
                holder.getViewByResourceId<FrameLayout>(R.id.rl_right_text)?.visibility = View.VISIBLE
                val params = holder.getViewByResourceId<FrameLayout>(R.id.rl_right_text)?.layoutParams
                holder.getViewByResourceId<FrameLayout>(R.id.rl_right_text)?.layoutParams = params
            }
        }
        // A null playing flag throws. For a playing message, an AnimationDrawable is fetched and
        // started on each bind.
        if (data.playing!!) {
            if (type == 0) {
                val img = holder.getViewByResourceId<ImageView>(R.id.img_voice)
                val anim = ContextCompat.getDrawable(context!!, R.drawable.t3_chat_anim_a_voice) as AnimationDrawable
                img?.setImageDrawable(anim)
                anim.start()
            } else {
                val img = holder.getViewByResourceId<ImageView>(R.id.img_b_voice)
                val anim = ContextCompat.getDrawable(context!!, R.drawable.t3_chat_anim_b_voice) as AnimationDrawable
                img?.setImageDrawable(anim)
                anim.start()
            }
        } else {
            // Setting the static icon replaces any animation left on a reused view. The !! throws
            // if the row has no such image view.
            if (type == 0) {
                holder.getViewByResourceId<ImageView>(R.id.img_voice)!!.setImageResource(R.mipmap.t3_chat_ic_voice_a_3)
            } else {
                holder.getViewByResourceId<ImageView>(R.id.img_b_voice)!!.setImageResource(R.mipmap.t3_chat_ic_voice_b_3)
            }
        }
    }


    /**
     * Scans the list in order by id and returns the first matching position, or -1 when no message
     * matches or the list is empty.
     */
    fun getItemIndex(entity: ChatMsgEntity): Int {
        for (index in 0 until datas!!.size) {
            if (entity.id == datas!![index].id) {
                return index
            }
        }
        return -1
    }


    /**
     * Clears the playing flag on every message, so the full redraw shows static icons in all rows.
     */
    fun stopAnim() {
        datas?.forEach {
            it.playing = false
        }
        notifyDataSetChanged()
    }

    /**
     * Stores the flag and position, then redraws all rows.
     */
    fun translateState(state: Boolean, position: Int) {
        translateState = state
        pos = position
        notifyDataSetChanged()
    }

}
