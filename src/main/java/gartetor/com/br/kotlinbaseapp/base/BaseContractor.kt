package gartetor.com.br.kotlinbaseapp.base

interface BaseContractor {
    /**
     * Every screen shows its own loading, result, error and empty states; BaseActivity.handleState
     * picks which one a ViewModelState calls for.
     */
    interface View {
        fun showLoading()
        fun hideLoading()
        fun showSuccess()
        fun showError()
        fun showEmpty()
    }

    interface ViewModel
}
