/*
 * Declares an adapter that feeds TextTranslateEntity items to CommonDataAdapter, built from the
 * given context with null as the second argument.
 */
package com.fenrorex.t3.textTranslate.text

import android.content.Context
import com.fenrorex.t3.textTranslate.base.CommonDataAdapter
import com.fenrorex.t3.textTranslate.base.CommonViewHolder
import com.fenrorex.t3.textTranslate.entity.TextTranslateEntity

class TextTranslateAdapter(context: Context) : CommonDataAdapter<TextTranslateEntity>(context, null) {
    override fun convert( type: Int, holder: CommonViewHolder, data: TextTranslateEntity, position: Int) {

    }

}
