/*
 * Inflates second_fragment and obtains a SecondViewModel scoped to this fragment. The view is
 * inflated with attachToRoot false, because the fragment manager adds it to the container. The
 * view model is fetched in onActivityCreated, and the provider returns the same instance across
 * configuration changes.
 */
package gartetor.com.br.kotlinbaseapp.teste

import gartetor.com.br.kotlinbaseapp.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

class SecondFragment : Fragment() {

    companion object {
        fun newInstance() = SecondFragment()
    }

    private lateinit var viewModel: SecondViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.second_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SecondViewModel::class.java)
    }

}
