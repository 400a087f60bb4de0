/*
 * Binds each HistoryEntity to a row showing the last element of its path, or an empty name when
 * the path is null. A delete click acts on that row's own entry by calling deleteFile, then
 * remove, then deleteListener if one is set.
 */
package com.fenrorex.t3.textTranslate.text

import android.content.Context
import android.view.View
import com.custom.common.utils.FileUtils
import com.fenrorex.t3.chat.base.CommonDataAdapter
import com.fenrorex.t3.chat.base.CommonViewHolder
import com.fenrorex.t3.textTranslate.R
import com.fenrorex.t3.textTranslate.entity.HistoryEntity
import java.io.File

/**
 * History rows: the file's name, and in delete mode a delete button that removes the file and the
 * row.
 */
class HistoryAdapter(context: Context) : CommonDataAdapter<HistoryEntity?>(context, null, intArrayOf(R.layout.t3_texttranslate_adapter_history_item)) {

    interface DeleteListener {
        fun onDelete()
    }

    var deleteListener: DeleteListener? = null

    var isDelete = false
        set(value) {
            field = value
            // Redraws the list so each row is bound again and picks up the new button visibility.
            notifyDataSetChanged()
        }

    override fun convert(type: Int, holder: CommonViewHolder, data: HistoryEntity?, position: Int) {
        holder.setText(R.id.tv_name, File(data?.path ?: "").name)
        // The item layout must contain tv_delete, or the !! throws a NullPointerException here.
        holder.getViewByResourceId<View>(R.id.tv_delete)!!.visibility = if (isDelete) View.VISIBLE else View.GONE
        holder.setOnClickListener(R.id.tv_delete, View.OnClickListener {
            FileUtils.deleteFile(data?.path ?: "")
            remove(data)
            deleteListener?.onDelete()
        })
    }
}
