package gartetor.com.br.kotlinbaseapp.base

import gartetor.com.br.kotlinbaseapp.models.ViewModelState

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity(), BaseContractor.View {

    /**
     * SUCCESS goes straight to showSuccess, which ends the loading itself (some screens keep their
     * overlay up to show the result message); ERROR hides the loading first, since not every
     * showError does. NONE or null shows nothing.
     */
    fun handleState(currentState: Int?) {
        when (currentState) {
            ViewModelState.LOADING -> showLoading()
            ViewModelState.SUCCESS -> showSuccess()
            ViewModelState.ERROR -> {
                hideLoading()
                showError()
            }
        }
    }
}
