/*
 * Builds a per-pet list of requestable vaccines and services from the cached timeline in UserPref,
 * shows it through SelectVaccinesAdapter, and sends the checked items with the same order string
 * to ScheduleActivity. The "order" extra decides which items appear and which start selected, so
 * onCreate reads it before the first handleList call. A compact list ends with a show-all row, and
 * showAll swaps in a new adapter built from the full list. setTotalValue reads the current adapter
 * and the active user's fee, so it runs again after each adapter swap.
 */
package gartetor.com.br.kotlinbaseapp.selectvaccines

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.models.VaccineItem.Companion.TYPE_HEADER
import gartetor.com.br.kotlinbaseapp.models.VaccineItem.Companion.TYPE_SERVICE
import gartetor.com.br.kotlinbaseapp.models.VaccineItem.Companion.TYPE_SHOW_ALL
import gartetor.com.br.kotlinbaseapp.schedule.ScheduleActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.ajalt.timberkt.Timber
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.NumberFormat
import kotlinx.android.synthetic.main.activity_select_vaccines.*
import org.jetbrains.anko.startActivity

/**
 * Activity que exibe as vacinas e serviços que podem ser solicitados, afim de que o usuário possa
 * selecionar quais ele quer solicitar para a agenda. Após a seleção, o user é direcionado para a tela
 * de agendamento da mesma.
 */
class SelectVaccinesActivity : AppCompatActivity() {

    /**
     * Replaced whole by showAll; setTotalValue and the confirm button always read the instance
     * that is current at call time.
     */
    var adapter: SelectVaccinesAdapter? = null
    /**
     * Expected to match one of the ORDER_BY_* values; with null or any other string, handleList
     * matches no branch, so the compact list holds only the show-all row and the full list leaves
     * items unsorted.
     */
    var order: String? = null
    var selectedVaccines: ArrayList<VaccineItem> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_vaccines)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Sua solicitação"
        // Must be set before handleList runs below, because handleList branches on this field.
        order = intent.getStringExtra("order")
        selectedVaccines = intent.getParcelableArrayListExtra("vaccines") ?: arrayListOf()
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = layoutManager
        // Starts with the compact list (showAll = false); a null pet list yields only the show-all
        // row.
        adapter = SelectVaccinesAdapter(this@SelectVaccinesActivity, handleList(UserPref.timeline?.pets))
        recycler.adapter = adapter
        setTotalValue()

        confirmBtn.setOnClickListener {
            // Only a nonzero checked count continues; otherwise a snackbar in the error colour
            // asks for at least one option.
            if (adapter?.getCheckedCount() != 0) {
                val value = adapter?.getValue()!!
                val list = adapter?.getCheckedList()
                Timber.d { list.toString() }
                // Hands the checked items and the unchanged order to the scheduling screen, and
                // finish removes this screen so going back skips it.
                startActivity<ScheduleActivity>("vaccines" to list, "order" to order)
                finish()
            } else {
                val snackbar = Snackbar.make(recycler, "Selecione pelo menos uma opção", Snackbar.LENGTH_SHORT)
                snackbar.view.setBackgroundColor(ContextCompat.getColor(recycler.context, R.color.colorError))
                snackbar.show()
            }
        }
    }

    /**
     * Keeps, for each pet, the vaccines whose can_request is true and skips pets with neither such
     * vaccines nor services. Items are copied along with their nested vaccine, so setting selected
     * changes the copies and leaves the cached timeline objects alone. The full list gives each
     * kept pet a header, its vaccines and its services, sorted by order. The compact list keeps
     * only the subset that order picks and then appends a TYPE_SHOW_ALL row.
     */
    fun handleList(pets: ArrayList<Pet>?, showAll: Boolean = false): ArrayList<VaccineItem> {

        // Lista onde iremos incluir os dados tratados do user. Último elemento será o 'show_all', quando não exibir tudo
        val items: ArrayList<VaccineItem> = arrayListOf()

        // Looping: Pets
        pets?.forEach { pet ->

            // Lista de vacinas - Filtrar apenas as que podem ser solicitadas 'can_request'
            val vaccines: MutableList<VaccineItem> = (pet.current_vaccinations ?: arrayListOf()).filter {
                // A null can_request counts as not requestable.
                it.can_request == true
            }.toMutableList()
            // Verificar se pet tem pelo menos 1 item (vacina ou serviço)
            if (vaccines.size + (pet.can_services?.size ?: 0) > 0) {
                // The header here is unconditional, since the check above guarantees at least one
                // item for this pet.
                if (showAll) {
                    // Cabeçalho 'pet'
                    items.add(VaccineItem(type = TYPE_HEADER, headerName = pet.name))
                    val subList: ArrayList<VaccineItem> = arrayListOf()
                    vaccines.forEach { vaccine ->
                        subList.add(vaccine.copy(vaccine = vaccine.vaccine?.copy()))
                    }

                    // Verificando serviços que podem ser solicitados para o pet em questão
                    pet.can_services?.forEach { service ->
                        // Serviços não possuem 'checked'
                        subList.add(VaccineItem(pet = Pet(id = pet.id), vaccine = service.copy(), type = TYPE_SERVICE))
                    }

                    when (order) {


                        // Example: A checked, B unchecked, S a service; the keys (false,false),
                        // (true,false), (true,true) sort them A, B, S. Items start selected when
                        // they are checked.
                        ORDER_BY_ESSENCIALS -> {
                            // Checked first, services last; false sorts before true.
                            subList.sortWith(compareBy({ it.vaccine?.checked != true }, { it.type == TYPE_SERVICE }))
                            // map is used only for its side effect; the returned list is
                            // discarded.
                            subList.map {
                                it.vaccine?.selected = it.vaccine?.checked == true
                            }
                        }
                        // Nothing starts selected in this order.
                        ORDER_BY_COMPLEMENTARY -> {
                            // Services last, unchecked before checked.
                            subList.sortWith(compareBy({ it.type == TYPE_SERVICE }, { it.vaccine?.checked == true }))
                            subList.map {
                                it.vaccine?.selected = false
                            }
                        }

                        // Services lead here, and nothing starts selected.
                        ORDER_BY_SERVICES -> {
                            // Services first, then checked before unchecked.
                            subList.sortWith(compareBy({ it.type != TYPE_SERVICE }, { it.vaccine?.checked != true }))
                            subList.map {
                                it.vaccine?.selected = false
                            }
                        }
                    }
                    items.addAll(subList)
                } else {
                    // Compact view: each order shows a single slice of the pet's items.
                    val subList: ArrayList<VaccineItem> = arrayListOf()
                    when (order) {
                        // Only checked vaccines, each preselected; services are left out.
                        ORDER_BY_ESSENCIALS -> {
                            vaccines.filter { it.vaccine?.checked == true }.forEach { vaccine ->
                                subList.add(vaccine.copy(vaccine = vaccine.vaccine?.copy()))
                            }
                            subList.map {
                                it.vaccine?.selected = it.vaccine?.checked == true
                            }

                            // The header is added only when the pet contributed items, so pets
                            // with nothing in this slice don't appear.
                            if (subList.size > 0) {
                                subList.add(0, VaccineItem(type = TYPE_HEADER, headerName = pet.name))
                            }
                        }
                        // Only vaccines that are not checked, none preselected.
                        ORDER_BY_COMPLEMENTARY -> {
                            vaccines.filter { it.vaccine?.checked != true }.forEach { vaccine ->
                                subList.add(vaccine.copy(vaccine = vaccine.vaccine?.copy()))
                            }
                            subList.map {
                                it.vaccine?.selected = false
                            }

                            if (subList.size > 0) {
                                subList.add(0, VaccineItem(type = TYPE_HEADER, headerName = pet.name))
                            }
                        }
                        // Only services; vaccines are left out.
                        ORDER_BY_SERVICES -> {
                            pet.can_services?.forEach { service ->
                                // Será sempre desmarcado
                                // Serviços não possuem 'checked'
                                subList.add(VaccineItem(pet = Pet(id = pet.id), vaccine = service.copy(), type = TYPE_SERVICE))
                            }
                            subList.map {
                                it.vaccine?.selected = false
                            }

                            if (subList.size > 0) {
                                subList.add(0, VaccineItem(type = TYPE_HEADER, headerName = pet.name))
                            }
                        }

                    }
                    items.addAll(subList)
                }
            }
        }


        // The show-all row exists only in the compact list, so the full list has no way to expand
        // again.
        if (!showAll) {
            // show_all
            items.add(VaccineItem(type = TYPE_SHOW_ALL))
        }

        return items
    }

    /**
     * Builds a new list from the timeline, so selections made in the previous adapter are not
     * carried over; flags come fresh from handleList.
     */
    fun showAll() {
        adapter = SelectVaccinesAdapter(this@SelectVaccinesActivity, handleList(UserPref.timeline?.pets, true))
        recycler.adapter = adapter
        setTotalValue()
    }

    /**
     * Total is the adapter value plus city_fee, e.g. 80.0 + 20 = 100.0, formatted as currency for
     * the device's default locale. A no_charge user sees 0 for both the total and the fee.
     */
    fun setTotalValue() {
        val value: Double = adapter?.getValue()!!
        val feeDouble = UserPref.activeUser?.city_fee?.toDouble()
        val total = value + feeDouble!!
        val currencyInstance = NumberFormat.getCurrencyInstance()
        totalValue.text = currencyInstance.format(if (UserPref.activeUser?.no_charge == true) 0.0 else total)
        feeValue.text = currencyInstance.format(if (UserPref.activeUser?.no_charge == true) 0.0 else feeDouble)
    }


    /**
     * The action bar's up arrow, enabled in onCreate, just closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen name on every resume, including a return from another screen.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Solicitar vacina", null)
    }


}

/**
 * Matched against the "order" intent extra by handleList to choose filtering, sorting and
 * preselection.
 */
val ORDER_BY_ESSENCIALS = "ESSENCIALS"
val ORDER_BY_COMPLEMENTARY = "COMPLEMENTARY"
val ORDER_BY_SERVICES = "SERVICES"
