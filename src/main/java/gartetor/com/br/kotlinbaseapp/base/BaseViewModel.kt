package gartetor.com.br.kotlinbaseapp.base

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

open class BaseViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Holds ViewModelState values; no value until the first request.
     */
    val currentState = MutableLiveData<Int>()

    /**
     * True while a request is in flight; each view model sets and clears it itself.
     */
    var isRequesting = false
}
