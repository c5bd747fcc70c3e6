package gartetor.com.br.kotlinbaseapp.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class VaccinePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        var f: Fragment = ToDoVaccinesFragment.newInstance()
        when(position){
            1 ->{
                f = OtherVaccinesFragment.newInstance()
            }
        }
        return f
    }

    override fun getPageTitle(position: Int): CharSequence? {
        var title = "Essenciais"
        if(position != 0){
            title = "Complementares"
        }

        return title
    }

    override fun getCount(): Int {
        // A count of 2 keeps positions to 0 and 1, the only values that getItem and getPageTitle
        // tell apart.
        return 2
    }
}
