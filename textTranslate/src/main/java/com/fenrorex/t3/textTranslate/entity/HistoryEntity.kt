package com.fenrorex.t3.textTranslate.entity

/**
 * One saved translation in the history: the path of its file under translate_file.
 */
data class HistoryEntity(var path: String? = null)
