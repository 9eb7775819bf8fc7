// Stand-in for the backend server that BackendApi calls (data/api/BackendApi.kt); not the real
// service. Users, SMS codes, tokens, persons, orders, subscriptions and agent ownerships live in
// memory; products, agents and the bundle periods come from stubs/backend-data.json. Billing never
// pays: an order turns paid only through a test's own markPaid(). Device activation always refuses.
package com.ixvono.stubs

import com.ixvono.device.data.api.Agent
import com.ixvono.device.data.api.AgentListWrapper
import com.ixvono.device.data.api.AgentOwnership
import com.ixvono.device.data.api.AuthResult
import com.ixvono.device.data.api.BundleOrderReq
import com.ixvono.device.data.api.CreateOrderReq
import com.ixvono.device.data.api.CreatePersonReq
import com.ixvono.device.data.api.LoginReq
import com.ixvono.device.data.api.MeWrapper
import com.ixvono.device.data.api.Order
import com.ixvono.device.data.api.OrderListWrapper
import com.ixvono.device.data.api.OrderProgress
import com.ixvono.device.data.api.OrderResult
import com.ixvono.device.data.api.OwnershipListWrapper
import com.ixvono.device.data.api.Person
import com.ixvono.device.data.api.Product
import com.ixvono.device.data.api.ProductListWrapper
import com.ixvono.device.data.api.ProgressStep
import com.ixvono.device.data.api.RegisterReq
import com.ixvono.device.data.api.SmsCodeData
import com.ixvono.device.data.api.SmsCodeReq
import com.ixvono.device.data.api.Subscription
import com.ixvono.device.data.api.SubscriptionListWrapper
import com.ixvono.device.data.api.UserInfo
import com.ixvono.device.data.api.WechatQrResult
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

class BackendStub(dataFile: File = File("stubs/backend-data.json")) {

    @Serializable private class Period(val key: String, val months: Int, val rate: Double, val days: Int)
    @Serializable private class Data(val periods: List<Period>, val products: List<Product>, val agents: List<Agent>)

    private class User(val id: Long, val phone: String, val nickname: String?)
    private class Code(val code: String, val expires: Instant)
    /** One product of an order and the days it runs once paid. */
    private class Item(val product: Product, val days: Int)
    private class StubOrder(
        val id: Long, val owner: Long, val name: String?, val items: List<Item>, val agent: Agent?,
        val amountCents: Int, val months: Int, val periodDays: Int?, val createdAt: Instant,
    ) { var paidAt: Instant? = null }
    private class Sub(val id: Long, val owner: Long, val orderId: Long, val product: Product, val start: Instant, val expiry: Instant)
    private class Own(val id: Long, val owner: Long, val orderId: Long, val agent: Agent, val created: Instant, val expiry: Instant?)
    private class Answer(val code: Int, val message: String, val data: JsonElement? = null, val http: Int = 200)
    private class Refusal(val answer: Answer) : Exception()

    private val json = Json { ignoreUnknownKeys = true }
    private val data = json.decodeFromString<Data>(dataFile.readText())
    private val random = SecureRandom()
    private var nextId = 1L
    private val users = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, Code>()
    private val tokens = mutableMapOf<String, Long>()
    private val persons = mutableMapOf<Long, Pair<Long, Person>>()
    private val orders = mutableMapOf<Long, StubOrder>()
    private val subs = mutableListOf<Sub>()
    private val owns = mutableListOf<Own>()
    private var server: HttpServer? = null

    /** A route such as "GET agents" that the backend answers with a server-busy code, as under load. */
    @Volatile var failing: String? = null

    /** Serves on 127.0.0.1; the app's base is `http://127.0.0.1:<port>/api`. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    /** The last SMS code made for [phone] and not yet used. */
    @Synchronized fun lastCode(phone: String): String? = codes[phone]?.code

    /** Makes a known account, as if it had registered before. */
    @Synchronized fun addUser(phone: String, nickname: String? = null) {
        users.getOrPut(phone) { User(nextId++, phone, nickname) }
    }

    /** Ids of the orders of [phone], oldest first. */
    @Synchronized fun orderIds(phone: String): List<Long> =
        orders.values.filter { it.owner == users[phone]?.id }.map { it.id }

    /** The test's payment: marks the order paid and starts its subscriptions or agent ownership. */
    @Synchronized fun markPaid(orderId: Long) {
        val o = requireNotNull(orders[orderId]) { "no order $orderId" }
        if (o.paidAt != null) return
        val t = now()
        o.paidAt = t
        o.items.forEach { subs += Sub(nextId++, o.owner, o.id, it.product, t, t.plus(Duration.ofDays(it.days.toLong()))) }
        o.agent?.let { a -> owns += Own(nextId++, o.owner, o.id, a, t, a.periodDays?.let { t.plus(Duration.ofDays(it.toLong())) }) }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val answer = try {
            if (!path.startsWith("/api/")) null
            else synchronized(this) { route(ex.requestMethod, path.removePrefix("/api/").trimEnd('/'), body, token) }
        } catch (e: Refusal) {
            e.answer
        } catch (e: IllegalArgumentException) { // also kotlinx's SerializationException
            Answer(1001, "参数错误", http = 400)
        } ?: Answer(404, "Not Found", http = 404)
        val out = buildJsonObject {
            put("code", answer.code)
            put("message", answer.message)
            answer.data?.let { put("data", it) }
        }.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(answer.http, out.size.toLong())
        ex.responseBody.write(out)
    }

    /** Null for a path the backend does not serve. */
    private fun route(method: String, path: String, body: String, token: String?): Answer? {
        val user = token?.let { tokens[it] }?.let { id -> users.values.firstOrNull { it.id == id } }
        val id = Regex("/(\\d+)").find(path)?.groupValues?.get(1)?.toLong()
        if (method + " " + path == failing) return Answer(5003, "服务繁忙，请稍后重试")
        return when (method + " " + path.replace(Regex("/\\d+"), "/{id}")) {
            "POST auth/sms/send" -> sendCode(decode(body))
            "POST auth/login" -> login(decode(body))
            "POST auth/register" -> register(decode(body))
            "GET auth/me" -> ok(MeWrapper(need(user).info()))
            "POST auth/logout" -> { token?.let { tokens.remove(it) }; Answer(0, "ok") }
            // Activation is a licence: no key is valid here.
            "POST devices/activate", "POST users/me/activate-device" -> Answer(2001, "激活码无效")
            "GET persons" -> need(user).id.let { uid -> ok(persons.values.filter { it.first == uid }.map { it.second }) }
            "POST persons" -> createPerson(need(user), decode(body))
            "POST persons/{id}" -> {
                val p = person(need(user), id).merge(decode(body))
                persons[p.id!!] = user!!.id to p
                ok(p)
            }
            "DELETE persons/{id}" -> { persons.remove(person(need(user), id).id); Answer(0, "ok") }
            "GET products" -> ok(ProductListWrapper(data.products))
            "GET agents" -> ok(AgentListWrapper(data.agents.map { a ->
                val own = owns.lastOrNull { it.owner == user?.id && it.agent.code == a.code && active(it.expiry) }
                a.copy(owned = own != null, ownership = own?.dto())
            }))
            "GET agents/my" -> need(user).id.let { uid -> ok(OwnershipListWrapper(owns.filter { it.owner == uid }.map { it.dto() })) }
            "GET orders" -> need(user).id.let { uid ->
                ok(OrderListWrapper(orders.values.filter { it.owner == uid }.sortedByDescending { it.id }.map { it.dto() }))
            }
            "POST orders" -> createOrder(need(user), decode(body))
            "POST orders/bundle" -> bundleOrder(need(user), decode(body))
            "GET orders/{id}" -> ok(order(need(user), id).result())
            // Billing stand-in: the order stays pending; only markPaid() pays it.
            "POST orders/{id}/pay" -> Answer(0, "订单待支付", json.encodeToJsonElement(order(need(user), id).result()))
            "GET orders/{id}/progress" -> ok(progress(order(need(user), id)))
            "GET subscriptions" -> need(user).id.let { uid -> ok(SubscriptionListWrapper(subs.filter { it.owner == uid }.map { it.dto() })) }
            "GET users/me/hermes/wechat-qrcode" -> {
                val uid = need(user).id
                val host = subs.lastOrNull { it.owner == uid && it.product.type == "cloud_host" && active(it.expiry) }
                ok(WechatQrResult(host?.let { "weixin://hermes/bind?user=${it.owner}&order=${it.orderId}" }, false))
            }
            else -> null
        }
    }

    private fun sendCode(r: SmsCodeReq): Answer {
        if (!r.phone.matches(Regex("1\\d{10}"))) return Answer(1001, "手机号格式错误")
        val code = (1..6).map { random.nextInt(10) }.joinToString("")
        codes[r.phone] = Code(code, now().plusSeconds(300))
        return ok(SmsCodeData(r.phone, r.purpose, 300, code))
    }

    private fun login(r: LoginReq): Answer {
        checkCode(r.phone, r.code)
        val u = users[r.phone] ?: return Answer(1004, "用户不存在")
        codes.remove(r.phone)
        return signIn(u)
    }

    private fun register(r: RegisterReq): Answer {
        checkCode(r.phone, r.code)
        if (r.phone in users) return Answer(1005, "手机号已注册")
        codes.remove(r.phone)
        val u = User(nextId++, r.phone, r.nickname ?: "用户${r.phone.takeLast(4)}")
        users[r.phone] = u
        return signIn(u)
    }

    private fun checkCode(phone: String, code: String) {
        val c = codes[phone]
        if (c == null || c.code != code || c.expires < now()) throw Refusal(Answer(1002, "验证码错误或已过期"))
    }

    private fun signIn(u: User): Answer {
        val t = UUID.randomUUID().toString()
        tokens[t] = u.id
        return ok(AuthResult(t, u.info()))
    }

    private fun createPerson(u: User, r: CreatePersonReq): Answer {
        if (r.name.isNullOrBlank()) return Answer(1001, "称呼不能为空")
        val p = Person(id = nextId++, claimCount = 0, speechSeconds = 0, createdAt = iso(now())).merge(r)
        persons[p.id!!] = u.id to p
        return ok(p)
    }

    private fun person(u: User, id: Long?): Person =
        id?.let { persons[it] }?.takeIf { it.first == u.id }?.second ?: throw Refusal(Answer(1006, "联系人不存在"))

    /** Fields the request leaves out keep their value. */
    private fun Person.merge(r: CreatePersonReq) = copy(
        name = r.name ?: name, realName = r.realName ?: realName, relation = r.relation ?: relation,
        relationLabel = r.relationLabel ?: relationLabel, gender = r.gender ?: gender,
        avatarColor = r.avatarColor ?: avatarColor, birthday = r.birthday ?: birthday, phone = r.phone ?: phone,
        occupation = r.occupation ?: occupation, workplace = r.workplace ?: workplace,
        address = r.address ?: address, notes = r.notes ?: notes,
    )

    /** A product for [CreateOrderReq.months] months (1 when absent), or an agent. */
    private fun createOrder(u: User, r: CreateOrderReq): Answer {
        r.agentCode?.let { code ->
            val a = data.agents.firstOrNull { it.code == code } ?: return Answer(1006, "智能体不存在")
            return newOrder(u, a.name, emptyList(), a, a.priceCents ?: 0, 1, a.periodDays)
        }
        val p = data.products.firstOrNull { it.code == r.productCode } ?: return Answer(1006, "商品不存在")
        val months = r.months ?: 1
        if (months < 1) return Answer(1001, "购买月数无效")
        val days = (p.periodDays ?: 30) * months
        return newOrder(u, p.name, listOf(Item(p, days)), null, (p.priceCents ?: 0) * months, months, days)
    }

    /** Model plan plus cloud host for one period: months × both monthly prices × the period's rate. */
    private fun bundleOrder(u: User, r: BundleOrderReq): Answer {
        val period = data.periods.firstOrNull { it.key == r.period } ?: return Answer(1001, "无效的付费周期")
        val mp = data.products.firstOrNull { it.code == r.modelProductCode && it.type == "model_plan" }
            ?: return Answer(1006, "大模型套餐不存在")
        val hp = data.products.firstOrNull { it.code == r.hostProductCode && it.type == "cloud_host" }
            ?: return Answer(1006, "云主机不存在")
        val cents = Math.round(((mp.priceCents ?: 0) + (hp.priceCents ?: 0)) * period.months * period.rate).toInt()
        return newOrder(u, "${mp.name} + ${hp.name}", listOf(Item(mp, period.days), Item(hp, period.days)),
            null, cents, period.months, period.days)
    }

    private fun newOrder(u: User, name: String?, items: List<Item>, agent: Agent?, cents: Int, months: Int, days: Int?): Answer {
        val o = StubOrder(nextId++, u.id, name, items, agent, cents, months, days, now())
        orders[o.id] = o
        return ok(o.result())
    }

    private fun order(u: User, id: Long?): StubOrder =
        id?.let { orders[it] }?.takeIf { it.owner == u.id } ?: throw Refusal(Answer(1006, "订单不存在"))

    /** Unpaid: pending at the pay step. Paid: every step done, reported as deployed. */
    private fun progress(o: StubOrder): OrderProgress {
        val deploys = o.agent != null || o.items.any { it.product.type == "cloud_host" }
        val keys = listOf("pay" to "支付", (if (deploys) "deploy" to "部署" else "activate" to "开通"), "done" to "完成")
        val paid = o.paidAt != null
        val steps = keys.mapIndexed { i, (k, label) ->
            ProgressStep(k, label, if (paid) "done" else if (i == 0) "active" else "pending")
        }
        return if (paid) OrderProgress("done", "deployed", if (deploys) "部署完成" else "已开通", steps)
        else OrderProgress("pay", "pending", "等待支付", steps)
    }

    private fun StubOrder.result() = OrderResult(
        dto(), subs.filter { it.orderId == id }.map { it.dto() }.ifEmpty { null }, owns.firstOrNull { it.orderId == id }?.dto(),
    )

    private fun StubOrder.dto() = Order(
        id = id, orderNo = "IX" + DateTimeFormatter.ofPattern("yyyyMMdd").format(createdAt.atOffset(ZONE)) + "%06d".format(id),
        orderName = name, productId = items.firstOrNull()?.product?.id, product = items.firstOrNull()?.product,
        agentId = agent?.id, amountCents = amountCents, amountYuan = "%.2f".format(Locale.ROOT, amountCents / 100.0),
        periodDays = periodDays, calendarMonths = months, status = if (paidAt != null) "paid" else "pending",
        paidAt = paidAt?.let { iso(it) }, createdAt = iso(createdAt),
        subscription = subs.firstOrNull { it.orderId == id }?.dto(),
        agentOwnership = owns.firstOrNull { it.orderId == id }?.dto(),
    )

    private fun Sub.dto() = Subscription(
        id = id, productId = product.id, product = product, orderId = orderId, startAt = iso(start),
        expiryAt = iso(expiry), status = if (active(expiry)) "active" else "expired", remainingDays = daysLeft(expiry),
    )

    private fun Own.dto() = AgentOwnership(
        id = id, agentId = agent.id, agentCode = agent.code, agent = agent, orderId = orderId,
        pricingModel = agent.pricingModel, expiryAt = expiry?.let { iso(it) }, remainingDays = expiry?.let { daysLeft(it) },
        permanent = expiry == null, deployStatus = "deployed", deployMessage = "部署完成", deployedAt = iso(created),
        createdAt = iso(created), status = if (active(expiry)) "active" else "expired",
    )

    private fun User.info() = UserInfo(phone, nickname)
    private fun need(u: User?): User = u ?: throw Refusal(Answer(1004, "未登录或登录已过期"))
    private fun active(expiry: Instant?) = expiry == null || expiry > now()
    private fun daysLeft(expiry: Instant) = ((Duration.between(now(), expiry).seconds + 86399) / 86400).toInt().coerceAtLeast(0)
    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private fun iso(t: Instant) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(t.atOffset(ZONE))
    private inline fun <reified T> decode(body: String): T = json.decodeFromString(body)
    private inline fun <reified T> ok(v: T) = Answer(0, "ok", json.encodeToJsonElement(v))

    companion object {
        private val ZONE = ZoneOffset.ofHours(8)

        /** Run by hand: serves on args[0] (default 3000) until killed. */
        @JvmStatic fun main(args: Array<String>) {
            val port = BackendStub().start(args.firstOrNull()?.toInt() ?: 3000)
            println("backend stand-in on http://127.0.0.1:$port/api")
            Thread.currentThread().join()
        }
    }
}
