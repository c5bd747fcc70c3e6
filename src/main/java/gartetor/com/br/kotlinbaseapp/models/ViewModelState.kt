package gartetor.com.br.kotlinbaseapp.models

/**
 * state defaults to -1, the same value as NONE.
 */
class ViewModelState(var state: Int = -1) {
    companion object {
        val LOADING = 0
        val SUCCESS = 1
        val ERROR = 2
        val NONE = -1
    }
}
