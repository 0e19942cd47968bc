/*
 * A full-screen dialog for editing one text value. The caller passes the initial text through
 * arguments; the field is filled once and the keyboard opens on start. Apply, dismiss and cancel
 * are each reported to a listener, which is set directly or found on the parent fragment or the
 * activity. The listener reads the entered value through getText.
 */
package com.misario.redesign.utils

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.misario.R

class FullScreenInputFragment : BaseFullScreenDialog() {

    companion object {
        const val ArgText = "text"
        /**
         * The text goes into arguments so it survives the fragment being re-created; null leaves
         * the field empty.
         */
        fun instance(text: String? = null): FullScreenInputFragment {
            return FullScreenInputFragment().apply {
                arguments = Bundle().apply { putString(ArgText, text) }
            }
        }
    }

    private lateinit var editText: EditText

    /**
     * Valid only after onViewCreated, since editText is lateinit and throws if read earlier.
     */
    fun getText(): String? {
        return editText.text?.toString()
    }

    override fun onStart() {
        super.onStart()
        editText.showKeyboard()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fullscreen_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editText = view.findViewById<EditText>(R.id.edit_text).apply {
            // The field is filled only on first creation, because on restore the EditText keeps
            // its own saved text; the cursor is placed at the end.
            if (savedInstanceState == null) arguments?.run {
                setText(getString(ArgText))
                setSelection(length())
            }
        }

        view.findViewById<View>(R.id.btn_back).setOnClickListener {
            dismissAllowingStateLoss()
        }

        view.findViewById<View>(R.id.btn_apply).setOnClickListener {
            // Apply does not close the dialog; the listener decides whether to dismiss it.
            listener?.onFullScreenInputFragmentConfirmed(this@FullScreenInputFragment)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The keyboard is hidden on every dismissal, whether from the back button, the listener or
        // a cancel.
        editText.hideKeyboard()
        listener?.onFullScreenInputFragmentDismissed(this)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A back press or an outside touch cancels, so the listener gets this call and then the
        // dismissed call; the back button only dismisses.
        listener?.onFullScreenInputFragmentCanceled(this)
    }

    // Falls back to the parent fragment or the activity when no listener was set explicitly
    var listener: FullScreenInputFragmentListener? = null
        get() {
            // The lookup runs on every read and is never cached, and an explicitly set listener
            // always takes precedence.
            var l: FullScreenInputFragmentListener? = field
            if (l == null) {
                val parent = parentFragment
                if (parent is FullScreenInputFragmentListener) l = parent
            }
            if (l == null) {
                val act = activity
                if (act is FullScreenInputFragmentListener) l = act
            }
            return l
        }

    interface FullScreenInputFragmentListener {
        fun onFullScreenInputFragmentConfirmed(fragment: FullScreenInputFragment)

        fun onFullScreenInputFragmentDismissed(fragment: FullScreenInputFragment)

        fun onFullScreenInputFragmentCanceled(fragment: FullScreenInputFragment)
    }
}
