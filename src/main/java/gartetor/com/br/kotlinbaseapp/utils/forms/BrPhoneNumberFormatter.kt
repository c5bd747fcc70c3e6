package gartetor.com.br.kotlinbaseapp.utils.forms

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import java.lang.ref.WeakReference

/**
 * Formats a Brazilian phone number as it is typed: area code in brackets, then four digits and a
 * dash for a ten-digit number, five for an eleven-digit mobile: "(11) 3456-7890",
 * "(11) 98765-4321". Digits past eleven are dropped.
 */
class BrPhoneNumberFormatter(private val editTextRef: WeakReference<EditText>) : TextWatcher {
    private var isUpdating = false

    override fun afterTextChanged(s: Editable) {
        val editText = editTextRef.get() ?: return
        if (isUpdating) return
        val formatted = format(s.toString().filter { it.isDigit() }.take(11))
        if (formatted == s.toString()) return
        isUpdating = true
        s.replace(0, s.length, formatted)
        editText.setSelection(s.length)
        isUpdating = false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    private fun format(digits: String): String = when {
        digits.isEmpty() -> ""
        digits.length <= 2 -> "($digits"
        digits.length <= 6 -> "(${digits.substring(0, 2)}) ${digits.substring(2)}"
        digits.length <= 10 -> "(${digits.substring(0, 2)}) ${digits.substring(2, 6)}-${digits.substring(6)}"
        else -> "(${digits.substring(0, 2)}) ${digits.substring(2, 7)}-${digits.substring(7)}"
    }
}
