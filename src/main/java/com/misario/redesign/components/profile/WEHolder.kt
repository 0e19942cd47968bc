/*
 * Base for a key-named item that renders a JSONObject as text, or null.
 */
package com.misario.redesign.components.profile

import org.json.JSONObject

abstract class WEHolder(val key: String) {

  abstract fun buildText(jsonObject: JSONObject): CharSequence?
}
