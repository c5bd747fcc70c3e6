/*
 * Holds a view model's state as one of the int codes below.
 */
package gartetor.com.br.kotlinbaseapp.models

/**
 * state defaults to NONE.
 */
class ViewModelState(var state: Int = NONE) {
    companion object {
        val LOADING = 0
        val SUCCESS = 1
        val ERROR = 2
        val NONE = -1
    }
}
