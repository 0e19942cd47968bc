/*
 * A DialogFragment subclass that declares no members of its own.
 */
package com.misario.redesign.dialogs

import androidx.fragment.app.DialogFragment

class SelectionDialog : DialogFragment() {

}
