/*
 * Builds an alert dialog from the dialog_phone layout and tries to bring up the soft keyboard
 * while the dialog is created. A failure to get or use the input method service is printed, and
 * the dialog is still returned.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.R

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputEditText

class TypePhoneDialog: DialogFragment(){


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        var builder = AlertDialog.Builder(activity)

        // activity!! throws if the fragment is not attached when the dialog is created.
        val inflater = activity!!.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_phone, null)
        builder.setView(dialogView)

        try {
            // toggleSoftInput flips the keyboard's visibility, so a keyboard that is already
            // showing gets hidden by this call.
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }catch (e: Exception){
            e.printStackTrace()
        }

        dialogView.findViewById<TextInputEditText>(R.id.phoneEdt).setOnEditorActionListener { v, actionId, event ->
            false
        }

        dialogView.findViewById<Button>(R.id.btnConfirma).setOnClickListener {


        }

        return builder.create()
    }

}
