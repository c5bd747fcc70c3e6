/*
 * Shows the active user's pets, first from the cached user in UserPref and then from the view
 * model's request. The view model follows this activity's lifecycle, so it refetches on each
 * resume; its response LiveData replaces the adapter's list, while its state LiveData goes to
 * handleState. Pulling to refresh also refetches, and both the add menu item and a row tap open
 * RegisterPetActivity.
 */
package gartetor.com.br.kotlinbaseapp.petslist

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.registerpet.RegisterPetActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_pets_list.*
import org.jetbrains.anko.startActivity

class PetsListActivity : BaseActivity() {

  val viewModel by lazy{
    ViewModelProviders.of(this).get(PetsListViewModel::class.java)
  }

  var adapter: PetsAdapter? = null

  override fun showLoading() {
    swipeRefresh.isRefreshing = true
  }

  override fun hideLoading() {
    swipeRefresh.isRefreshing = false
  }

  /**
   * Error, success and empty states only stop the spinner.
   */
  override fun showError() {
    swipeRefresh.isRefreshing = false
  }

  override fun showSuccess() {
    swipeRefresh.isRefreshing = false
  }

  override fun showEmpty() {
    swipeRefresh.isRefreshing = false
  }

  override fun onCreate(savedInstanceState: android.os.Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pets_list)

    lifecycle.addObserver(viewModel)
    viewModel.currentState.observe(this, Observer{
      handleState(currentState = it)
    })

    // This is registered before the adapter exists, but LiveData delivers only once the activity
    // is started, after onCreate has set it.
    viewModel.response.observe(this, Observer {
      adapter?.updateList(it)
    })

    supportActionBar?.title = "Meus Pets"
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorAccent))

    swipeRefresh.setOnRefreshListener {
      viewModel.getPets()
    }

    var list = ArrayList<Pet>()
    // The elvis binds before the comparison, so a null pets size counts as 0; the copy keeps
    // adapter changes off the user's own pet list.
    if(UserPref.activeUser?.pets != null && UserPref.activeUser?.pets?.size ?: 0 > 0){
      list = ArrayList(UserPref.activeUser?.pets!!)
    }

    val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    recycler.layoutManager = manager
    adapter = PetsAdapter(this, list)
    recycler.adapter = adapter
  }

  override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
    menuInflater.inflate(R.menu.petslist, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
    if(item.itemId == R.id.add){
      startActivity<RegisterPetActivity>("canGoBack" to true)
      return true
    }
    if(item.itemId == android.R.id.home){
      onBackPressed()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * Called by the adapter's row tap listener.
   */
  fun openEdit(pet: Pet){
    startActivity<RegisterPetActivity>("pet" to pet)
  }
  
  override fun onResume() {
    super.onResume()

    FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Pets", null)
  }
}
