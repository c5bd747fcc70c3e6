/*
 * Extends the shared base view model with two nullable RxJava Disposable fields that start out
 * null.
 */
package gartetor.com.br.kotlinbaseapp.selectvaccines

import gartetor.com.br.kotlinbaseapp.base.BaseViewModel

import android.app.Application

import androidx.lifecycle.LifecycleObserver

import io.reactivex.disposables.Disposable

class SelectVaccinesViewModel(var app: Application) : BaseViewModel(app), LifecycleObserver {

    var dataDisposable: Disposable? = null
    var dataDisposableEdit: Disposable? = null

}
