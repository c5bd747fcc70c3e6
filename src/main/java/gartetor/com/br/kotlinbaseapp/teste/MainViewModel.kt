/*
 * Declares a view model with no state, obtained by MainFragment.
 */
package gartetor.com.br.kotlinbaseapp.teste

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel()
