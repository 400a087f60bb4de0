/*
 * Serializable record pairing a source and target language ID with a nullable checked flag.
 */
package com.fenrorex.t3.chat.entity

import java.io.Serializable

data class OffLineLanguageEntity(

        var fromLanguageId: String? = null,
        var toLanguageId: String? = null,

        var isCheck: Boolean? = null
) : Serializable
