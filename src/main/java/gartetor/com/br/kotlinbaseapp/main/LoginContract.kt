/*
 * Defines the login screen's view and view-model roles; the view model must validate credentials.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.base.BaseContractor

interface LoginContract {
    interface View : BaseContractor.View
    interface ViewModel : BaseContractor.ViewModel {
        fun validate(email:String, password: String)
    }
}
