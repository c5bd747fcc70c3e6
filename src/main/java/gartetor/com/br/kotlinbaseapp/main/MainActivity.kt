/*
 * Hosts three screens that the bottom navigation swaps into R.id.content, and passes LiveData from
 * MainViewModel into whichever of them is showing. The timeline response and the user response are
 * each observed on their own: the timeline goes to the current fragment's setData, and the user
 * response sets its request button and request layout. Loading uses the full-screen progressLayout
 * before any timeline exists, and the swipe-refresh spinner after that. Pulling to refresh reloads
 * both the timeline and the user. Each onResume may show the rating prompt and, when a user is
 * active, subscribes this device to push notifications tagged with its id.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.donevaccines.DoneVaccinesActivity
import gartetor.com.br.kotlinbaseapp.models.Film
import gartetor.com.br.kotlinbaseapp.models.Timeline
import gartetor.com.br.kotlinbaseapp.petslist.PetsListActivity
import gartetor.com.br.kotlinbaseapp.register.RegisterActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import gartetor.com.br.kotlinbaseapp.utils.openWhatsapp
import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.codemybrainsout.ratingdialog.RatingDialog
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.onesignal.OneSignal
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.browse
import org.jetbrains.anko.email
import org.jetbrains.anko.startActivity
import timber.log.Timber
import java.util.ArrayList

class MainActivity : BaseActivity(), MainContract.View {

    /**
     * Both indicators are cleared because showLoading may have used either one.
     */
    override fun hideLoading() {
        progressLayout.visibility = View.GONE
        swipeRefresh.isRefreshing = false
    }

    override fun showError() {
        progressLayout.visibility = View.GONE
        swipeRefresh.isRefreshing = false
    }

    override fun showEmpty() {
        progressLayout.visibility = View.GONE
        swipeRefresh.isRefreshing = false
        // The snackbar is anchored to swipeRefresh and given the error colour, so an empty result
        // reads as a network error.
        Snackbar.make(swipeRefresh, getString(R.string.network_error), Snackbar.LENGTH_SHORT)
            .apply {
                view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorError))
                show()
            }
    }

    override fun showLoading() {
        // With no timeline yet (response null), the full-screen progress covers the screen; once
        // data exists, only the refresh spinner shows and the loaded content stays visible.
        if (mainViewModel.response.value == null) progressLayout.visibility = View.VISIBLE
        else swipeRefresh.isRefreshing = true
    }

    override fun showSuccess() {
        swipeRefresh.isRefreshing = false
        progressLayout.visibility = View.GONE
    }

    /**
     * A null timeline is logged and ignored. The fragments' setData takes no argument, so the
     * timeline is not handed on here. If content holds none of the three fragments, nothing
     * happens.
     */
    fun setData(response: Timeline?) {
        if (response == null) {
            Timber.d("timeline null")
            return
        }
        when (val fragment = supportFragmentManager.findFragmentById(R.id.content)) {
            is ToDoVaccinesFragment -> fragment.setData()
            is OtherVaccinesFragment -> fragment.setData()
            is ServicesFragment -> fragment.setData()
        }
    }

    /**
     * Built on first access, which happens in onCreate, and scoped to this activity, so the same
     * instance survives configuration changes.
     */
    val mainViewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }
    var array = ArrayList<Film>()
    var mediaPlayer: MediaPlayer? = null
    var typePhoneDialog: TypePhoneDialog? = null
    var prepared: Boolean = false

    var started = false

    var adapter: MyAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // These observers follow this activity's lifecycle, so values are delivered only while it
        // is at least started.
        mainViewModel.response.observe(this, Observer {
            setData(it)
        })

        mainViewModel.currentState.observe(this, Observer {
            handleState(it)
        })

        lifecycle.addObserver(mainViewModel)

        // Selecting the default item inside this call commits ServicesFragment, so content is
        // filled before onCreate returns.
        setupBottomNavigation()

        // "Serviços" matches the services item that setupBottomNavigation selects first.
        supportActionBar?.run {
            elevation = 0F
            title = "Serviços"
        }

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position == 0) {
                    supportActionBar?.title = "Vacinas"

                } else
                    supportActionBar?.title = "Vacinas"


            }

        })

        swipeRefresh.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.colorPrimary),
            ContextCompat.getColor(this, R.color.colorAccent)
        )
        // Both reloads feed back through the response and userResponse observers set up in this
        // method.
        swipeRefresh.setOnRefreshListener {
            mainViewModel.getTimeline()
            mainViewModel.getUser()
        }

        // This runs only when userResponse emits a value, not when the tab changes. A newly shown
        // fragment keeps its default button and layout until the next user load. The request
        // layout is shown exactly when schedule is non-null.
        mainViewModel.userResponse.observe(this, Observer {
            if (mainViewModel.userResponse.value != null) {
                val fragment = supportFragmentManager?.findFragmentById(R.id.content)

                if (fragment is ToDoVaccinesFragment) {
                    fragment.showButton(mainViewModel.userResponse.value?.can_request)
                    if (mainViewModel.userResponse.value?.schedule != null)
                        fragment.showRequestLayout(true)
                    else
                        fragment.showRequestLayout(false)
                } else if (fragment is OtherVaccinesFragment) {
                    fragment.showButton(mainViewModel.userResponse.value?.can_request)
                    if (mainViewModel.userResponse.value?.schedule != null)
                        fragment.showRequestLayout(true)
                    else
                        fragment.showRequestLayout(false)
                } else if (fragment is ServicesFragment) {
                    fragment.showButton(mainViewModel.userResponse.value?.can_request)
                    if (mainViewModel.userResponse.value?.schedule != null)
                        fragment.showRequestLayout(true)
                    else
                        fragment.showRequestLayout(false)
                }
            }
        })

        setListeners()
    }

    fun setListeners() {
        // If the home data or its whatsapp field is null, a tap does nothing.
        contactBtn.setOnClickListener {
            UserPref.home?.whatsapp?.let {whatsapp ->
                whatsapp.openWhatsapp(this, UserPref.home?.whatsapp_msg)
            }
        }
    }

    fun setupBottomNavigation() {
        // Returning true marks the item as selected. Unknown ids return false and leave the
        // selection unchanged.
        navigation.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.navigation_complementary -> {
                    supportActionBar?.title = "Vacinas complementares"

                    // commitAllowingStateLoss lets the swap happen even after the state has been
                    // saved; such a swap can be lost if the activity is later restored.
                    supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.content, OtherVaccinesFragment.newInstance())
                        ?.commitAllowingStateLoss()

                    true
                }
                R.id.navigation_essentials -> {
                    supportActionBar?.title = "Vacinas essenciais"

                    supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.content, ToDoVaccinesFragment.newInstance())
                        ?.commitAllowingStateLoss()

                    true
                }
                R.id.navigation_services -> {
                    supportActionBar?.title = "Serviços"

                    supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.content, ServicesFragment.newInstance())
                        ?.commitAllowingStateLoss()

                    true
                }
                else -> {
                    false
                }
            }
        }

        // This must come after the listener is set, because changing selectedItemId fires the
        // listener, which loads the first fragment.
        navigation.selectedItemId = R.id.navigation_services
    }

    /**
     * Opens a mail composer with a fixed recipient and subject and an empty body.
     */
    fun sendEmail() {
        email(
            "contato@vaccines.example",
            "Solicitação de vacina",
            ""
        )
    }

    /**
     * Inflates the menu whose profile, pets and vaccines items are handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each handled item opens its own activity and returns true; anything else goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.profile -> {
                startActivity<RegisterActivity>()
                true
            }
            item.itemId == R.id.pets -> {
                startActivity<PetsListActivity>()
                true
            }
            item.itemId == R.id.vaccines -> {
                startActivity<DoneVaccinesActivity>()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        adapter?.clearList()

        // Called on every resume; showRatingDialog returns at once once the user has rated.
        showRatingDialog()
        super.onResume()

        // The subscription and the user_id tag are sent only when a user is logged in.
        if (UserPref.activeUser != null) {
            OneSignal.setSubscription(true)
            OneSignal.sendTag("user_id", UserPref.activeUser?.id.toString())
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    var text: String = "original"

    fun getLocation() {
        askPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) {

            //all requested permissions are granted
        }.onDeclined {
        }

    }

    fun showRatingDialog() {

        // Once either rating callback sets this flag, the dialog is never built again.
        if (UserPref.alreadyRated) return

        // With threshold 4, a rating at or above it takes the clearing path to the store listing,
        // while lower ratings open the feedback form. session(8) controls after how many sessions
        // the library shows the dialog.
        RatingDialog.Builder(this)
            .threshold(4f)
            .session(8)
            .title(getString(R.string.rating_title))
            .negativeButtonText(getString(R.string.rating_dismiss))
            .formHint(getString(R.string.rating_hint))
            .positiveButtonText(getString(R.string.rating_positive))
            .formSubmitText(getString(R.string.rating_submit))
            .formCancelText(getString(R.string.rating_cancel))
            .playstoreUrl("https://play.google.com/store/apps/details?id=$packageName")
            .ratingBarColor(R.color.yellow_rate)
            .icon(ContextCompat.getDrawable(this, R.drawable.ic_rate_icon))
            .negativeButtonTextColor(R.color.gray_rating_disabled)
            .positiveButtonTextColor(R.color.gray_rating_disabled)
            .onThresholdCleared { dialog, threshold, inComment ->
                browse("market://details?id=$packageName")
                // Marks the user as rated so later resumes skip the dialog, then closes it.
                UserPref.alreadyRated = true
                dialog.dismiss()
            }
            .onRatingBarFormSumbit {
                // The submitted feedback goes to the view model. Submitting a low rating also sets
                // the flag, so either outcome ends the prompts.
                mainViewModel.logToSlack(it)
                UserPref.alreadyRated = true
            }.build().show()
    }

}
