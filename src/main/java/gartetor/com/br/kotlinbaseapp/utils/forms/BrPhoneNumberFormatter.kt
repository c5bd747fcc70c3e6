package gartetor.com.br.kotlinbaseapp.utils.forms

import gartetor.com.br.kotlinbaseapp.utils.MaskEditUtil

import android.text.TextWatcher
import android.widget.EditText

import java.lang.ref.WeakReference

/**
 * Formats a Brazilian phone number as it is typed: area code in brackets, then four digits and a
 * dash for a ten-digit number, five for an eleven-digit mobile: "(11) 3456-7890",
 * "(11) 98765-4321". Digits past eleven are dropped.
 */
class BrPhoneNumberFormatter(editTextRef: WeakReference<EditText>) : TextWatcher by MaskEditUtil.watcher(editTextRef, { digits ->
    MaskEditUtil.format(digits, if (digits.length > 10) "(##) #####-####" else "(##) ####-####")
})
