/*
 * An empty view model, used only as a lifecycle-scoped instance by DoneVaccinesFragment.
 */
package gartetor.com.br.kotlinbaseapp.main

import androidx.lifecycle.ViewModel

class DoneVaccinesViewModel : ViewModel() {

}
