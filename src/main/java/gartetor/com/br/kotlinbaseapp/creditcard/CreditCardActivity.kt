/*
 * Collects and checks credit card details for paying a list of vaccine and service items, then
 * hands them to CreditCardViewModel to charge. onCreate reads order, vaccines and appointment_id
 * from the intent, installs input masks and per-field watchers that color gray, red or green
 * indicators, and fills an installment spinner when the home settings allow two or more
 * installments. On the next button, validateCC repeats those checks in a fixed order; if they
 * pass, the inputs are split into CreditCardData and startIuguProcess receives the totals from
 * getTotalPrice, getVaccinePrice and getServicesPrice. View model state is passed to handleState,
 * and back navigation reopens ScheduleActivity with the same items and order.
 */
package gartetor.com.br.kotlinbaseapp.creditcard

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.models.Constants
import gartetor.com.br.kotlinbaseapp.models.CreditCardData
import gartetor.com.br.kotlinbaseapp.models.ServiceRequest
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.schedule.ScheduleActivity
import gartetor.com.br.kotlinbaseapp.utils.MaskEditUtil
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import gartetor.com.br.kotlinbaseapp.utils.hideKeyboard
import gartetor.com.br.kotlinbaseapp.utils.luhnTest
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.afollestad.materialdialogs.MaterialDialog
import com.github.ajalt.timberkt.Timber
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.github.javiersantos.materialstyleddialogs.enums.Style
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.NumberFormat
import kotlinx.android.synthetic.main.activity_credit_card.*
import org.jetbrains.anko.browse
import org.jetbrains.anko.startActivity

class CreditCardActivity : BaseActivity() {

    /**
     * Lazy, so the view model is fetched on first use in onCreate; ViewModelProviders ties it to
     * this activity and keeps the same instance across configuration changes.
     */
    val viewModel: CreditCardViewModel by lazy {
        ViewModelProviders.of(this).get(CreditCardViewModel::class.java)
    }
    /**
     * Replaced in onCreate by the intent extra, which can be null, so every reader below guards
     * against null.
     */
    var vaccines: ArrayList<VaccineItem>? = ArrayList()
    /**
     * Created with the activity on the main thread; showSnackWithDelay posts its snackbars through
     * it.
     */
    var handler = Handler()
    /**
     * Installment count sent to the view model; it stays 1 unless a spinner row is selected.
     */
    var months = 1
    /**
     * -1 means no action extra; onCreate compares it with Constants.ACTION_EDIT and
     * Constants.ACTION_NEW_OFFER to pick the header texts.
     */
    var action = -1
    /**
     * Read with a default of 0 in onCreate, so after that it is 0 rather than null when the extra
     * is missing.
     */
    var appointment_id: Int? = null
    var order: String? = null

    override fun showLoading() {
        loadingLL.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loadingLL.visibility = View.GONE
    }

    override fun showEmpty() {

    }

    override fun showError() {
        loadingLL.visibility = View.GONE
        Snackbar.make(loadingLL, "Não foi possível cadastrar seu cartão. Verifique os dados e tente novamente", Snackbar.LENGTH_LONG).show()
    }

    /**
     * The loading overlay stays visible with its spinner hidden, acting as a completion screen;
     * the dialog cannot be cancelled, so its button, which finishes the activity, is the only way
     * out.
     */
    override fun showSuccess() {
        loadingLL.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        loadingMsg.text = "Pagamento concluído!"

        MaterialStyledDialog.Builder(this)
                .setTitle("Solicitação confirmada!")
                .setHeaderColor(R.color.colorPrimary)
                .setCancelable(false)
                .setDescription("Você receberá um email com os dados do Médico Veterinário!")
                .setPositiveText("Entendi")
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                    this@CreditCardActivity.finish()
                })
                .withIconAnimation(true)
                .withDialogAnimation(true)
                .setIcon(R.drawable.ic_check_white)
                .setStyle(Style.HEADER_WITH_ICON)
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card)

        viewModel.currentState.observe(this, Observer(::handleState))
        // Registers the view model for this activity's lifecycle events, after the state observer
        // is attached.
        lifecycle.addObserver(viewModel)
        
        order = intent.getStringExtra("order")

        vaccines = intent.getParcelableArrayListExtra("vaccines")
        Timber.d { vaccines.toString() }

        appointment_id = intent.getIntExtra("appointment_id", 0)

        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Cartão de crédito", null)

        // The expiry checks below depend on this mask: a full "MM/YY" value is exactly five
        // characters.
        validade.addTextChangedListener(MaskEditUtil.mask(validade, "##/##"))

        // The mask inserts spaces, so every card number check strips non-digits before calling
        // luhnTest.
        cc.addTextChangedListener(MaskEditUtil.mask(cc, "#### #### #### ####"))

        termos.movementMethod = LinkMovementMethod.getInstance()
        termos.setOnClickListener { browse("http://api.vetapp.example/api/terms") }

        action = intent.getIntExtra("action", -1)

        // Only the title and message change here; any other action keeps the layout's texts.
        if (action == Constants.ACTION_EDIT) {
            val user = UserPref.activeUser
            if (user?.card == null) {
                titleTxt.text = "Cadastrar cartão"
                msg.text = "Cadastre seu cartão para começar a publicar anúncios e realizar compras."
            } else {
                titleTxt.text = "Alterar cartão de crédito"
                msg.text = "Faça o cadastro do seu novo cartão"
            }
        } else if (action == Constants.ACTION_NEW_OFFER) {
            msg.text = "Cadastre seu cartão para começar a publicar anúncios."
        }

        // Formats amounts in the device's default locale currency.
        val formatter = NumberFormat.getCurrencyInstance()

        // With fewer than two installments, or no home data, the row is hidden and months stays 1.
        if (UserPref.home?.installments != null && UserPref.home?.installments!! >= 2) {
            monthsLL.visibility = View.VISIBLE

            val list = ArrayList<String>()

            // Row i reads "ix de total/i (total)"; for a total of 300.0 and 3 installments the
            // rows show 300, 150 and 100 each, all followed by 300 in parentheses. getTotalPrice
            // is recomputed for every row.
            for (i in 1..UserPref.home?.installments!!) {
                list.add(i.toString() + "x de " + formatter.format(getTotalPrice() / i) + " (" + formatter.format(getTotalPrice()) + ")")
            }

            val adapter = ArrayAdapter<String>(this, R.layout.view_spinner, R.id.tvCountryName, list)
            monthsSpinner.adapter = adapter
        } else {
            monthsLL.visibility = View.GONE
        }

        monthsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (UserPref.home?.installments != null || UserPref.home?.installments!! > 1) {
                    // Rows are zero-based and row 0 means one installment, so position 2 gives
                    // months = 3.
                    months = position + 1
                }

                // The view can be null when no row view exists; months is already updated above,
                // so only the text color is skipped.
                if (view == null) {
                    return
                }

                view.findViewById<TextView>(R.id.tvCountryName).setTextColor(resources.getColor(R.color.colorSecondary))
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        btnBack.setOnClickListener {
            onBackPressed()
        }

        // These fields are filled before the validation watchers below are attached, so the
        // prefill does not recolor the indicators.
        if (Constants.IUGU_TEST) {
            cc.setText("4111 1111 1111 1111")
            cvv.setText("888")
            nomeCartao.setText("teste teste")
            validade.setText("10/25")
        }

        nextBtn.setOnClickListener {

            hideKeyboard()

            if (validateCC()) {

                // validateCC has ensured a space followed by at least one character; "maria da
                // silva" gives nome "MARIA" and sobrenome "DA SILVA".
                val nome = nomeCartao.text!!.substring(0, nomeCartao.text!!.indexOf(" ")).toUpperCase()
                val sobrenome = nomeCartao.text!!.substring(nomeCartao.text!!.indexOf(" ") + 1).toUpperCase()
                // For "07/29", mes is "07" and ano becomes "2029"; the two-digit year is always
                // prefixed with "20".
                val mes = validade.text?.subSequence(0, validade.text!!.indexOf("/"))?.toString()
                val ano = "20" + validade.text?.subSequence(validade.text!!.indexOf("/") + 1, validade.text!!.length)
                // Removes the mask spaces so only the digits are sent.
                val number = cc.text.toString().replace("[^0-9]".toRegex(), "")
                val cvv = cvv.text.toString()

                val data = CreditCardData(nome, sobrenome, number, mes, ano, cvv)

                // Only regular items that have an id are sent as ids; service items are sent below
                // as pet and vaccine id pairs, with a missing id sent as 0.
                val vaccinesIds = ArrayList<Int>()

                if (vaccines != null)
                    for (v in vaccines!!) {
                        if (v.id != null && v.type == VaccineItem.TYPE_REGULAR) {
                            vaccinesIds.add(v.id!!)
                        }
                    }

                val services = ArrayList<ServiceRequest>()

                if (vaccines != null)
                    for (v in vaccines!!) {
                        if (v.type == VaccineItem.TYPE_SERVICE) {
                            services.add(ServiceRequest(v.pet?.id ?: 0, v.vaccine?.id ?: 0))
                        }
                    }

                // The total includes the city fee, while the vaccine and services sums do not.
                viewModel.startIuguProcess(data,
                        getTotalPrice(),
                        getVaccinePrice(),
                        getServicesPrice(),
                        vaccinesIds,
                        appointment_id,
                        months,
                        services
                )
            }
        }

        nomeCartao.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {

                // Gray when empty; red when there is no space or the space is the last character,
                // as in "ana "; green otherwise, as in "ana b".
                if (nomeCartao.text!!.toString().length == 0) {
                    validationNome.background = resources.getDrawable(R.drawable.validation_bg_gray)
                } else if (nomeCartao.text!!.toString().length > 0 && (!nomeCartao.text!!.toString().contains(" ") || nomeCartao.text!!.toString().length <= nomeCartao.text!!.toString().indexOf(" ") + 1)) {
                    validationNome.background = resources.getDrawable(R.drawable.validation_bg_red)
                } else if (nomeCartao.text!!.toString().length > 0) {
                    validationNome.background = resources.getDrawable(R.drawable.validation_bg_green)
                }
            }
        })

        cvv.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {

                // One or two characters show red, three or more green.
                if (cvv.text!!.toString().length == 0) {
                    validationCvv.background = resources.getDrawable(R.drawable.validation_bg_gray)
                } else if (cvv.text!!.toString().length > 2) {
                    validationCvv.background = resources.getDrawable(R.drawable.validation_bg_green)
                } else if (cvv.text!!.toString().length < 3) {
                    validationCvv.background = resources.getDrawable(R.drawable.validation_bg_red)
                }
            }
        })

        validade.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {

                // Shorter than five characters shows red; at exactly five the month is checked
                // only against the upper bound, so "13/30" is red and "12/30" green.
                if (validade.text!!.toString().length == 0) {
                    validationVal.background = resources.getDrawable(R.drawable.validation_bg_gray)
                } else if (validade.text!!.toString().length < 5) {
                    validationVal.background = resources.getDrawable(R.drawable.validation_bg_red)
                } else if (validade.text!!.toString().length == 5) {
                    val month = validade.text!!.toString().substring(0, 2).toInt()
                    if (month > 12)
                        validationVal.background = resources.getDrawable(R.drawable.validation_bg_red)
                    else
                        validationVal.background = resources.getDrawable(R.drawable.validation_bg_green)
                }
            }
        })

        cc.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {

                // s holds the same text as cc; its digits must pass luhnTest for green, an empty
                // field is gray and anything else red.
                if (cc.text!!.toString().length > 0 && s.toString().replace("[^0-9]".toRegex(), "").luhnTest()) {
                    validationCC.background = resources.getDrawable(R.drawable.validation_bg_green)
                } else if (cc.text!!.toString().length == 0) {
                    validationCC.background = resources.getDrawable(R.drawable.validation_bg_gray)
                } else {
                    validationCC.background = resources.getDrawable(R.drawable.validation_bg_red)
                }
            }
        })
    }

    /**
     * Sums the amount of every item regardless of type, then adds the active user's city fee;
     * items of 80 and 120 with a fee of 15 give 215. A null list or missing amounts count as 0,
     * leaving only the fee.
     */
    fun getTotalPrice(): Double {
        var amount = 0.0

        amount = vaccines?.fold(0.0, { total, next ->
            val newVal = next.vaccine?.amount?.toDouble() ?: 0.0
            val result = total + newVal
            Timber.d { "adding - $result" }
            result
        }) ?: 0.0

        amount += (UserPref.activeUser?.city_fee?.toDouble() ?: 0.0)
        return amount
    }

    /**
     * Adds only TYPE_REGULAR items; a missing amount counts as 0.
     */
    fun getVaccinePrice(): Double {
        var amount = 0.0

        if (vaccines != null)
            for (v in vaccines!!) {
                if (v.type == VaccineItem.TYPE_REGULAR) {
                    amount += v.vaccine?.amount?.toDouble() ?: 0.0
                }
            }

        return amount
    }

    /**
     * Adds only TYPE_SERVICE items; a missing amount counts as 0.
     */
    fun getServicesPrice(): Double {
        var amount = 0.0

        if (vaccines != null)
            for (v in vaccines!!) {
                if (v.type == VaccineItem.TYPE_SERVICE) {
                    amount += v.vaccine?.amount?.toDouble() ?: 0.0
                }
            }

        return amount
    }

    /**
     * Checks the name, number, expiry, CVV and terms checkbox in that order. The first failure
     * recolors its indicator, queues one snackbar and returns false, so each tap shows at most one
     * message. The field rules match the watchers in onCreate, and the terms box is only checked
     * once every field passes.
     */
    fun validateCC(): Boolean {
        if (nomeCartao.text?.length == 0) {
            validationNome.background = resources.getDrawable(R.drawable.validation_bg_gray)
            showSnackWithDelay("Digite o nome conforme cartão")
            return false
        } else if (nomeCartao.text!!.toString().length > 0 && !nomeCartao.text!!.toString().contains(" ")) {
            validationNome.background = resources.getDrawable(R.drawable.validation_bg_red)
            showSnackWithDelay("Digite o nome conforme cartão")
            return false
        } else if (nomeCartao.text!!.toString().length <= nomeCartao.text!!.toString().indexOf(" ") + 1) {
            validationNome.background = resources.getDrawable(R.drawable.validation_bg_red)
            showSnackWithDelay("Digite o nome conforme cartão")
            return false
        } else if (cc.text?.length == 0) {
            validationCC.background = resources.getDrawable(R.drawable.validation_bg_gray)
            showSnackWithDelay("Digite o número do cartão de crédito.")
            return false
        } else if (!cc.text.toString().replace("[^0-9]".toRegex(), "").luhnTest()) {
            validationCC.background = resources.getDrawable(R.drawable.validation_bg_red)
            showSnackWithDelay("Digite o número de um cartão válido.")
            return false
        } else if (validade.text?.length == 0) {
            validationVal.background = resources.getDrawable(R.drawable.validation_bg_gray)
            showSnackWithDelay("Informe a validade do cartão.")
            return false
        } else if (validade.text!!.length < 5) {
            validationVal.background = resources.getDrawable(R.drawable.validation_bg_red)
            showSnackWithDelay("Informe a validade do cartão.")
            return false
        }
        // At this point the length is at least five; only an exact five-character value gets the
        // month check.
        if (validade.text!!.toString().length == 5) {
            val month = validade.text!!.toString().substring(0, 2).toInt()
            if (month > 12) {
                validationVal.background = resources.getDrawable(R.drawable.validation_bg_red)
                showSnackWithDelay("Data de validade incorreta.")
                return false
            }
        }
        if (cvv.text?.length == 0) {
            validationCvv.background = resources.getDrawable(R.drawable.validation_bg_gray)
            showSnackWithDelay("Informe o CVV")
            return false
        } else if (cvv.text!!.length < 3) {
            validationCvv.background = resources.getDrawable(R.drawable.validation_bg_red)
            showSnackWithDelay("Digite um CVV válido")
            return false
        } else if (!check.isChecked) {
            showSnackWithDelay("Você precisa aceitar os termos para continuar.")
            return false
        }
        return true
    }

    fun showSnackWithDelay(texto: String) {
        // Shown 300 ms later; in the next button handler hideKeyboard runs before validateCC, so
        // the snackbar appears after that call.
        handler.postDelayed({
            // Anchored to the name field and given the colorError background to mark a validation
            // message.
            val snackbar = Snackbar.make(nomeCartao, texto, Snackbar.LENGTH_SHORT)
            snackbar.view.setBackgroundColor(ContextCompat.getColor(nomeCartao.context, R.color.colorError))
            snackbar.show()
        }, 300)
    }

    override fun onBackPressed() {

        // Starts a new ScheduleActivity with the current vaccines and order instead of only
        // closing this screen, so both btnBack and system back hand the selection back before this
        // activity finishes.
        startActivity<ScheduleActivity>("vaccines" to vaccines, "order" to order)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen name again on every resume, in addition to the report in onCreate.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this@CreditCardActivity, "Cartão de crédito", null)
    }
}
