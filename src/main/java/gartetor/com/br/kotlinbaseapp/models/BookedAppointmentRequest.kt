/*
 * Carries the same fields as BookedAppointment and also extends BaseResponse, but it lists
 * vaccinations only as Int values and adds a no_charge flag.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

data class BookedAppointmentRequest(var id: Int? = null,
                                    var begin: String? = null,
                                    var end: String? = null,
                                    var guardian_id: Int? = null,
                                    var fee: String? = null,
                                    var amount_vaccines: String? = null,
                                    var amount_services: String? = null,
                                    var total: String? = null,
                                    var status: String? = null,
                                    var vaccinations: ArrayList<Int>? = null,
                                    var services: ArrayList<ServiceRequest>? = null,
                                    var no_charge: Boolean = false,
                                    var url: String? = null) : BaseResponse() {
}
