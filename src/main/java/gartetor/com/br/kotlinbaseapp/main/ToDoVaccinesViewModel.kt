/*
 * View model with no state, used by the essentials vaccines tab.
 */
package gartetor.com.br.kotlinbaseapp.main

import androidx.lifecycle.ViewModel

class ToDoVaccinesViewModel : ViewModel()
