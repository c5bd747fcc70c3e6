// Stand-in for the services the app cannot reach here: its own backend (the paths of
// networking/EndpointsInterface.kt under /api/), the Iugu billing API (/api.iugu.com/...) and the
// Slack webhook (/hooks.slack.com/...). An okhttp MockWebServer whose Dispatcher keeps its state in
// memory, seeded from stand-in-backend.json (root of the test classpath; the file lies in
// stubs/backend/resources). Billing is plain: a charge answers unpaid unless a test sets chargePaid.
package stubs.backend

import gartetor.com.br.kotlinbaseapp.models.AppointmentItem
import gartetor.com.br.kotlinbaseapp.models.BookedAppointment
import gartetor.com.br.kotlinbaseapp.models.BookedAppointmentRequest
import gartetor.com.br.kotlinbaseapp.models.Breed
import gartetor.com.br.kotlinbaseapp.models.ChargeResponse
import gartetor.com.br.kotlinbaseapp.models.CreateClientResponse
import gartetor.com.br.kotlinbaseapp.models.CreditCardData
import gartetor.com.br.kotlinbaseapp.models.CreditCardHolderData
import gartetor.com.br.kotlinbaseapp.models.ExtraInfo
import gartetor.com.br.kotlinbaseapp.models.HomeResponse
import gartetor.com.br.kotlinbaseapp.models.PaymentMethodResponse
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.PetType
import gartetor.com.br.kotlinbaseapp.models.Schedule
import gartetor.com.br.kotlinbaseapp.models.ServiceItem
import gartetor.com.br.kotlinbaseapp.models.State
import gartetor.com.br.kotlinbaseapp.models.Teste
import gartetor.com.br.kotlinbaseapp.models.Timeline
import gartetor.com.br.kotlinbaseapp.models.TokenResponse
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.Vaccine
import gartetor.com.br.kotlinbaseapp.models.VaccineDone
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.models.Vet

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

class StandInBackend(dataFile: String = "stand-in-backend.json") {

    /** Only tests set this; while false every charge answers unpaid (success false). */
    @Volatile
    var chargePaid = false

    private val gson = Gson()
    private val seed: Seed = load(dataFile)
    private val server = MockWebServer()
    private val ids = HashMap<String, Int>()
    private val guardians = LinkedHashMap<Int, User>()
    private val pets = LinkedHashMap<Int, Pet>()
    private val vaccinations = LinkedHashMap<Int, Vaccination>()
    private val orders = ArrayList<Order>()
    private val slots = LinkedHashMap<Int, Slot>()
    private val cards = HashMap<String, ExtraInfo>()
    private val feedback = ArrayList<String>()
    private val charges = ArrayList<Long>()

    init {
        // Known pets wait, without a guardian, for adoption by their cupet code.
        for (known in seed.known_pets) {
            val pet = Pet(id = newId("pet"), name = known.name, breed_id = known.breed_id, birth = dateTime(known.birth),
                gender = known.gender, weight = known.weight, cupet = known.cupet)
            pets[pet.id!!] = pet
            syncVaccinations(pet)
            for (done in known.done) {
                vaccinations.values.firstOrNull { it.petId == pet.id && it.vaccineId == done.vaccine_id }?.let {
                    it.doneAt = dateTime(done.done_at) ?: now()
                    it.batch = done.batch
                    it.chip = done.chip
                }
                if (done.service_id != null) orders.add(Order(pet.id!!, done.service_id, null, dateTime(done.done_at), done.batch, done.chip))
            }
        }
        val today = LocalDate.now()
        for (day in 1..seed.schedule_days) for (vet in seed.vets) for (hour in vet.hours) {
            val slot = Slot(newId("slot"), Vet(vet.id, vet.name, vet.crmv, vet.city), LocalDateTime.parse("${today.plusDays(day.toLong())}T$hour"))
            slots[slot.id] = slot
        }
    }

    /** Starts serving on this machine and returns the app's base URL, "http://127.0.0.1:PORT/api/". */
    fun start(): String {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInBackend) { handle(request) }
        })
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/api/"
    }

    fun shutdown() = server.shutdown()

    /** The feedback of each post the Slack webhook received, oldest first. */
    val slackFeedback: List<String> get() = synchronized(this) { ArrayList(feedback) }

    /** The cents of each charge Iugu received (its items' price_cents added up), oldest first. */
    val chargedCents: List<Long> get() = synchronized(this) { ArrayList(charges) }

    /** Makes a guardian pay nothing, or pay again (the data file's no_charge_emails do it at registration). */
    fun setNoCharge(guardianId: Int, noCharge: Boolean) = synchronized(this) { guardians[guardianId]?.no_charge = noCharge }

    /** The guardian as GET guardians/{id} answers it, or null when unknown. */
    fun guardian(id: Int): User? = synchronized(this) { guardians[id]?.let { user(it) } }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = HttpUrl.get("http://stand-in" + request.path)
        val seg = url.pathSegments().filter { it.isNotEmpty() }
        val method = request.method ?: ""
        val body = request.body.readUtf8()
        return try {
            when (seg.firstOrNull()) {
                "api" -> api(method, seg.drop(1), url, body)
                "api.iugu.com" -> iugu(method, seg.drop(1), body)
                "hooks.slack.com" -> slack(method, body)
                else -> null
            } ?: fail(404, "Não encontrado: $method ${request.path}")
        } catch (e: JsonParseException) {
            fail(400, "JSON inválido: ${e.message}")
        } catch (e: RuntimeException) {
            e.printStackTrace()
            fail(500, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun api(method: String, seg: List<String>, url: HttpUrl, body: String): MockResponse? {
        val id = seg.getOrNull(1)?.toIntOrNull()
        val guardian = guardians.at(url.queryParameter("guardian_id")?.toIntOrNull())
        val route = when (seg.size) {
            1 -> seg[0]
            2 -> seg[0] + "/{id}"
            else -> ""
        }
        return when ("$method $route") {
            "GET home" -> ok(HomeResponse(seed.states, seed.pet_types, seed.installments, seed.whatsapp, seed.whatsapp_msg))
            "POST register" -> ok(register(parse(body)))
            "GET guardians/{id}" -> guardians.at(id)?.let { ok(user(it)) }
            "PUT guardians/{id}" -> guardians.at(id)?.let { ok(editGuardian(it, parse(body))) }
            "POST pets" -> addPet(parse(body))
            "PUT pets/{id}" -> pets.at(id)?.takeIf { it.guardian_id != null }?.let { ok(editPet(it, parse(body))) }
            "DELETE pets/{id}" -> pets.at(id)?.takeIf { it.guardian_id != null }?.let { deletePet(it) }
            "GET pets" -> guardian?.let { ok(petsOf(it.id)) }
            "GET timeline" -> guardian?.let { ok(timeline(it)) }
            "GET appointments" -> guardian?.let { ok(freeSlots()) }
            "PUT appointments/{id}" -> slots.at(id)?.let { book(it, parse(body)) }
            "PUT vaccinations/{id}" -> vaccinations.at(id)?.let { done(it, parse(body)) }
            "POST login" -> parse<Teste>(body).takeIf { it.email.given() != null && it.password.given() != null }
                ?.let { ok(it) } ?: fail(401, "Informe e-mail e senha")
            else -> null
        }
    }

    private fun register(req: User): User {
        val u = User(id = newId("guardian"), name = req.name, email = req.email, address = req.address,
            address_number = req.address_number, address_extra = req.address_extra, neighborhood = req.neighborhood,
            city_id = req.city_id, cpf = req.cpf, phone = req.phone,
            no_charge = seed.no_charge_emails.any { it.equals(req.email?.trim(), ignoreCase = true) })
        guardians[u.id!!] = u
        return user(u)
    }

    private fun editGuardian(u: User, req: User): User {
        req.name?.let { u.name = it }
        req.email?.let { u.email = it }
        req.address?.let { u.address = it }
        req.address_number?.let { u.address_number = it }
        req.address_extra?.let { u.address_extra = it }
        req.neighborhood?.let { u.neighborhood = it }
        req.city_id?.let { u.city_id = it }
        req.cpf?.let { u.cpf = it }
        req.phone?.let { u.phone = it }
        return user(u)
    }

    /** A guardian as answered: its city and fee, its pets, whether it can request, its booked visit. */
    private fun user(u: User): User {
        val city = seed.states.flatMap { it.cities.orEmpty() }.firstOrNull { it.id == u.city_id }
        val pets = petsOf(u.id)
        val canRequest = city?.enabled == true && pets.any { p ->
            p.current_vaccinations.orEmpty().any { it.can_request == true } || p.can_services.orEmpty().any { it.requested != true }
        }
        return u.copy(pets = pets, city = city, city_fee = city?.fee?.toString(), can_request = canRequest,
            schedule = slots.values.filter { it.guardianId == u.id }.maxByOrNull { it.begin }?.let { schedule(it) })
    }

    private fun addPet(req: Pet): MockResponse {
        val guardian = guardians.at(req.guardian_id) ?: return fail(404, "Tutor não encontrado")
        val code = req.cupet?.trim()
        if (!code.isNullOrEmpty() && req.name == null && req.breed_id == null) {
            val known = pets.values.firstOrNull { it.guardian_id == null && it.cupet.equals(code, ignoreCase = true) }
                ?: return fail(404, "Código ID inválido")
            known.guardian_id = guardian.id
            return ok(pet(known))
        }
        val p = Pet(id = newId("pet"), guardian_id = guardian.id, breed_id = req.breed_id, name = req.name, weight = req.weight,
            birth = dateTime(req.birth), gender = req.gender, cupet = code?.ifEmpty { null } ?: newPetCode())
        pets[p.id!!] = p
        syncVaccinations(p)
        return ok(pet(p))
    }

    private fun editPet(p: Pet, req: Pet): Pet {
        req.name.given()?.let { p.name = it }
        req.weight.given()?.let { p.weight = it }
        req.gender.given()?.let { p.gender = it }
        dateTime(req.birth)?.let { p.birth = it }
        req.breed_id?.let { p.breed_id = it }
        syncVaccinations(p)
        return pet(p)
    }

    private fun deletePet(p: Pet): MockResponse {
        if (pet(p).can_delete != true) return fail(409, "Este pet tem vacinas ou serviços e não pode ser apagado")
        pets.remove(p.id)
        vaccinations.values.removeAll { it.petId == p.id }
        return ok("Pet ${p.name} apagado")
    }

    private fun petsOf(guardianId: Int?) = ArrayList(pets.values.filter { it.guardian_id == guardianId }.map { pet(it) })

    /** A pet as answered; the short form (id, guardian, name, puppy) rides inside its vaccine items. */
    private fun pet(p: Pet, full: Boolean = true): Pet {
        val type = breed(p.breed_id)
        val birth = parseDateTime(p.birth)
        val puppy = birth != null && birth.isAfter(LocalDateTime.now().minusYears(1))
        if (!full) return Pet(id = p.id, guardian_id = p.guardian_id, name = p.name, puppy = puppy)
        val own = vaccinations.values.filter { it.petId == p.id }
        val petOrders = orders.filter { it.petId == p.id }
        val short = pet(p, false)
        return p.copy(
            can_delete = own.none { it.doneAt != null || it.slotId != null } && petOrders.isEmpty(),
            breed = type?.let { (t, b) -> Breed(id = b.id, pet_type_id = t.id, name = b.name, pet_type = PetType(id = t.id, name = t.name)) },
            puppy = puppy,
            can_services = ArrayList(seed.services.filter { it.forType(type?.first?.id) }.map { s ->
                s.toVaccine(petOrders.any { it.serviceId == s.id && it.doneAt == null })
            }),
            done_vaccinations = ArrayList(own.filter { it.doneAt != null }.map { item(it, short) }),
            current_vaccinations = ArrayList(own.filter { it.doneAt == null }.map { item(it, short) }),
            orders = ArrayList(petOrders.map { o ->
                ServiceItem(service = seed.services.firstOrNull { it.id == o.serviceId }?.toVaccine(o.doneAt == null),
                    appointment = slots.at(o.slotId)?.let { schedule(it) }, done_at = o.doneAt, batch = o.batch, chip = o.chip)
            })
        )
    }

    private fun item(v: Vaccination, pet: Pet) = VaccineItem(id = v.id, vaccine_id = v.vaccineId, available_at = v.availableAt,
        done_at = v.doneAt, can_request = v.doneAt == null && v.slotId == null, dose = 1, batch = v.batch, chip = v.chip, pet = pet,
        vaccine = seed.vaccines.firstOrNull { it.id == v.vaccineId }?.toVaccine(v.slotId != null),
        appointment = slots.at(v.slotId)?.let { schedule(it) })

    /** One vaccination per catalogue vaccine of the pet's type, due at the vaccine's age from the pet's birth. */
    private fun syncVaccinations(p: Pet) {
        val typeId = breed(p.breed_id)?.first?.id
        vaccinations.values.removeAll { v ->
            v.petId == p.id && v.doneAt == null && v.slotId == null && seed.vaccines.none { it.id == v.vaccineId && it.forType(typeId) }
        }
        val start = parseDateTime(p.birth) ?: LocalDateTime.now()
        for (vaccine in seed.vaccines.filter { it.forType(typeId) }) {
            val due = format(start.plusWeeks(vaccine.age_weeks))
            val old = vaccinations.values.firstOrNull { it.petId == p.id && it.vaccineId == vaccine.id }
            if (old == null) {
                val id = newId("vaccination")
                vaccinations[id] = Vaccination(id, p.id!!, vaccine.id, due)
            } else if (old.doneAt == null && old.slotId == null) {
                old.availableAt = due
            }
        }
    }

    private fun timeline(u: User): Timeline {
        val pets = petsOf(u.id)
        return Timeline(plan = ArrayList(pets.flatMap { it.current_vaccinations.orEmpty() }),
            done = ArrayList(pets.flatMap { it.done_vaccinations.orEmpty() }), pets = pets)
    }

    private fun freeSlots(): ArrayList<AppointmentItem> {
        val now = LocalDateTime.now()
        val free = slots.values.filter { it.guardianId == null && it.begin.isAfter(now) }.sortedBy { it.begin }
        return ArrayList(free.groupBy { it.begin.toLocalDate() }.map { (day, list) ->
            AppointmentItem(data = day.toString(), appointment = ArrayList(list.map { schedule(it) }))
        })
    }

    private fun schedule(slot: Slot) = Schedule(id = slot.id, begin = format(slot.begin), user = slot.vet)

    /** Books the slot for the guardian's pending vaccinations and services of the request. */
    private fun book(slot: Slot, req: BookedAppointmentRequest): MockResponse {
        if (slot.guardianId != null) return fail(409, "Horário indisponível")
        val wanted = req.vaccinations.orEmpty().mapNotNull { vaccinations[it] }
        val asked = req.services.orEmpty()
        val u = guardians.at(req.guardian_id) ?: return fail(404, "Tutor não encontrado")
        val vacs = wanted.filter { pets[it.petId]?.guardian_id == u.id && it.doneAt == null && it.slotId == null }
        val services = asked.filter { s ->
            pets[s.pet_id]?.guardian_id == u.id && seed.services.any { it.id == s.service_id } &&
                orders.none { it.petId == s.pet_id && it.serviceId == s.service_id && it.doneAt == null }
        }
        if (vacs.isEmpty() && services.isEmpty()) return fail(400, "Nenhuma vacina ou serviço a agendar")
        slot.guardianId = u.id
        vacs.forEach { it.slotId = slot.id }
        services.forEach { orders.add(Order(it.pet_id, it.service_id, slot.id)) }
        val free = u.no_charge == true
        val vaccinesAmount = if (free) 0.0 else vacs.sumOf { v -> amount(seed.vaccines.firstOrNull { it.id == v.vaccineId }) }
        val servicesAmount = if (free) 0.0 else services.sumOf { s -> amount(seed.services.firstOrNull { it.id == s.service_id }) }
        val fee = if (free) 0.0 else seed.states.flatMap { it.cities.orEmpty() }.firstOrNull { it.id == u.city_id }?.fee ?: 0.0
        return ok(BookedAppointment(id = slot.id, begin = format(slot.begin), guardian_id = u.id, fee = money(fee),
            amount_vaccines = money(vaccinesAmount), amount_services = money(servicesAmount),
            total = money(fee + vaccinesAmount + servicesAmount), services = ArrayList(services), status = "agendado",
            vaccinations = ArrayList(vacs.map { item(it, pet(pets[it.petId]!!, false)) })))
    }

    private fun done(v: Vaccination, req: VaccineDone): MockResponse {
        val at = if (req.done_at == null) now() else dateTime(req.done_at) ?: return fail(400, "Data inválida: ${req.done_at}")
        v.doneAt = at
        return ok(VaccineDone(at))
    }

    /** Iugu, plain: new ids for customers, card tokens and payment methods; a charge is unpaid unless chargePaid. */
    private fun iugu(method: String, seg: List<String>, body: String): MockResponse? {
        if (method != "POST" || seg.firstOrNull() != "v1") return null
        val req = obj(body)
        return when {
            // Real Iugu reads the customer data sent and checks it. Here the body is ignored, and
            // every POST gets a fresh id.
            seg.size == 2 && seg[1] == "customers" -> ok(CreateClientResponse(newCode()))
            seg.size == 2 && seg[1] == "payment_token" -> {
                val card = req.get("data")?.takeIf { it.isJsonObject }?.let { gson.fromJson(it, CreditCardData::class.java) }
                val digits = card?.number.orEmpty().filter { it.isDigit() }
                // A real Iugu token call reports the card's brand and rejects invalid card data.
                // Here brand is always null, and any number, even an empty one, gets a token whose
                // display number ends with its last four digits.
                val info = ExtraInfo(brand = null, holder_name = listOfNotNull(card?.first_name, card?.last_name).joinToString(" "),
                    display_number = "XXXX-XXXX-XXXX-" + digits.takeLast(4), month = card?.month?.toIntOrNull(), year = card?.year?.toIntOrNull())
                val token = newCode()
                cards[token] = info
                ok(TokenResponse(token, req.get("test")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false, info))
            }
            // The customer id in the path is never checked, unlike Iugu, which refuses an unknown
            // customer. An unknown token gives a payment method with no card data.
            seg.size == 4 && seg[1] == "customers" && seg[3] == "payment_methods" -> {
                val info = cards[req.get("token")?.takeIf { it.isJsonPrimitive }?.asString]
                ok(PaymentMethodResponse(newCode(), info?.let { CreditCardHolderData(it.holder_name, it.display_number) }))
            }
            seg.size == 2 && seg[1] == "charge" -> {
                // Only the items' price_cents are read. The token, the customer and the payment
                // method sent with the charge play no part in the answer.
                charges.add(req.getAsJsonArray("items")?.sumOf { it.asJsonObject.get("price_cents")?.asLong ?: 0L } ?: 0L)
                ok(ChargeResponse(invoice_id = newCode(), message = if (chargePaid) "Autorizado" else "Transação negada", success = chargePaid))
            }
            else -> null
        }
    }

    /** Keeps the text of each attachment (or of the message) the webhook receives. */
    private fun slack(method: String, body: String): MockResponse? {
        if (method != "POST") return null
        val req = obj(body)
        val texts = req.entrySet().flatMap { (_, value) ->
            if (!value.isJsonArray) emptyList() else value.asJsonArray.mapNotNull { a ->
                a.takeIf { it.isJsonObject }?.asJsonObject?.get("text")?.takeIf { it.isJsonPrimitive }?.asString
            }
        }
        feedback.add(texts.joinToString("\n").ifEmpty { req.get("text")?.takeIf { it.isJsonPrimitive }?.asString ?: body })
        // A real Slack incoming webhook answers with the plain text "ok". This stub answers with a
        // JSON object, and it accepts a POST to any path under hooks.slack.com.
        return ok(JsonObject().apply { addProperty("ok", true) })
    }

    private fun breed(id: Int?): Pair<PetType, Breed>? {
        for (type in seed.pet_types) for (breed in type.breeds.orEmpty()) if (breed.id == id) return type to breed
        return null
    }

    private fun ok(value: Any) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(value))

    private fun fail(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(JsonObject().apply { addProperty("message", message) }))

    private inline fun <reified T> parse(body: String): T = gson.fromJson(body.ifBlank { "{}" }, T::class.java)

    private fun obj(body: String): JsonObject = parse(body)

    private fun newId(kind: String): Int = (ids[kind] ?: 0).plus(1).also { ids[kind] = it }

    private fun newCode() = UUID.randomUUID().toString().replace("-", "").uppercase()

    /** A pet registered by the form gets an ID code of the known pets' shape that no pet holds yet. */
    private fun newPetCode(): String = generateSequence(1) { it + 1 }.map { "CUPET%03d".format(it) }
        .first { code -> pets.values.none { it.cupet.equals(code, ignoreCase = true) } }

    private fun <V> Map<Int, V>.at(key: Int?): V? = key?.let { this[it] }

    private fun String?.given() = this?.takeIf { it.isNotBlank() }

    private fun amount(product: Product?) = product?.amount?.toDoubleOrNull() ?: 0.0

    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)

    private fun format(time: LocalDateTime): String = time.format(STAMP)

    private fun now() = format(LocalDateTime.now())

    /** Reads the date forms the app sends ("yyyy-MM-dd", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss"). */
    private fun parseDateTime(text: String?): LocalDateTime? {
        val s = text?.trim() ?: return null
        for (p in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm")) {
            try { return LocalDateTime.parse(s, DateTimeFormatter.ofPattern(p)) } catch (e: DateTimeParseException) { }
        }
        for (p in listOf("yyyy-MM-dd", "dd/MM/yyyy")) {
            try { return LocalDate.parse(s, DateTimeFormatter.ofPattern(p)).atStartOfDay() } catch (e: DateTimeParseException) { }
        }
        return null
    }

    private fun dateTime(text: String?) = parseDateTime(text)?.let { format(it) }

    private fun load(name: String): Seed {
        val stream = StandInBackend::class.java.classLoader.getResourceAsStream(name)
            ?: File("stubs/backend/resources", name).takeIf { it.isFile }?.inputStream()
            ?: throw IllegalStateException("$name is neither on the classpath nor in stubs/backend/resources")
        return stream.reader(Charsets.UTF_8).use { gson.fromJson(it, Seed::class.java) }
    }

    /** The data file's shape; the app's own models for what home answers as it is. */
    private class Seed(
        val states: ArrayList<State> = ArrayList(),
        val pet_types: ArrayList<PetType> = ArrayList(),
        val installments: Int? = null,
        val whatsapp: String? = null,
        val whatsapp_msg: String? = null,
        val vaccines: List<Product> = emptyList(),
        val services: List<Product> = emptyList(),
        val vets: List<SeedVet> = emptyList(),
        val schedule_days: Int = 7,
        val known_pets: List<SeedPet> = emptyList(),
        val no_charge_emails: List<String> = emptyList()
    )

    /** A catalogue vaccine or service; pet_type_id null serves every type. */
    private class Product(
        val id: Int = 0,
        val name: String? = null,
        val labname: String? = null,
        val amount: String? = null,
        val about: String? = null,
        val puppy_doses: Int? = null,
        val adult_doses: Int? = null,
        val essential: Boolean = false,
        val pet_type_id: Int? = null,
        val age_weeks: Long = 0
    ) {
        fun forType(typeId: Int?) = pet_type_id == null || pet_type_id == typeId

        fun toVaccine(requested: Boolean) = Vaccine(id = id, name = name, labname = labname, amount = amount, about = about,
            puppy_doses = puppy_doses, adult_doses = adult_doses, checked = essential, requested = requested)
    }

    private class SeedVet(val id: Int = 0, val name: String? = null, val crmv: String? = null, val city: String? = null,
                          val hours: List<String> = emptyList())

    private class SeedPet(val cupet: String? = null, val name: String? = null, val breed_id: Int? = null, val birth: String? = null,
                          val gender: String? = null, val weight: String? = null, val done: List<SeedDone> = emptyList())

    private class SeedDone(val vaccine_id: Int? = null, val service_id: Int? = null, val done_at: String? = null,
                           val batch: String? = null, val chip: String? = null)

    private class Vaccination(val id: Int, val petId: Int, val vaccineId: Int, var availableAt: String,
                              var doneAt: String? = null, var batch: String? = null, var chip: String? = null,
                              var slotId: Int? = null)

    private class Order(val petId: Int, val serviceId: Int, val slotId: Int?, val doneAt: String? = null,
                        val batch: String? = null, val chip: String? = null)

    private class Slot(val id: Int, val vet: Vet, val begin: LocalDateTime, var guardianId: Int? = null)

    private companion object {
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
