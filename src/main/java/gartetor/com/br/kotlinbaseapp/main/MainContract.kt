/*
 * Defines the main screen's View and ViewModel contracts; the ViewModel exposes getData.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.base.BaseContractor

interface MainContract {
    interface View : BaseContractor.View {
    }

    interface ViewModel {
        fun getData()
    }
}
