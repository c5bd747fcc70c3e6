package gartetor.com.br.kotlinbaseapp.donevaccines

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.main.DoneVaccinesFragment

import android.os.Bundle
import android.view.MenuItem

/**
 * Hosts DoneVaccinesFragment, which lists from the cached timeline; this screen has no request of
 * its own, so the state methods have nothing to show.
 */
class DoneVaccinesActivity : BaseActivity() {

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun showSuccess() {
    }

    override fun showError() {
    }

    override fun showEmpty() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_done_vaccines)

        supportActionBar?.title = "Vacinas realizadas"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.content, DoneVaccinesFragment.newInstance())
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
