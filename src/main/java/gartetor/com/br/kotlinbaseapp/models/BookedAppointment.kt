/*
 * Model of a booked appointment that extends BaseResponse, with every field nullable and
 * defaulting to null; fee and amounts are kept as strings, and services and vaccinations hold full
 * ServiceRequest and VaccineItem objects.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

data class BookedAppointment(var id: Int? = null,
                       var begin: String? = null,
                       var end: String? = null,
                       var guardian_id: Int? = null,
                       var fee: String? = null,
                       var amount_vaccines: String? = null,
                       var amount_services: String? = null,
                       var total: String? = null,
                       var services: ArrayList<ServiceRequest>? = null,
                       var status: String? = null,
                       var vaccinations: ArrayList<VaccineItem>? = null,
                       var url: String? = null) : BaseResponse() {
}
