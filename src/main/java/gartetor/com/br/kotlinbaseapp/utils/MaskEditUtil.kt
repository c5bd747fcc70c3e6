package gartetor.com.br.kotlinbaseapp.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import java.lang.ref.WeakReference

object MaskEditUtil {

    /**
     * Each '#' of the pattern takes the next digit typed; any other character is put in only when
     * a digit follows it, so with "##/##" the text "1025" reads "10/25" and erasing from the end
     * never stops on a separator. Digits beyond the pattern are dropped.
     */
    fun mask(editText: EditText, mask: String): TextWatcher = watcher(WeakReference(editText)) { format(it, mask) }

    /**
     * A watcher that rewrites the text as [formatter] formats its digits.
     */
    fun watcher(editTextRef: WeakReference<EditText>, formatter: (digits: String) -> String): TextWatcher {
        return object : TextWatcher {
            var isUpdating = false

            override fun afterTextChanged(s: Editable) {
                val editText = editTextRef.get() ?: return
                if (isUpdating) return
                val formatted = formatter(s.toString().filter { it.isDigit() })
                if (formatted == s.toString()) return
                // Replaced in place, so the watchers added after this one read the masked text.
                isUpdating = true
                s.replace(0, s.length, formatted)
                editText.setSelection(s.length)
                isUpdating = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
    }

    fun format(digits: String, mask: String): String {
        val result = StringBuilder()
        var i = 0
        for (m in mask) {
            if (i >= digits.length) break
            if (m == '#') result.append(digits[i++]) else result.append(m)
        }
        return result.toString()
    }
}
