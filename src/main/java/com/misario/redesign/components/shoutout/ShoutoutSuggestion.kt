/*
 * Builds the shoutout suggestions from the "shoutouts"/"suggestions" resource group, pairing each
 * entry's raw "key" value with its "value" text after it passes through ptext.
 */
package com.misario.redesign.components.shoutout

import com.misario.redesign.utils.Res
import com.misario.redesign.utils.asList
import com.misario.redesign.utils.ptext

data class ShoutoutSuggestion(
    val key: Any,
    val title: CharSequence
) {
    companion object {
        fun getSuggestions(): List<ShoutoutSuggestion> {
            return Res.getGroupValues("shoutouts", "suggestions").asList {
                ShoutoutSuggestion(
                    key = it.opt("key"),
                    title = ptext(it.optString("value"))
                )
            }
        }
    }
}
