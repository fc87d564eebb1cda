/*
 * Stand-in for the wallet's backend (replacement, not the real service): a plain JDK HTTPS server
 * on this machine that answers the calls PTPay, MyPtPay, SetPin and Authentication build, at the
 * paths of res/values/backend.xml, from the state it keeps (State.java, seeded from seed.json).
 * It undoes the client's login and PIN encryption with the client's own algorithm (PBKDF2, AES/CBC,
 * HMAC-SHA256). Broker events go to publish(), which hands them to the broker replacement
 * (pt.com.tordevik.broker.Broker, started and stopped with it). The /sim paths
 * and the static smsReceived/readerPaid/settle methods stand in for the world outside (an SMS
 * gateway, a card reader, an MB or SEPA settlement).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import backend.State.*;
import pt.com.tordevik.broker.Broker;

public final class Backend {

	public static final int DEFAULT_PORT = 18443;
	/** The broker_port resource: where BrokerService looks for the broker replacement. */
	public static final int BROKER_PORT = 3323;
	static final long INACTIVITY = 15 * 60 * 1000L, LIFETIME = 24 * 3600 * 1000L, CODE_TTL = 10 * 60 * 1000L;
	static final int PIN_TRIES = 3;
	static final BigDecimal ZERO = new BigDecimal("0.00");

	private static HttpsServer server;
	private static ExecutorService pool;
	private static State state;
	private static Broker broker;

	/** Starts on the port (0 = any free one) with a fresh state from seed.json; returns the port. */
	public static synchronized int start(int port) throws Exception {
		stop();
		state = State.load(JsonParser.parseReader(new InputStreamReader(open("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject());
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		s.createContext("/", Backend::handle);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(pool);
		s.start();
		server = s;
		broker = new Broker(sslContext());
		broker.start(BROKER_PORT);
		return s.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			broker.stop();
			server = null;
		}
	}

	public static State state() {
		return state;
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("backend: https://127.0.0.1:" + port + "/api/");
	}

	/**
	 * Hands one event for one queue to the broker replacement, and records it in state().published.
	 */
	public static void publish(String destination, String payload) {
		state.published.add(new String[] { destination, payload });
		broker.publish(destination, payload);
	}

	/** An SMS "<send> [checkout id or wallet txcode]" from a phone pays the newest open checkout. */
	public static String smsReceived(String from, String text) {
		synchronized (state) {
			String send = State.str(state.global.getAsJsonObject("sms"), "send", "PAY");
			User u = userByPhone(from);
			if (u == null || text == null || !text.trim().toUpperCase(Locale.ROOT).startsWith(send.toUpperCase(Locale.ROOT))) return null;
			String ref = text.trim().substring(send.length()).trim();
			Checkout target = null;
			for (Checkout c : state.checkouts.values()) {
				if ("NEW".equals(c.status) && c.merchant != u && (ref.isEmpty() || c.id.startsWith(ref) || ref.equals(c.wallet.txcode))) target = c;
			}
			if (target == null) return null;
			try {
				target.via = "SMS";
				completeCheckout(target, u, u.wallet(), "WALLET", u.name, u.nif);
				state.sms.add(new String[] { u.mphone, "Paid " + target.amount + " EUR to " + target.merchant.name });
			} catch (ApiError e) {
				state.sms.add(new String[] { u.mphone, "Payment failed: " + e.getMessage() });
				return null;
			}
			return target.id;
		}
	}

	/** The merchant's external card reader took the card for this checkout. */
	public static void readerPaid(String checkoutId) {
		synchronized (state) {
			Checkout c = openCheckout(state.checkouts.get(checkoutId));
			c.via = "READER";
			completeCheckout(c, null, null, "CC", null, null);
		}
	}

	/** An MB or SEPA payment with this id was settled (or a 3-D Secure page was confirmed). */
	public static void settle(String id) {
		synchronized (state) {
			Pending p = state.pending.get(id);
			if (p == null || p.done) throw err(404, 10004, "Nothing pending with id " + id);
			p.done = true;
			p.ok.run();
		}
	}

	// ------------------------------------------------------------------------------------ HTTP

	interface H {
		Object run(Req r) throws Exception;
	}

	static final List<Object[]> ROUTES = new ArrayList<>();

	static void on(String method, String path, H h) {
		ROUTES.add(new Object[] { method, Pattern.compile(path.replace("?", "\\?").replace("{}", "([^/]+)").replace("{*}", "(.+)")), h });
	}

	static class Req {
		String method, path, base, raw;
		Headers h;
		final Map<String, String> q = new HashMap<>();
		final List<String> p = new ArrayList<>();
		JsonObject body;

		String p(int i) {
			return p.get(i);
		}

		String auth() {
			String a = h.getFirst("Authorization");
			return a == null || a.indexOf(' ') < 0 ? null : a.substring(a.indexOf(' ') + 1).trim();
		}

		String scheme() {
			String a = h.getFirst("Authorization");
			return a == null ? "" : a.split(" ")[0];
		}

		String s(String k) {
			return State.str(body, k, null);
		}

		BigDecimal dec(String k) {
			try {
				return new BigDecimal(s(k).trim().replace(',', '.'));
			} catch (Exception e) {
				return null;
			}
		}

		int qi(String k, int def) {
			try {
				return Integer.parseInt(q.get(k));
			} catch (Exception e) {
				return def;
			}
		}

		double qd(String k) {
			try {
				return Double.parseDouble(q.get(k));
			} catch (Exception e) {
				throw bad(k);
			}
		}
	}

	static class ApiError extends RuntimeException {
		final int status, code;
		final String parameter;

		ApiError(int status, int code, String message, String parameter) {
			super(message);
			this.status = status;
			this.code = code;
			this.parameter = parameter;
		}
	}

	static ApiError err(int status, int code, String message) {
		return new ApiError(status, code, message, null);
	}

	static ApiError bad(String parameter) {
		return new ApiError(400, 10002, "Invalid parameter: " + parameter, parameter);
	}

	static ApiError notFound(String what) {
		return new ApiError(404, 10004, what + " not found", null);
	}

	/** An answer that is not JSON: an HTML page or a redirect. */
	static class Raw {
		int status = 200;
		String body, location;
	}

	static Raw html(String title, String body) {
		Raw r = new Raw();
		r.body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
		return r;
	}

	static Raw redirect(String location) {
		Raw r = new Raw();
		r.status = 302;
		r.location = location;
		r.body = "";
		return r;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void handle(HttpExchange ex) {
		int status = 200;
		Object out;
		try {
			Req r = new Req();
			r.method = ex.getRequestMethod();
			r.h = ex.getRequestHeaders();
			r.base = "https://" + (r.h.getFirst("Host") == null ? "127.0.0.1:" + server.getAddress().getPort() : r.h.getFirst("Host")) + "/";
			r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			String rq = ex.getRequestURI().getRawQuery();
			if (rq != null) {
				for (String kv : rq.split("&")) {
					if (kv.isEmpty()) continue;
					int i = kv.indexOf('=');
					r.q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
				}
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(bo);
			r.raw = bo.toString(StandardCharsets.UTF_8);
			try {
				JsonElement b = r.raw.trim().startsWith("{") ? JsonParser.parseString(r.raw) : null;
				r.body = b != null ? b.getAsJsonObject() : new JsonObject();
			} catch (Exception e) {
				r.body = new JsonObject();
			}
			synchronized (state) {
				out = route(r);
			}
		} catch (ApiError e) {
			status = e.status;
			out = o("code", e.code, "message", e.getMessage(), "parameter", e.parameter, "reason", e.getMessage(), "tid", State.randomHex(4));
		} catch (Throwable e) {
			status = 500;
			out = o("code", 19999, "message", String.valueOf(e), "tid", State.randomHex(4));
		}
		try {
			String type = "application/json; charset=utf-8";
			if (out instanceof Raw) {
				Raw raw = (Raw) out;
				status = raw.status;
				type = "text/html; charset=utf-8";
				if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
				out = raw.body;
			}
			byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		} catch (Exception ignore) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static Object route(Req r) throws Exception {
		boolean pathKnown = false;
		for (Object[] rt : ROUTES) {
			Matcher m = ((Pattern) rt[1]).matcher(r.path);
			if (m.matches()) {
				pathKnown = true;
				if (rt[0].equals(r.method)) {
					for (int i = 1; i <= m.groupCount(); i++) r.p.add(m.group(i));
					return ((H) rt[2]).run(r);
				}
			}
		}
		throw pathKnown ? err(405, 10002, "Method not allowed") : notFound("Path /" + r.path);
	}

	static InputStream open(String name) throws Exception {
		String dir = System.getProperty("backend.dir");
		for (String d : new String[] { dir, "stubs/backend", "../stubs/backend" }) {
			if (d != null && new java.io.File(d, name).isFile()) return new FileInputStream(new java.io.File(d, name));
		}
		InputStream in = Backend.class.getResourceAsStream("/backend/" + name);
		if (in == null) throw new IllegalStateException("backend: cannot find " + name);
		return in;
	}

	static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = open("server.p12")) {
			ks.load(in, "mysecret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "mysecret".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---------------------------------------------------------------------------------- crypto

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static byte[] digest(String alg, byte[] data) throws Exception {
		return MessageDigest.getInstance(alg).digest(data);
	}

	static byte[] mac(String alg, byte[] key, byte[] data) throws Exception {
		Mac m = Mac.getInstance(alg);
		m.init(new SecretKeySpec(key, alg));
		return m.doFinal(data);
	}

	/** The client's key: PBKDF2-HMAC-SHA1, 1000 rounds, 256 bits, salt = first 8 bytes of SHA-256(salt). */
	static byte[] pbkdf2(String salt, String password) throws Exception {
		byte[] s = Arrays.copyOf(digest("SHA-256", salt.getBytes(StandardCharsets.UTF_8)), 8);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), s, 1000, 256)).getEncoded();
	}

	/** HMAC of the e-mail under PBKDF2(e-mail, e-mail): how the client names the user. */
	static String hUser(User u) throws Exception {
		if (u.hUser == null) u.hUser = hex(mac("HmacSHA256", pbkdf2(u.email, u.email), u.email.getBytes(StandardCharsets.UTF_8)));
		return u.hUser;
	}

	/** Reads [01][hmac-sha256(rest)][iv 16][assoc len 4][assoc][aes-cbc], or null when the HMAC fails. */
	static String unseal(byte[] key, String data) throws Exception {
		byte[] b = unhex(data.trim());
		if (b.length < 1 + 32 + 16 + 4 + 16) return null;
		byte[] rest = Arrays.copyOfRange(b, 33, b.length);
		if (!MessageDigest.isEqual(Arrays.copyOfRange(b, 1, 33), mac("HmacSHA256", key, rest))) return null;
		int alen = ((rest[16] & 0xff) << 24) | ((rest[17] & 0xff) << 16) | ((rest[18] & 0xff) << 8) | (rest[19] & 0xff);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(rest, 0, 16));
		return new String(c.doFinal(rest, 20 + alen, rest.length - 20 - alen), StandardCharsets.UTF_8);
	}

	static String seal(byte[] key, String text) throws Exception {
		byte[] iv = unhex(State.randomHex(16));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] rest = new byte[16 + 4 + ct.length];
		System.arraycopy(iv, 0, rest, 0, 16);
		System.arraycopy(ct, 0, rest, 20, ct.length);
		return "01" + hex(mac("HmacSHA256", key, rest)) + hex(rest);
	}

	static User userByHUser(String h) throws Exception {
		if (h != null) {
			for (User u : state.users.values()) {
				if (hUser(u).equalsIgnoreCase(h)) return u;
			}
		}
		throw bad("username");
	}

	// -------------------------------------------------------------------------------- JSON out

	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			String k = (String) kv[i];
			if (v instanceof JsonElement) j.add(k, (JsonElement) v);
			else if (v instanceof Number) j.addProperty(k, (Number) v);
			else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
			else if (v != null) j.addProperty(k, v.toString());
		}
		return j;
	}

	static JsonArray arr(List<? extends JsonElement> l) {
		JsonArray a = new JsonArray();
		for (JsonElement e : l) a.add(e);
		return a;
	}

	/** The page [offset, offset + limit) of l. */
	static <T> List<T> page(List<T> l, int offset, int limit) {
		int from = Math.max(0, Math.min(offset, l.size()));
		return l.subList(from, Math.max(from, Math.min(l.size(), from + Math.max(0, limit))));
	}

	static String iso(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static BigDecimal money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP);
	}

	static JsonObject merchantJson(User m) {
		return o("id", m.id, "name", m.name);
	}

	static JsonObject userRef(String name, String email) {
		return name == null && email == null ? null : o("name", name, "email", email);
	}

	static JsonObject client(String name, String nif) {
		return name == null && nif == null ? null : o("name", name, "nif", nif);
	}

	static JsonObject mb(String entity, String ref) {
		return ref == null ? null : o("entity", entity, "ref", ref);
	}

	static JsonObject paymentJson(Movement m) {
		return o("id", m.id, "currency", m.currency, "type", m.type, "status", m.status, "fee", money(m.fee), "amount", money(m.amount.abs()),
				"method", m.method, "amount_net", money(m.net().abs()), "date", iso(m.date), "merchant", m.merchant == null ? null : merchantJson(m.merchant),
				"mb", mb(m.mbEntity, m.mbRef), "client", client(m.clientName, m.clientNif), "cardsecure_url_redirect", m.cardsecureRedirect);
	}

	static JsonObject movementJson(Movement m) {
		return o("id", m.id, "fee", money(m.fee), "amount", money(m.amount), "status", m.status, "amount_net", money(m.net()), "method", m.method,
				"type", m.type, "currency", m.currency, "date", iso(m.date), "client", client(m.clientName, m.clientNif),
				"merchant", m.merchant == null ? null : merchantJson(m.merchant), "mb", mb(m.mbEntity, m.mbRef),
				"origin", userRef(m.originName, m.originEmail), "destination", userRef(m.destName, m.destEmail), "refundable", m.refundable);
	}

	static String programState(User payer, Integer programId) {
		Program p = programId == null || payer == null ? null : state.programs.get(programId);
		if (p == null) return null;
		return state.cardOf(payer, p) != null ? "SUBSCRIBED" : payer.rejectedPrograms.contains(p.id) ? "REJECTED" : null;
	}

	/** A checkout as SuccessfulTransactionObject reads it. */
	static JsonObject checkoutJson(Checkout c) {
		JsonObject pay = o("id", c.paymentId, "currency", c.currency, "type", "PAYMENT", "status", c.status, "amount", c.amount, "method", c.method,
				"date", iso(c.paid != 0 ? c.paid : c.created), "merchant", merchantJson(c.merchant), "client", client(c.clientName, c.clientNif),
				"mb", mb(c.mbEntity, c.mbRef), "cardsecure_url_redirect", c.redirect);
		if (c.merchantMovement != null) {
			pay.addProperty("amount", money(c.merchantMovement.amount));
			pay.addProperty("fee", money(c.merchantMovement.fee));
			pay.addProperty("amount_net", money(c.merchantMovement.net()));
		}
		return o("id", c.id, "payment", pay, "shipping_required", false, "allows_punch_card_stamp", c.allowsStamp,
				"punch_card_program_id", c.programId == null ? null : String.valueOf(c.programId),
				"client_punch_card_program_state", programState(c.payer, c.programId), "exclude", new JsonArray(),
				"url_confirm", c.urlConfirm, "url_cancel", c.urlCancel);
	}

	static JsonObject cardJson(PayCard c) {
		return o("token", c.token, "last4", c.last4, "name", c.name, "type", c.brand, "valdate", c.valdate, "expired", expired(c.valdate),
				"verification_status", c.status, "cardsecure_url_redirect", c.redirect);
	}

	static JsonObject cardsJson(User u) {
		List<JsonObject> l = new ArrayList<>();
		for (PayCard c : u.cards) l.add(cardJson(c));
		return o("total", l.size(), "elements", arr(l));
	}

	static JsonObject accountsJson(User u) {
		List<JsonObject> l = new ArrayList<>();
		for (BankAccount a : u.accounts) l.add(o("id", a.id, "country", a.country, "name", a.name, "local", a.local, "bic", a.bic, "number", a.number));
		return o("total", l.size(), "elements", arr(l));
	}

	static JsonObject walletsJson(List<Wallet> ws) {
		List<JsonObject> l = new ArrayList<>();
		for (Wallet w : ws) l.add(o("name", w.name, "public_id", w.publicId, "stores", w.shops.size()));
		return o("total", ws.size(), "elements", arr(l));
	}

	static JsonObject loyaltyConfig(User u) {
		Program p = state.punchProgram(u);
		return p == null ? new JsonObject() : o("punch_card", o("program_id", String.valueOf(p.id), "program_minimum_amount", p.minAmount));
	}

	static JsonObject configJson(Session s) {
		User u = s.user;
		JsonObject data = o("username", u.email, "phone", u.mphone, "id", u.id, "confirm_threshold", u.confirmThreshold, "active", u.active,
				"blocked", false, "txcode", s.wallet.txcode, "status", u.status, "type", u.type, "name", u.name, "mphone", u.mphone,
				"business", u.isMerchant() ? o("email", u.email, "nipc", u.nif, "name", u.name) : null, "tpa_support", u.tpaSupport,
				"nif", u.nif, "country", u.country, "managing_partner", u.isMerchant());
		return o("user", o("data", data, "creditcards", cardsJson(u), "bankaccounts", accountsJson(u), "wallets", walletsJson(u.wallets)),
				"global", state.global, "loyalty", loyaltyConfig(u),
				"wallet", o("public_id", s.wallet.publicId, "name", s.wallet.name, "txcode", s.wallet.txcode, "stores", o("total", s.wallet.shops.size())),
				"device_is_verified", s.device.verified);
	}

	static JsonObject sessionJson(Session s) {
		return o("key", s.key, "expire_date", iso(s.created + LIFETIME), "inactivity_expire_date", iso(s.lastUsed + INACTIVITY),
				"wallet_public_id", s.wallet.publicId, "tuid", "u" + s.user.id, "config", configJson(s));
	}

	// ---------------------------------------------------------------------------- common rules

	static void esb(Req r) {
		String p = r.h.getFirst("Proxy-Authorization");
		if (p == null || !p.startsWith("ESB Token=") || p.substring(10).trim().isEmpty()) throw err(403, 2610, "Missing ESB token");
	}

	static Session session(Req r) {
		esb(r);
		String key = r.auth();
		Session s = key == null ? null : state.sessions.get(key);
		long now = System.currentTimeMillis();
		if (s != null && (now - s.lastUsed > INACTIVITY || now - s.created > LIFETIME)) {
			state.sessions.remove(key);
			s = null;
		}
		if (s == null) throw err(401, 10001, "Session expired or unknown");
		s.lastUsed = now;
		return s;
	}

	static Session tpa(Req r) {
		Session s = session(r);
		if (!s.tpa) throw err(401, 10001, "Not a merchant terminal session");
		return s;
	}

	static Session newSession(User u, Device d, Wallet w, boolean tpa) {
		Session s = new Session();
		s.key = State.randomHex(32);
		s.user = u;
		s.device = d;
		s.wallet = w;
		s.tpa = tpa;
		s.created = s.lastUsed = System.currentTimeMillis();
		state.sessions.put(s.key, s);
		return s;
	}

	static void sendDeviceCode(User u, Device d) {
		d.code = State.randomDigits(6);
		d.codeTime = System.currentTimeMillis();
		state.sms.add(new String[] { u.mphone, "Device verification code: " + d.code });
	}

	static void requireVerified(Session s) {
		if (!s.device.verified) throw err(400, 20016, "The device must be verified");
	}

	/** Above the user's confirm threshold an operation needs the code of requestVerificationToken. */
	static void requireConfirmation(Session s, BigDecimal amount, String token) {
		if (amount.compareTo(s.user.confirmThreshold) <= 0) return;
		if (token != null && token.equals(s.verifyCode) && System.currentTimeMillis() - s.verifyTime < CODE_TTL) {
			s.verifyCode = null;
			return;
		}
		throw err(400, 20020, "The operation must be confirmed with the code sent by SMS");
	}

	static void debit(Wallet w, BigDecimal amount) {
		if (w.balance.compareTo(amount) < 0) throw err(400, 30001, "Insufficient balance");
		w.balance = w.balance.subtract(amount);
	}

	static JsonObject feeCfg(String section, String method) {
		try {
			return state.global.getAsJsonObject("fees").getAsJsonObject(section).getAsJsonObject(method);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The fee of config.global.fees.<section>.<method> as the app and the SDK show it (FeesUtils):
	 * a fee_variable in (0, 1] is that fraction of the amount (at least 0.01), else fee_fixed.
	 */
	static BigDecimal fee(String section, String method, BigDecimal amount) {
		JsonObject f = feeCfg(section, method);
		if (f == null || !f.has("fee_variable")) return ZERO;
		BigDecimal var = f.get("fee_variable").getAsBigDecimal();
		if (fraction(var)) return money(amount.multiply(var).max(new BigDecimal("0.01")));
		BigDecimal fixed = f.has("fee_fixed") ? f.get("fee_fixed").getAsBigDecimal() : ZERO;
		return fixed.signum() > 0 ? money(fixed) : ZERO;
	}

	/** Whether a fee_variable is a fraction of the amount, as FeesUtils reads it: in (0, 1]. */
	static boolean fraction(BigDecimal feeVariable) {
		return feeVariable.signum() > 0 && feeVariable.compareTo(BigDecimal.ONE) <= 0;
	}

	static BigDecimal minFor(String method) {
		try {
			return state.global.getAsJsonObject("payamounts").getAsJsonObject("method").getAsJsonObject(method).get("min").getAsBigDecimal();
		} catch (Exception e) {
			return new BigDecimal("0.01");
		}
	}

	static BigDecimal amount(Req r, String method) {
		BigDecimal a = r.dec("amount");
		if (a == null || a.signum() <= 0 || a.compareTo(minFor(method)) < 0) throw bad("amount");
		return money(a);
	}

	static Movement mov(Wallet w, String type, String method, BigDecimal signedAmount, String status) {
		Movement m = new Movement();
		m.id = state.nextId("op");
		m.wallet = w;
		m.type = type;
		m.method = method;
		m.amount = money(signedAmount);
		m.fee = ZERO;
		m.status = status;
		w.movements.add(0, m);
		return m;
	}

	static void credit(Movement m) {
		m.status = "COMPLETED";
		m.wallet.balance = m.wallet.balance.add(m.net());
	}

	static Pending pending(String id, String kind, String confirmUrl, String cancelUrl, Runnable ok, Runnable ko) {
		Pending p = new Pending();
		p.id = id;
		p.kind = kind;
		p.confirmUrl = confirmUrl;
		p.cancelUrl = cancelUrl;
		p.ok = ok;
		p.ko = ko;
		state.pending.put(id, p);
		return p;
	}

	static String mbRef() {
		return State.randomDigits(9);
	}

	static User userByPhone(String phone) {
		if (phone == null) return null;
		String d = phone.replaceAll("\\D", "");
		for (User u : state.users.values()) {
			if (u.mphone != null && (u.mphone.equals(d) || u.mphone.endsWith(d) && d.length() >= 9)) return u;
		}
		return null;
	}

	static boolean expired(String valdate) {
		try {
			String[] mmyy = valdate.split("\\D+");
			int y = Integer.parseInt(mmyy[1]);
			LocalDate end = LocalDate.of(y < 100 ? 2000 + y : y, Integer.parseInt(mmyy[0]), 1).plusMonths(1);
			return !LocalDate.now(ZoneOffset.UTC).isBefore(end);
		} catch (Exception e) {
			return true;
		}
	}

	/** Validates a card as the body gives it: number, valdate (MM/YY or MM/YYYY), vcode. */
	static PayCard readCard(JsonObject b) {
		String number = State.str(b, "number", "").replaceAll("\\s", "");
		if (!number.matches("\\d{13,19}") || !luhn(number)) throw bad("number");
		String[] v = State.str(b, "valdate", "").split("\\D+");
		String valdate = v.length == 2 && v[0].matches("\\d{1,2}") && v[1].matches("\\d{2}|\\d{4}")
				? String.format("%02d/%s", Integer.parseInt(v[0]), v[1].substring(v[1].length() - 2)) : null;
		if (valdate == null || Integer.parseInt(v[0]) < 1 || Integer.parseInt(v[0]) > 12 || expired(valdate)) throw bad("valdate");
		if (!State.str(b, "vcode", "").matches("\\d{3,4}")) throw bad("vcode");
		PayCard c = new PayCard();
		c.token = state.nextId("cc");
		c.last4 = number.substring(number.length() - 4);
		c.brand = number.startsWith("4") ? "VISA" : number.startsWith("5") ? "MASTERCARD" : number.startsWith("3") ? "AMEX" : "OTHER";
		c.name = State.str(b, "name", "");
		c.valdate = valdate;
		return c;
	}

	static boolean luhn(String n) {
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int d = n.charAt(n.length() - 1 - i) - '0';
			if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	// ------------------------------------------------------------------ checkouts and broker

	static String queue(String suffix) {
		return (state.brokerAppName + suffix).toLowerCase(Locale.ROOT);
	}

	static String sessionQueue(Session s) throws Exception {
		return queue(hex(digest("SHA-1", s.key.getBytes(StandardCharsets.UTF_8))));
	}

	static String push(String event, Checkout c) {
		return o("event", event, "data", checkoutJson(c)).toString();
	}

	/** The merchant's terminals wait on brokerAppName + hex(HMAC-SHA1(TPA session key, checkout id)). */
	static void notifyMerchant(Checkout c, String event) {
		try {
			for (Session s : state.sessions.values()) {
				if (s.tpa && s.user == c.merchant) {
					publish(queue(hex(mac("HmacSHA1", unhex(s.key), c.id.getBytes(StandardCharsets.UTF_8)))), push(event, c));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Checkout openCheckout(Checkout c) {
		if (c == null) throw notFound("Checkout");
		if (!"NEW".equals(c.status)) throw new ApiError(404, 10004, "Checkout is " + c.status, "id");
		return c;
	}

	/**
	 * Pays a checkout: the payer pays the amount and the fee that the screens showed (payment_mobile's;
	 * none without an account, where PayAnonymous shows none), from the wallet (WALLET) or the card
	 * (CC); the merchant's wallet gets the amount, the payer's loyalty card of the checkout's program
	 * gets its stamp, and the merchant's terminals are told.
	 */
	static void completeCheckout(Checkout c, User payer, Wallet payerWallet, String method, String clientName, String clientNif) {
		if (payer != null && payer == c.merchant) throw bad("payer");
		BigDecimal fee = payer == null ? ZERO : fee("payment_mobile", method, c.amount), charged = c.amount.add(fee);
		if (payerWallet != null && "WALLET".equals(method)) debit(payerWallet, charged);
		Movement in = mov(c.wallet, "PAYMENT", method, charged, "COMPLETED");
		in.fee = fee;
		in.merchant = c.merchant;
		in.clientName = clientName;
		in.clientNif = clientNif;
		in.refundable = true;
		in.checkoutId = c.id;
		c.wallet.balance = c.wallet.balance.add(in.net());
		Movement paid = in;
		if (payerWallet != null) {
			Movement out = mov(payerWallet, "PAYMENT", method, charged.negate(), "COMPLETED");
			out.merchant = c.merchant;
			out.checkoutId = c.id;
			out.other = in;
			in.other = out;
			paid = out;
		}
		if (c.paymentId != null) paid.id = c.paymentId;
		c.paymentId = paid.id;
		c.merchantMovement = in;
		c.status = "COMPLETED";
		c.method = method;
		c.payer = payer;
		c.clientName = clientName;
		c.clientNif = clientNif;
		c.paid = System.currentTimeMillis();
		c.redirect = null;
		Program p = c.programId == null ? null : state.programs.get(c.programId);
		Card card = p == null || payer == null || !c.allowsStamp ? null : state.cardOf(payer, p);
		if (card != null && canStamp(card, c.amount)) {
			stamp(card, c.amount, c.paymentId);
			c.stamped = true;
		}
		notifyMerchant(c, "COMPLETED");
	}

	/** A card payment of a checkout: at once, or after the 3-D Secure page when the URLs are given. */
	static void payByCard(Req r, Checkout c, User payer, Wallet payerWallet, String clientName, String clientNif) {
		String confirm = r.s("cardsecure_url_confirm"), cancel = r.s("cardsecure_url_cancel");
		if (confirm == null) {
			completeCheckout(c, payer, payerWallet, "CC", clientName, clientNif);
			return;
		}
		c.status = "PENDING";
		c.method = "CC";
		c.paymentId = state.nextId("op");
		c.redirect = r.base + "3ds/" + c.paymentId;
		pending(c.paymentId, "3DS", confirm, cancel, () -> {
			c.status = "NEW";
			completeCheckout(c, payer, payerWallet, "CC", clientName, clientNif);
		}, () -> {
			c.status = "NEW";
			c.redirect = null;
			c.paymentId = null;
		});
	}

	// ---------------------------------------------------------------------- account handlers

	static Object login(Req r) throws Exception {
		esb(r);
		User u = userByHUser(r.auth());
		String clear = r.s("data") == null ? null : unseal(pbkdf2(u.email, u.password), r.s("data"));
		if (clear == null) throw err(401, 10001, "Wrong email or password");
		JsonObject dev = JsonParser.parseString(clear).getAsJsonObject();
		String devId = State.str(dev, "dev_id", null);
		if (devId == null || devId.isEmpty()) throw bad("dev_id");
		Device d = u.devices.get(devId);
		if (d == null) {
			d = new Device();
			d.id = devId;
			d.verified = u.newDevicesVerified;
			u.devices.put(devId, d);
		}
		d.name = State.str(dev, "dev_name", "");
		d.type = State.str(dev, "dev_type", "ANDROID");
		d.authKey = State.randomHex(32);
		d.pinTries = 0;
		if (!d.verified) sendDeviceCode(u, d);
		JsonObject lo = o("key", d.authKey, "name", u.name, "username", u.email, "nopin", u.pin == null);
		if (u.pin != null) lo.add("session", sessionJson(newSession(u, d, u.wallet(), false)));
		return o("data", seal(pbkdf2(u.email, u.password), lo.toString()));
	}

	/** Authorization: WalletPTSession [HMAC-SHA256(auth key, pin+hUser+devId+ctr)][hUser][devId][ctr]. */
	static Object openSession(Req r) throws Exception {
		esb(r);
		String a = r.auth() == null ? "" : r.auth().toLowerCase(Locale.ROOT);
		if (a.length() < 129) throw err(401, 10001, "Missing credentials");
		User u = userByHUser(a.substring(64, 128));
		String rest = a.substring(128);
		Device d = null;
		for (Device x : u.devices.values()) {
			if (rest.startsWith(x.id.toLowerCase(Locale.ROOT)) && rest.substring(x.id.length()).matches("\\d+")) d = x;
		}
		if (d == null || d.authKey == null) throw err(401, 20013, "This device is no longer attached to the account");
		String expected = u.pin == null ? "" : hex(mac("HmacSHA256", unhex(d.authKey), (u.pin + a.substring(64)).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
		if (!expected.equals(a.substring(0, 64))) {
			if (++d.pinTries >= PIN_TRIES) {
				d.authKey = null;
				throw err(400, 20009, "Wrong PIN, no tries left");
			}
			throw new ApiError(400, 20001, "Wrong PIN, " + (PIN_TRIES - d.pinTries) + " tries left", "pin");
		}
		d.pinTries = 0;
		boolean tpa = "TPA".equals(r.s("type"));
		if (tpa && !(u.isMerchant() && u.tpaSupport)) throw bad("type");
		Wallet w = r.s("wallet_id") == null ? u.wallet() : state.wallet(r.s("wallet_id"));
		if (w == null || w.owner != u) w = u.wallet();
		return sessionJson(newSession(u, d, w, tpa));
	}

	/** Ends the session: DELETE session (logout) and DELETE logout (leaving terminal mode). */
	static Object closeSession(Req r) {
		state.sessions.remove(session(r).key);
		return new JsonObject();
	}

	/** body data = [01][HMAC-SHA256(iv..cipher)][iv][assoc][AES-CBC({"pin":..})] under PBKDF2(e-mail, password). */
	static Object setPin(Req r) throws Exception {
		esb(r);
		User u = userByHUser(r.auth());
		String clear = r.s("data") == null ? null : unseal(pbkdf2(u.email, u.password), r.s("data"));
		if (clear == null) throw bad("password");
		String pin = State.str(JsonParser.parseString(clear).getAsJsonObject(), "pin", "");
		if (!pin.matches("\\d{4}")) throw bad("pin");
		u.pin = pin;
		for (Device d : u.devices.values()) d.pinTries = 0;
		return o("result", true);
	}

	static Object register(Req r) {
		esb(r);
		String name = r.s("name"), email = r.s("username"), pwd = r.s("password"), phone = r.s("mphone");
		if (name == null || name.trim().isEmpty()) throw bad("name");
		if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || state.user(email) != null) throw bad("username");
		if (phone == null || !phone.matches("351\\d{9}")) throw bad("mphone");
		if (pwd == null || pwd.length() < 4) throw bad("password");
		User u = state.addUser(email, pwd, name.trim());
		u.mphone = phone;
		u.nif = r.s("nif");
		state.addWallet(u, u.name);
		state.mails.add(new String[] { u.email, "Welcome", "Your wallet account was created." });
		return o("id", u.id, "username", u.email);
	}

	static Object deviceName(Req r) {
		Session s = session(r);
		String name = r.s("name");
		if (name == null || name.trim().isEmpty()) throw bad("name");
		s.device.name = name.trim();
		return new JsonObject();
	}

	static Object verifyDevice(Req r) {
		Session s = session(r);
		Device d = s.device;
		if (d.verified) throw err(400, 20017, "Device already verified");
		if (d.code == null || System.currentTimeMillis() - d.codeTime > CODE_TTL) throw err(400, 20022, "The code has expired");
		if (!d.code.equals(r.s("token"))) throw new ApiError(400, 20018, "Wrong verification code", "token");
		d.verified = true;
		d.code = null;
		return new JsonObject();
	}

	static Object deviceCode(Req r) {
		Session s = session(r);
		sendDeviceCode(s.user, s.device);
		return new JsonObject();
	}

	static Object verificationCode(Req r) {
		Session s = session(r);
		s.verifyType = r.s("type");
		s.verifyCode = State.randomDigits(6);
		s.verifyTime = System.currentTimeMillis();
		state.sms.add(new String[] { s.user.mphone, "Confirmation code (" + s.verifyType + "): " + s.verifyCode });
		return new JsonObject();
	}

	static Object config(Req r) {
		return configJson(session(r));
	}

	static Object configLoyalty(Req r) {
		return loyaltyConfig(session(r).user);
	}

	static Object wallets(Req r) {
		Session s = session(r);
		JsonObject all = walletsJson(s.user.wallets);
		List<JsonElement> l = new ArrayList<>();
		all.getAsJsonArray("elements").forEach(l::add);
		all.add("elements", arr(page(l, r.qi("offset", 0), r.qi("limit", 10))));
		return all;
	}

	static Object balance(Req r) {
		Session s = session(r);
		Wallet w = state.wallet(r.p(0));
		if (w == null || w.owner != s.user) throw notFound("Wallet");
		return o("id", w.id, "currency", w.currency, "balance", w.balance);
	}

	static Object shops(Req r) {
		Session s = session(r);
		List<JsonObject> l = new ArrayList<>();
		for (Shop sh : s.wallet.shops) l.add(o("name", sh.name, "id", sh.id));
		return o("total", l.size(), "elements", arr(l));
	}

	// ------------------------------------------------------------------------ money handlers

	static Object cards(Req r) {
		return cardsJson(session(r).user);
	}

	/** VISA cards go through the 3-D Secure page; the others wait for validation by code. */
	static Object addCard(Req r) {
		Session s = session(r);
		PayCard c = readCard(r.body);
		s.user.cards.add(c);
		String confirm = r.s("cardsecure_url_confirm");
		if ("VISA".equals(c.brand) && confirm != null) {
			String id = state.nextId("3ds");
			c.redirect = r.base + "3ds/" + id;
			pending(id, "3DS", confirm, r.s("cardsecure_url_cancel"), () -> {
				c.status = "VERIFIED";
				c.redirect = null;
			}, () -> c.redirect = null);
		} else {
			c.validationCode = State.randomDigits(4);
			c.retries = 3;
			c.status = "VERIFYING";
		}
		return cardJson(c);
	}

	static PayCard card(Session s, String token) {
		for (PayCard c : s.user.cards) {
			if (c.token.equals(token)) return c;
		}
		throw notFound("Card");
	}

	static Object deleteCard(Req r) {
		Session s = session(r);
		s.user.cards.remove(card(s, r.p(0)));
		return new JsonObject();
	}

	/**
	 * With user_token: checks the code of the validation charge. Without: starts validation, by
	 * 3-D Secure page for VISA (AUTHENTICATION), else by a charge whose code the user reads on the
	 * card statement (TOKEN; kept in PayCard.validationCode).
	 */
	static Object validateCard(Req r) {
		Session s = session(r);
		PayCard c = card(s, r.p(0));
		String code = r.s("user_token");
		if (code != null) {
			if ("VERIFYING".equals(c.status) && c.validationCode != null) {
				if (c.validationCode.equals(code.trim())) {
					c.status = "VERIFIED";
					c.validationCode = null;
				} else if (--c.retries <= 0) {
					c.status = "VERIFICATION_EXHAUSTED";
					c.validationCode = null;
				}
			} else if (!"VERIFIED".equals(c.status)) {
				throw bad("user_token");
			}
			return o("type", "TOKEN", "verification_status", c.status, "verification_available_retries", c.retries);
		}
		if ("VERIFIED".equals(c.status) || "VERIFICATION_EXHAUSTED".equals(c.status)) throw bad("card");
		if ("VISA".equals(c.brand)) {
			String id = state.nextId("3ds");
			pending(id, "3DS", r.s("cardsecure_url_confirm"), r.s("cardsecure_url_cancel"), () -> c.status = "VERIFIED", () -> { });
			c.status = "VERIFYING";
			return o("type", "AUTHENTICATION", "authentication_url", r.base + "3ds/" + id, "verification_status", c.status);
		}
		c.validationCode = State.randomDigits(4);
		c.retries = 3;
		c.status = "VERIFYING";
		return o("type", "TOKEN", "verification_status", c.status, "verification_available_retries", c.retries);
	}

	static Object accounts(Req r) {
		return accountsJson(session(r).user);
	}

	static Object addAccount(Req r) {
		Session s = session(r);
		String number = r.s("number") == null ? "" : r.s("number").replaceAll("\\s", "").toUpperCase(Locale.ROOT);
		if (!number.matches("PT50\\d{21}")) throw bad("number");
		if (r.s("name") == null || r.s("name").trim().isEmpty()) throw bad("name");
		BankAccount a = new BankAccount();
		a.id = state.nextId("ba");
		a.number = number;
		a.name = r.s("name").trim();
		a.local = r.s("local");
		a.country = State.str(r.body, "country", "PT");
		a.bic = r.s("bic");
		s.user.accounts.add(a);
		return accountsJson(s.user);
	}

	static Object deleteAccount(Req r) {
		Session s = session(r);
		if (!s.user.accounts.removeIf(a -> a.id.equals(r.p(0)) || a.number.equals(r.p(0)))) throw notFound("Bank account");
		return new JsonObject();
	}

	/** Top-up by card (at once, or after 3-D Secure), SEPA or MB (pending until settle()). */
	static Object topUp(Req r) {
		Session s = session(r);
		String method = State.str(r.body, "method", "");
		BigDecimal amount = amount(r, method), fee = fee("funds", method, amount), charged = amount.add(fee);
		Movement m;
		if ("CC".equals(method)) {
			PayCard c = card(s, r.s("cardtoken"));
			m = mov(s.wallet, "WALLETFUNDS", "CC", charged, "PENDING");
			m.fee = fee;
			if (r.s("cardsecure_url_confirm") == null) {
				credit(m);
			} else {
				m.cardsecureRedirect = r.base + "3ds/" + m.id;
				pending(m.id, "3DS", r.s("cardsecure_url_confirm"), r.s("cardsecure_url_cancel"), () -> {
					credit(m);
					m.cardsecureRedirect = null;
				}, () -> m.status = "FAILED");
			}
			m.clientName = c.name;
		} else if ("SEPA".equals(method)) {
			String ref = r.s("iban");
			BankAccount acc = null;
			for (BankAccount a : s.user.accounts) {
				if (a.id.equals(ref) || a.number.equals(ref)) acc = a;
			}
			if (acc == null) throw notFound("Bank account");
			m = mov(s.wallet, "WALLETFUNDS", "SEPA", charged, "PENDING");
			m.fee = fee;
			pending(m.id, "SEPA", null, null, () -> credit(m), () -> m.status = "FAILED");
		} else if ("MB".equals(method)) {
			m = mov(s.wallet, "WALLETFUNDS", "MB", charged, "PENDING");
			m.fee = fee;
			m.mbEntity = State.str(state.global, "mb_entity", "11249");
			m.mbRef = mbRef();
			pending(m.id, "MB", null, null, () -> credit(m), () -> m.status = "FAILED");
		} else {
			throw bad("method");
		}
		return paymentJson(m);
	}

	/** Moves amount from the session's wallet to the first wallet of the user with that e-mail. */
	static Movement transfer(Session s, User to, BigDecimal amount, String token, String message) {
		if (to == null) throw new ApiError(404, 10004, "No wallet for that e-mail", "email");
		if (to == s.user) throw bad("email");
		JsonObject lim = state.global.getAsJsonObject("usertranf");
		if (lim != null && amount.compareTo(lim.get("min").getAsBigDecimal()) < 0) throw err(400, 40009, "Below the minimum transfer");
		if (lim != null && amount.compareTo(lim.get("max").getAsBigDecimal()) > 0) throw err(400, 40012, "Above the maximum transfer");
		requireVerified(s);
		requireConfirmation(s, amount, token);
		BigDecimal fee = fee("usertranf", "WALLET", amount), paid = amount.add(fee);
		debit(s.wallet, paid);
		Movement out = mov(s.wallet, "USERTRANSF", "WALLET", paid.negate(), "COMPLETED");
		Movement in = mov(to.wallet(), "USERTRANSF", "WALLET", paid, "COMPLETED");
		in.fee = fee;
		to.wallet().balance = to.wallet().balance.add(in.net());
		out.destName = in.destName = to.name;
		out.destEmail = in.destEmail = to.email;
		out.originName = in.originName = s.user.name;
		out.originEmail = in.originEmail = s.user.email;
		out.other = in;
		in.other = out;
		state.mails.add(new String[] { to.email, "You received " + amount + " EUR", s.user.name + ": " + (message == null ? "" : message) });
		return out;
	}

	static Object transferTo(Req r) {
		Session s = session(r);
		return paymentJson(transfer(s, state.user(r.p(0)), amount(r, "WALLET"), r.s("token"), null));
	}

	static Object history(Req r) {
		Session s = session(r);
		DateTimeFormatter f = DateTimeFormatter.ofPattern("y-M-d");
		LocalDate from = r.q.containsKey("startdate") ? LocalDate.parse(r.q.get("startdate"), f) : null;
		LocalDate to = r.q.containsKey("enddate") ? LocalDate.parse(r.q.get("enddate"), f) : null;
		List<String> st = r.q.containsKey("status") ? Arrays.asList(r.q.get("status").split(",")) : null;
		List<String> ty = r.q.containsKey("type") ? new ArrayList<>(Arrays.asList(r.q.get("type").split(","))) : null;
		if (ty != null && ty.contains("ADDFUNDS")) ty.add("WALLETFUNDS");
		List<JsonObject> l = new ArrayList<>();
		for (Movement m : s.wallet.movements) {
			LocalDate d = LocalDateTime.ofEpochSecond(m.date / 1000, 0, ZoneOffset.UTC).toLocalDate();
			if ((from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)) && (st == null || st.contains(m.status)) && (ty == null || ty.contains(m.type))) {
				l.add(movementJson(m));
			}
		}
		int offset = r.qi("offset", 0), limit = r.qi("limit", 20);
		return o("has_more", offset + limit < l.size(), "elements", arr(page(l, offset, limit)));
	}

	static Movement ownMovement(Session s, String id) {
		for (Movement m : s.wallet.movements) {
			if (m.id.equals(id)) return m;
		}
		throw notFound("Operation");
	}

	static Object share(Req r) {
		Session s = session(r);
		Movement m = ownMovement(s, r.p(0));
		String email = r.s("email");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("email");
		state.mails.add(new String[] { email, "Operation " + m.id, movementJson(m).toString() });
		return new JsonObject();
	}

	/** The merchant gives back part or all of a payment it received. */
	static Object refund(Req r) {
		Session s = session(r);
		Movement m = ownMovement(s, r.p(0));
		BigDecimal amount = r.dec("amount");
		if (!"PAYMENT".equals(m.type) || m.amount.signum() <= 0 || !m.refundable || !"COMPLETED".equals(m.status)) throw bad("id");
		if (amount == null || amount.signum() <= 0 || amount.compareTo(m.amount.subtract(m.refunded)) > 0) throw bad("amount");
		amount = money(amount);
		debit(s.wallet, amount);
		Movement out = mov(s.wallet, "REFUND", "WALLET", amount.negate(), "COMPLETED");
		out.clientName = m.clientName;
		out.clientNif = m.clientNif;
		out.merchant = s.user;
		if (m.other != null) {
			Movement in = mov(m.other.wallet, "REFUND", "WALLET", amount, "COMPLETED");
			in.merchant = s.user;
			credit(in);
			out.other = in;
			in.other = out;
		}
		m.refunded = m.refunded.add(amount);
		m.refundable = m.refunded.compareTo(m.amount) < 0;
		return paymentJson(out);
	}

	static JsonObject requestJson(MoneyRequest q, User viewer) {
		return o("id", q.id, "amount", q.amount, "currency", q.currency, "status", q.status, "isrequester", q.from == viewer, "message", q.message,
				"origin", userRef(q.from.name, q.from.email), "destination", userRef(q.to.name, q.to.email), "date", iso(q.date));
	}

	static Object requests(Req r) {
		Session s = session(r);
		List<String> st = r.q.containsKey("status") ? Arrays.asList(r.q.get("status").toUpperCase(Locale.ROOT).split(",")) : null;
		List<JsonObject> l = new ArrayList<>();
		for (int i = state.requests.size() - 1; i >= 0; i--) {
			MoneyRequest q = state.requests.get(i);
			if ((q.from == s.user || q.to == s.user) && (st == null || st.contains(q.status))) l.add(requestJson(q, s.user));
		}
		return o("total", l.size(), "elements", arr(page(l, r.qi("offset", 0), r.qi("limit", 20))));
	}

	static Object requestMoney(Req r) {
		Session s = session(r);
		User to = state.user(r.p(0));
		if (to == null) throw new ApiError(404, 10004, "No wallet for that e-mail", "email");
		if (to == s.user) throw bad("email");
		MoneyRequest q = new MoneyRequest();
		q.id = state.nextId("rq");
		q.amount = amount(r, "WALLET");
		q.message = r.s("message");
		q.from = s.user;
		q.to = to;
		state.requests.add(q);
		state.mails.add(new String[] { to.email, s.user.name + " asks you for " + q.amount + " EUR", q.message == null ? "" : q.message });
		return requestJson(q, s.user);
	}

	static MoneyRequest pendingRequest(Session s, String id) {
		for (MoneyRequest q : state.requests) {
			if (q.id.equals(id) && q.to == s.user && "PENDING".equals(q.status)) return q;
		}
		throw notFound("Request");
	}

	static Object acceptRequest(Req r) {
		Session s = session(r);
		MoneyRequest q = pendingRequest(s, r.p(0));
		transfer(s, q.from, q.amount, r.s("token"), q.message);
		q.status = "COMPLETED";
		return requestJson(q, s.user);
	}

	static Object rejectRequest(Req r) {
		Session s = session(r);
		MoneyRequest q = pendingRequest(s, r.p(0));
		q.status = "REJECTED";
		return requestJson(q, s.user);
	}

	// ------------------------------------------------------------------------ paying handlers

	/**
	 * The payment a scanned code names: "<type>;<checkout id>;..." (type 1, the terminal's code:
	 * 1;id;merchant id;merchant name;cents;currency; type 7, an external checkout) or the checkout id.
	 */
	static Object qrDetail(Req r) {
		session(r);
		String[] f = r.p(0).replaceFirst("^/+", "").split(";");
		int type = f.length > 1 && f[0].matches("\\d{1,2}") ? Integer.parseInt(f[0]) : 1;
		String id = f.length > 1 && f[0].matches("\\d{1,2}") ? f[1] : f[0];
		Checkout c = state.checkouts.get(id);
		if (c == null) throw err(400, 10016, "QR code not supported");
		if (!"NEW".equals(c.status)) throw new ApiError(404, 10004, "Checkout is " + c.status, "id");
		JsonObject fees = o("WALLET", o("amount", c.amount, "fee", feeCfg("payment_mobile", "WALLET")), "CC", o("amount", c.amount, "fee", feeCfg("payment_mobile", "CC")));
		JsonArray methods = new JsonArray();
		methods.add("WALLET");
		methods.add("CC");
		return o("checkout", o("id", c.id, "payment", o("amount", c.amount, "date", iso(c.created), "currency", c.currency, "refundable", false, "status", c.status),
				"url_confirm", c.urlConfirm, "url_cancel", c.urlCancel), "payment_methods", methods, "fees", fees, "merchant", merchantJson(c.merchant),
				"url", o("confirm", r.base + "api/checkouts/" + c.id + "/confirm", "cancel", r.base + "api/checkouts/" + c.id), "type", type);
	}

	static Object confirmCheckout(Req r) {
		Session s = session(r);
		Checkout c = openCheckout(state.checkouts.get(r.p(0)));
		BigDecimal amount = r.dec("amount");
		if (amount == null || amount.compareTo(c.amount) != 0) throw bad("amount");
		requireVerified(s);
		requireConfirmation(s, c.amount, r.s("token"));
		JsonObject cl = r.body.has("client") ? r.body.getAsJsonObject("client") : new JsonObject();
		String name = State.str(cl, "name", null), nif = State.str(cl, "nif", null);
		if (c.via == null) c.via = "QR";
		if ("CC".equals(r.s("method"))) {
			card(s, r.s("cardtoken"));
			payByCard(r, c, s.user, s.wallet, name, nif);
		} else {
			completeCheckout(c, s.user, s.wallet, "WALLET", name, nif);
		}
		return checkoutJson(c);
	}

	static Object cancelCheckout(Req r) {
		session(r);
		return cancel(state.checkouts.get(r.p(0)));
	}

	static Object cancel(Checkout c) {
		if (c == null) throw notFound("Checkout");
		if ("COMPLETED".equals(c.status)) throw err(400, 20110, "Checkout already paid");
		if (!"VOIDED".equals(c.status)) {
			c.status = "VOIDED";
			c.redirect = null;
			notifyMerchant(c, "VOIDED");
		}
		return checkoutJson(c);
	}

	static Checkout merchantCheckout(Session s, String id) {
		Checkout c = state.checkouts.get(id);
		if (c == null || c.merchant != s.user) throw notFound("Checkout");
		return c;
	}

	static Object checkoutDetails(Req r) {
		return checkoutJson(merchantCheckout(session(r), r.p(0)));
	}

	static Object anonCheckout(Req r) {
		esb(r);
		Checkout c = state.checkouts.get(r.p(0));
		if (c == null) throw notFound("Checkout");
		return checkoutJson(c);
	}

	/** Pay without an account: by card (body card) or by MB reference (pending until settle()). */
	static Object anonConfirm(Req r) {
		esb(r);
		Checkout c = openCheckout(state.checkouts.get(r.p(0)));
		BigDecimal amount = r.dec("amount");
		if (amount == null || amount.compareTo(c.amount) != 0) throw bad("amount");
		c.via = "EXTERNAL";
		if ("MB".equals(r.s("method"))) {
			c.status = "PENDING";
			c.method = "MB";
			c.paymentId = state.nextId("op");
			c.mbEntity = State.str(state.global, "mb_entity", "11249");
			c.mbRef = mbRef();
			pending(c.paymentId, "MB", null, null, () -> {
				c.status = "NEW";
				completeCheckout(c, null, null, "MB", null, null);
			}, () -> c.status = "NEW");
		} else if ("CC".equals(r.s("method")) && r.body.has("card")) {
			PayCard card = readCard(r.body.getAsJsonObject("card"));
			payByCard(r, c, null, null, card.name, null);
		} else {
			throw bad("method");
		}
		return checkoutJson(c);
	}

	static Object anonCancel(Req r) {
		esb(r);
		return cancel(state.checkouts.get(r.p(0)));
	}

	static Object merchantByWallet(Req r) {
		session(r);
		Wallet w = state.wallet(r.p(0));
		if (w == null) throw notFound("Merchant");
		return merchantJson(w.owner);
	}

	static Object merchantById(Req r) {
		session(r);
		User u;
		try {
			u = state.userById(Integer.parseInt(r.p(0)));
		} catch (NumberFormatException e) {
			u = null;
		}
		if (u == null || !u.isMerchant()) throw notFound("Merchant");
		return merchantJson(u);
	}

	// -------------------------------------------------------------------------- TPA handlers

	static Object createTransaction(Req r) {
		Session s = tpa(r);
		JsonObject p = r.body.has("payment") ? r.body.getAsJsonObject("payment") : new JsonObject();
		BigDecimal amount;
		try {
			amount = p.get("amount").getAsBigDecimal();
		} catch (Exception e) {
			throw bad("amount");
		}
		if (amount.compareTo(minFor("WALLET")) < 0) throw err(400, 40009, "Below the minimum amount");
		Integer shop = p.has("store") ? p.get("store").getAsInt() : null;
		if (shop != null && s.wallet.shops.stream().noneMatch(x -> x.id == shop)) throw bad("store");
		Integer program = null;
		String pid = r.s("punch_card_program_id");
		if (pid != null) {
			Program pr = state.programs.get(Integer.valueOf(pid.matches("\\d+") ? pid : "0"));
			if (pr == null || pr.merchant != s.user) throw bad("punch_card_program_id");
			program = pr.id;
		}
		Checkout c = state.createCheckout(s.user, amount);
		c.wallet = s.wallet;
		c.currency = State.str(p, "currency", "EUR");
		c.shopId = shop;
		c.employee = State.str(p, "ext_employee", null);
		c.invoiceId = State.str(p, "ext_invoiceid", null);
		c.programId = program;
		c.allowsStamp = program != null && r.body.has("allows_punch_card_stamp") && r.body.get("allows_punch_card_stamp").getAsBoolean();
		return checkoutJson(c);
	}

	/**
	 * The terminal hands over what it read. NFC: the payer phone's tag "NFC;name;nif;session key":
	 * paid at once, or, above the payer's confirm threshold, sent to the payer's phone (event
	 * CONFIRM) to confirm there. SMS: validationcode is the payer's phone number.
	 */
	static Object commit(Req r) throws Exception {
		Session s = tpa(r);
		Checkout c = openCheckout(merchantCheckout(s, r.p(0)));
		String code = State.str(r.body, "validationcode", "");
		if ("NFC".equals(r.s("type"))) {
			String[] f = code.split(";");
			Session buyer = null;
			for (String x : f) {
				if (state.sessions.containsKey(x.trim())) buyer = state.sessions.get(x.trim());
			}
			if (buyer == null) throw notFound("NFC payer");
			String name = f.length > 1 && !f[1].isEmpty() ? f[1] : null, nif = f.length > 2 && !f[2].isEmpty() ? f[2] : null;
			c.via = "NFC";
			if (c.amount.compareTo(buyer.user.confirmThreshold) > 0 || !buyer.device.verified) {
				publish(sessionQueue(buyer), push("CONFIRM", c));
			} else {
				completeCheckout(c, buyer.user, buyer.wallet, "WALLET", name, nif);
				publish(sessionQueue(buyer), push("COMPLETED", c));
			}
			return checkoutJson(c);
		}
		User payer = userByPhone(code);
		if (payer == null || payer == s.user) throw err(400, 50002, "SMS payment failed");
		c.via = "SMS";
		completeCheckout(c, payer, payer.wallet(), "WALLET", payer.name, payer.nif);
		return checkoutJson(c);
	}

	/** Sum of the terminal wallet's checkouts paid between start and end (yyyy-MM-dd'T'HH:mm, UTC). */
	static Object report(Req r) {
		Session s = tpa(r);
		long from, to;
		try {
			DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
			from = LocalDateTime.parse(r.q.get("start"), f).toInstant(ZoneOffset.UTC).toEpochMilli();
			to = LocalDateTime.parse(r.q.get("end"), f).toInstant(ZoneOffset.UTC).toEpochMilli() + 59999;
		} catch (Exception e) {
			throw bad("start");
		}
		BigDecimal total = BigDecimal.ZERO;
		for (Checkout c : state.checkouts.values()) {
			if (c.wallet == s.wallet && "COMPLETED".equals(c.status) && c.paid >= from && c.paid <= to) total = total.add(c.amount);
		}
		return o("total", money(total).toPlainString());
	}

	static Object readerSession(Req r) {
		Session s = tpa(r);
		return o("merchant_id", "m" + s.user.id, "merchant_secret", State.randomHex(16));
	}

	static Object readers(Req r) {
		Session s = tpa(r);
		JsonArray a = new JsonArray();
		a.add(o("hardware_revision", "1.0", "id", "reader" + s.user.id, "model", "MIURA_M010", "merchant_id", "m" + s.user.id, "serial_number", "SN" + s.user.id));
		return a;
	}

	static Object readerTransaction(Req r) {
		Session s = tpa(r);
		Checkout c = openCheckout(merchantCheckout(s, r.p(0)));
		c.via = "READER";
		JsonArray cards = new JsonArray();
		cards.add("VISA");
		cards.add("MASTERCARD");
		return o("payworks_session_id", State.randomHex(8), "payworks_supported_cards", cards);
	}

	static Object readerStatus(Req r) {
		return checkoutJson(merchantCheckout(tpa(r), r.p(0)));
	}

	static Object receipt(Req r) {
		Checkout c = merchantCheckout(tpa(r), r.p(0));
		String email = r.s("email");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("email");
		state.mails.add(new String[] { email, "Receipt " + c.id, c.merchant.name + ": " + c.amount + " " + c.currency + " " + c.status });
		return new JsonObject();
	}

	// ---------------------------------------------------------------------- loyalty handlers

	static JsonObject loyaltyJson(Program p, Card c) {
		JsonArray fields = new JsonArray();
		for (JsonElement fe : p.fields) {
			JsonObject f = fe.getAsJsonObject().deepCopy();
			if (c != null && c.fields.containsKey(f.get("id").getAsLong())) f.addProperty("content", c.fields.get(f.get("id").getAsLong()));
			fields.add(f);
		}
		boolean simple = "SIMPLE".equals(p.type);
		return o("id", c != null ? c.id : p.id, "title", p.title, "merchantName", p.merchant.name, "merchantId", String.valueOf(p.merchant.id),
				"totalNumberPunchesEvents", p.totalPunches, "currentNumberOfPunches", c == null ? 0 : c.punches, "expirationDate", p.expiration,
				"rewardCode", c == null ? null : c.rewardCode, "rewardDescription", p.reward, "cardImageMostCommonHexColor", p.color,
				"cardNumber", c == null ? null : c.cardNumber, "isCardNumberMandatory", p.cardNumberMandatory, "termsAndConditions", p.terms,
				"requiredValueToPunch", p.minAmount.toPlainString(), "cardType", p.type, "cardId", c == null ? null : String.valueOf(c.id),
				"isFavorite", c != null && c.favorite, "fields", fields, "hasBarcode", p.hasBarcode, "barcodeType", p.barcodeType,
				"hasFieldBarcodeNumber", p.hasBarcode, "barcodeNumber", c == null ? null : c.barcodeNumber, "cardUuid", c == null ? null : "card" + c.id,
				"templateUuid", p.uuid, "templateId", p.id, "allowsSubscription", c == null, "allowsRemoval", c != null, "isSharingAllowed", false,
				"isMerchantAllowedToRegisterCards", false, "updateAllowed", c != null && simple, "unreadMessages", 0,
				"needsMerchantValidation", c != null && c.needsMerchantValidation, "needsSubscriberValidation", c != null && c.needsSubscriberValidation);
	}

	static JsonObject loyaltyPage(Req r, List<JsonObject> l) {
		return o("total", l.size(), "elements", arr(page(l, r.qi("offset", 0), r.qi("limit", 20))));
	}

	static List<JsonObject> myCards(User u, boolean favouritesOnly) {
		List<JsonObject> l = new ArrayList<>();
		for (Card c : state.loyaltyCards.values()) {
			if (c.owner == u && (!favouritesOnly || c.favorite)) l.add(0, loyaltyJson(c.program, c));
		}
		return l;
	}

	static Object programs(Req r) {
		Session s = session(r);
		List<JsonObject> l = new ArrayList<>();
		for (Program p : state.programs.values()) l.add(loyaltyJson(p, state.cardOf(s.user, p)));
		return loyaltyPage(r, l);
	}

	static Object myCards(Req r) {
		return loyaltyPage(r, myCards(session(r).user, false));
	}

	static Object favourites(Req r) {
		return loyaltyPage(r, myCards(session(r).user, true));
	}

	static Program program(String pk) {
		Program p = pk.matches("\\d+") ? state.programs.get(Integer.valueOf(pk)) : null;
		if (p == null) throw notFound("Loyalty program");
		return p;
	}

	static Card ownCard(Session s, String pk) {
		Card c = state.loyaltyCards.get(pk);
		if (c == null || c.owner != s.user) throw notFound("Loyalty card");
		return c;
	}

	static Object programDetail(Req r) {
		Session s = session(r);
		Program p = program(r.p(0));
		return loyaltyJson(p, state.cardOf(s.user, p));
	}

	static Card newCard(Session s, Program p) {
		if (state.cardOf(s.user, p) != null) throw bad("templatePk");
		Card c = new Card();
		c.id = Integer.parseInt(state.nextId(""));
		c.program = p;
		c.owner = s.user;
		s.user.rejectedPrograms.remove(p.id);
		state.loyaltyCards.put(String.valueOf(c.id), c);
		return c;
	}

	static Object joinPunchCard(Req r) {
		Session s = session(r);
		Program p = program(r.p(0));
		if (!"PUNCH".equals(p.type) || !"ACCEPT".equals(r.s("decision"))) throw bad("decision");
		Card c = newCard(s, p);
		c.anonymous = r.body.has("anonymous") && r.body.get("anonymous").getAsBoolean();
		String op = r.s("operation_id");
		for (Checkout k : state.checkouts.values()) {
			if (op != null && op.equals(k.paymentId) && k.payer == s.user && p.id == (k.programId == null ? -1 : k.programId) && k.allowsStamp
					&& !k.stamped && canStamp(c, k.amount)) {
				stamp(c, k.amount, op);
				k.stamped = true;
			}
		}
		return loyaltyJson(p, c);
	}

	/** Reads cardNumber, barcodeNumber and fields [{id, content}] into a simple card. */
	static void readSimpleCard(Req r, Card c) {
		Program p = c.program;
		String number = r.s("cardNumber");
		if (p.cardNumberMandatory && (number == null || number.trim().isEmpty())) throw bad("cardNumber");
		if (number != null) c.cardNumber = number.trim();
		if (r.s("barcodeNumber") != null) c.barcodeNumber = r.s("barcodeNumber");
		if (r.body.has("fields")) {
			for (JsonElement fe : r.body.getAsJsonArray("fields")) {
				JsonObject f = fe.getAsJsonObject();
				c.fields.put(f.get("id").getAsLong(), State.str(f, "content", ""));
			}
		}
		for (JsonElement fe : p.fields) {
			JsonObject f = fe.getAsJsonObject();
			String v = c.fields.get(f.get("id").getAsLong());
			if (f.has("mandatory") && f.get("mandatory").getAsBoolean() && (v == null || v.isEmpty())) throw bad(State.str(f, "name", "fields"));
		}
	}

	static Object joinSimpleCard(Req r) {
		Session s = session(r);
		Program p = program(r.p(0));
		if (!"SIMPLE".equals(p.type)) throw bad("templatePk");
		Card c = new Card();
		c.program = p;
		c.owner = s.user;
		readSimpleCard(r, c);
		Card made = newCard(s, p);
		made.cardNumber = c.cardNumber;
		made.barcodeNumber = c.barcodeNumber;
		made.fields.putAll(c.fields);
		made.anonymous = r.body.has("anonymous") && r.body.get("anonymous").getAsBoolean();
		made.needsMerchantValidation = p.merchantValidation;
		return loyaltyJson(p, made);
	}

	static Object rejectProgram(Req r) {
		Session s = session(r);
		Program p = program(r.p(0));
		if (!"REJECT".equals(r.s("decision"))) throw bad("decision");
		s.user.rejectedPrograms.add(p.id);
		return loyaltyPage(r, myCards(s.user, false));
	}

	static Object acceptCard(Req r) {
		Session s = session(r);
		Card c = ownCard(s, r.p(0));
		c.needsSubscriberValidation = false;
		return loyaltyJson(c.program, c);
	}

	static Object leaveCard(Req r) {
		Session s = session(r);
		state.loyaltyCards.remove(String.valueOf(ownCard(s, r.p(0)).id));
		return new JsonObject();
	}

	static Object cardDetail(Req r) {
		Session s = session(r);
		Card c = ownCard(s, r.p(0));
		return loyaltyJson(c.program, c);
	}

	static Object editCard(Req r) {
		Session s = session(r);
		Card c = ownCard(s, r.p(0));
		if (!"SIMPLE".equals(c.program.type)) throw bad("pk");
		readSimpleCard(r, c);
		List<JsonObject> l = new ArrayList<>();
		l.add(loyaltyJson(c.program, c));
		return loyaltyPage(r, l);
	}

	static Object favourite(Req r) {
		Session s = session(r);
		Card c = ownCard(s, r.p(0));
		c.favorite = "POST".equals(r.method);
		return c.favorite ? loyaltyJson(c.program, c) : new JsonObject();
	}

	static boolean canStamp(Card c, BigDecimal value) {
		Program p = c.program;
		return "PUNCH".equals(p.type) && value.compareTo(p.minAmount) >= 0 && (p.totalPunches <= 0 || c.punches < p.totalPunches);
	}

	/** One more stamp; the last one of the card brings a reward code. */
	static void stamp(Card c, BigDecimal value, String operationId) {
		c.punches++;
		if (c.program.totalPunches > 0 && c.punches >= c.program.totalPunches) c.rewardCode = State.randomDigits(8);
		LoyaltyEvent e = new LoyaltyEvent();
		e.operationId = operationId;
		e.eventType = "ACCUMULATION";
		e.card = c;
		e.value = value;
		state.loyaltyEvents.add(e);
	}

	static Card merchantCard(Session s, String key) {
		for (Card c : state.loyaltyCards.values()) {
			if (c.program.merchant == s.user && (key.equals(String.valueOf(c.id)) || key.equals(c.cardNumber) || key.equals(c.barcodeNumber) || key.equals(c.rewardCode))) return c;
		}
		throw notFound("Loyalty card");
	}

	static Object giveStamp(Req r) {
		Session s = tpa(r);
		Card c = merchantCard(s, r.p(0));
		BigDecimal value = r.dec("transactionValue");
		if (value == null) throw bad("transactionValue");
		if (value.compareTo(c.program.minAmount) < 0) throw err(400, 90102, "Below the program's minimum amount");
		if (!canStamp(c, value)) throw bad("cardId");
		stamp(c, value, state.nextId("lo"));
		if (r.s("notificationToken") != null) publish(queue("loyalty/" + r.s("notificationToken")), o("operation", "stamp", "status", "success").toString());
		return o("operation", "stamp", "status", "success", "currentNumberOfPunches", c.punches);
	}

	static Object freeMeal(Req r) {
		Session s = tpa(r);
		Card c = null;
		for (Card x : state.loyaltyCards.values()) {
			if (x.program.merchant == s.user && r.p(0).equals(x.rewardCode)) c = x;
		}
		if (c == null) throw notFound("Reward code");
		c.punches = 0;
		c.rewardCode = null;
		LoyaltyEvent e = new LoyaltyEvent();
		e.operationId = state.nextId("lo");
		e.eventType = "REWARD";
		e.card = c;
		e.value = BigDecimal.ZERO;
		state.loyaltyEvents.add(e);
		if (r.s("notificationToken") != null) publish(queue("loyalty/" + r.s("notificationToken")), o("operation", "redeem", "status", "success").toString());
		return o("operation", "redeem", "status", "success");
	}

	static Object loyaltyHistory(Req r) {
		Session s = tpa(r);
		List<JsonObject> l = new ArrayList<>();
		for (LoyaltyEvent e : state.loyaltyEvents) {
			if (e.card.program.merchant == s.user) {
				l.add(0, o("operationId", e.operationId, "transactionValue", e.value, "cardNumber", e.card.cardNumber != null ? e.card.cardNumber : String.valueOf(e.card.id),
						"eventType", e.eventType, "date", iso(e.date), "anonymous", e.card.anonymous, "templateTitle", e.card.program.title));
			}
		}
		return loyaltyPage(r, l);
	}

	static Object loyaltySearch(Req r) {
		Session s = tpa(r);
		Card c = merchantCard(s, r.p(0).trim());
		return loyaltyJson(c.program, c);
	}

	// -------------------------------------------------------------------------- POI handlers

	static List<Shop> allShops() {
		List<Shop> l = new ArrayList<>();
		for (User u : state.users.values()) {
			for (Wallet w : u.wallets) l.addAll(w.shops);
		}
		return l;
	}

	static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static JsonObject poiJson(Shop s) {
		User m = s.wallet.owner;
		boolean loyalty = state.programs.values().stream().anyMatch(p -> p.merchant == m);
		return o("Name", s.name, "Address", s.address, "ZipCode", s.zip, "Phone", s.phone, "EMail", s.email, "URL", s.url, "Category", s.category,
				"Latitude", s.lat, "Longitude", s.lon, "DetailXml", o("Details", o("MeoWalletStore", o("Brand", m.name, "Name", s.name,
						"Services", loyalty ? "PaymentsAndLoyalty" : "OnlyPayments", "Schedule", o("Observation", s.schedule)))));
	}

	/** start is the page number (from 1), limit the page size. */
	static JsonObject pois(Req r, List<Shop> l) {
		String a = r.h.getFirst("Authorization");
		if (a == null || !a.startsWith("ESB Token=") || a.substring(10).trim().isEmpty()) throw err(403, 2610, "Missing maps token");
		int limit = r.qi("limit", 100);
		List<JsonObject> out = new ArrayList<>();
		for (Shop s : page(l, (r.qi("start", 1) - 1) * limit, limit)) out.add(poiJson(s));
		return o("stores", arr(out), "total", l.size());
	}

	static Object poisNear(Req r) {
		double lat = r.qd("lat"), lon = r.qd("lon");
		List<Shop> l = new ArrayList<>();
		for (Shop s : allShops()) {
			if (meters(lat, lon, s.lat, s.lon) <= r.qi("range", 1000)) l.add(s);
		}
		l.sort((x, y) -> Double.compare(meters(lat, lon, x.lat, x.lon), meters(lat, lon, y.lat, y.lon)));
		return pois(r, l);
	}

	static Object poisBox(Req r) {
		double swLat = r.qd("swlat"), swLon = r.qd("swlon"), neLat = r.qd("nelat"), neLon = r.qd("nelon");
		List<Shop> l = new ArrayList<>();
		for (Shop s : allShops()) {
			if (s.lat >= swLat && s.lat <= neLat && s.lon >= swLon && s.lon <= neLon) l.add(s);
		}
		return pois(r, l);
	}

	static Object poisSearch(Req r) {
		String q = r.q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
		List<Shop> l = new ArrayList<>();
		for (Shop s : allShops()) {
			String text = (s.name + " " + s.address + " " + s.zip + " " + s.category + " " + s.wallet.owner.name).toLowerCase(Locale.ROOT);
			if (!q.isEmpty() && text.contains(q)) l.add(s);
		}
		return pois(r, l);
	}

	// -------------------------------------------------------------------- pages and the world

	static Object threeDs(Req r) {
		Pending p = state.pending.get(r.p(0));
		if (p == null || !"3DS".equals(p.kind)) throw notFound("Authentication");
		if (p.done) return html("3-D Secure", "<p>This authentication is over.</p>");
		return html("3-D Secure", "<p>Confirm this card operation.</p><p><a id=\"confirm\" href=\"/3ds/" + p.id + "/confirm\">Confirm</a> "
				+ "<a id=\"cancel\" href=\"/3ds/" + p.id + "/cancel\">Cancel</a></p>");
	}

	static Object threeDsAnswer(Req r) {
		Pending p = state.pending.get(r.p(0));
		if (p == null || !"3DS".equals(p.kind) || p.done) throw notFound("Authentication");
		boolean ok = "confirm".equals(r.p(1));
		p.done = true;
		(ok ? p.ok : p.ko).run();
		String to = ok ? p.confirmUrl : p.cancelUrl;
		return to != null ? redirect(to) : redirect("/pages/cardsecure/" + r.p(1));
	}

	static Object cardsecurePage(Req r) {
		return html("confirm".equals(r.p(0)) ? "Operation confirmed" : "Operation cancelled", "");
	}

	static Object termsPage(Req r) {
		return html("Terms and conditions", "<p>Wallet accounts are personal. Payments, transfers and top-ups are final once completed, "
				+ "except for refunds made by the merchant.</p>");
	}

	static Object feesPage(Req r) {
		StringBuilder sb = new StringBuilder("<table>");
		JsonObject fees = state.global.getAsJsonObject("fees");
		for (String section : fees.keySet()) {
			for (String method : fees.getAsJsonObject(section).keySet()) {
				JsonObject f = fees.getAsJsonObject(section).getAsJsonObject(method);
				BigDecimal v = f.get("fee_variable").getAsBigDecimal();
				sb.append("<tr><td>").append(esc(section)).append("</td><td>").append(esc(method)).append("</td><td>")
						.append(fraction(v) ? v.movePointRight(2).stripTrailingZeros().toPlainString() + "%" : f.get("fee_fixed") + " EUR")
						.append("</td></tr>");
			}
		}
		return html("Fees", sb.append("</table>").toString());
	}

	static Object recoveryPage(Req r) {
		if ("POST".equals(r.method)) {
			String email = null;
			for (String kv : r.raw.split("&")) {
				if (kv.startsWith("email=")) email = dec(kv.substring(6));
			}
			User u = state.user(email);
			if (u != null) state.mails.add(new String[] { u.email, "Password recovery", "Your password is kept; ask for a new one at the help desk." });
			return html("Password recovery", "<p>If " + esc(email) + " has an account, a message was sent to it.</p>");
		}
		return html("Password recovery", "<form method=\"post\" action=\"/pages/recovery\"><input type=\"email\" name=\"email\">"
				+ "<button type=\"submit\">Send</button></form>");
	}

	static Object simSms(Req r) {
		String id = smsReceived(r.s("from"), r.s("text"));
		return o("checkout", id);
	}

	static Object simReader(Req r) {
		readerPaid(r.p(0));
		return checkoutJson(state.checkouts.get(r.p(0)));
	}

	static Object simSettle(Req r) {
		settle(r.p(0));
		return o("settled", r.p(0));
	}

	/** A merchant's site opens a checkout (the id the SDK and CallbackReceiver are given). */
	static Object simCheckout(Req r) {
		User m = state.user(r.s("merchant"));
		if (m == null || !m.isMerchant()) throw bad("merchant");
		BigDecimal amount = r.dec("amount");
		if (amount == null || amount.signum() <= 0) throw bad("amount");
		Checkout c = state.createCheckout(m, amount);
		c.external = true;
		c.urlConfirm = r.s("url_confirm");
		c.urlCancel = r.s("url_cancel");
		return checkoutJson(c);
	}

	static {
		String a = "api/";
		on("POST", a + "login", Backend::login);
		on("POST", a + "session", Backend::openSession);
		on("DELETE", a + "session", Backend::closeSession);
		on("DELETE", a + "logout", Backend::closeSession);
		on("PUT", a + "pin", Backend::setPin);
		on("POST", a + "users", Backend::register);
		on("PUT", a + "device/name", Backend::deviceName);
		on("PUT", a + "device/verify", Backend::verifyDevice);
		on("POST", a + "device/token", Backend::deviceCode);
		on("POST", a + "verification/token", Backend::verificationCode);
		on("GET", a + "config", Backend::config);
		on("GET", a + "config/loyalty", Backend::configLoyalty);
		on("GET", a + "wallets", Backend::wallets);
		on("GET", a + "wallets/{}/balance", Backend::balance);
		on("GET", a + "shops", Backend::shops);
		on("GET", a + "cards", Backend::cards);
		on("POST", a + "cards", Backend::addCard);
		on("DELETE", a + "cards/{}", Backend::deleteCard);
		on("POST", a + "cards/{}/validation", Backend::validateCard);
		on("GET", a + "accounts", Backend::accounts);
		on("POST", a + "accounts", Backend::addAccount);
		on("DELETE", a + "accounts/{}", Backend::deleteAccount);
		on("POST", a + "topups", Backend::topUp);
		on("POST", a + "transfers/{}", Backend::transferTo);
		on("GET", a + "operations", Backend::history);
		on("POST", a + "operations/{}/share", Backend::share);
		on("POST", a + "operations/{}/refund", Backend::refund);
		on("GET", a + "requests", Backend::requests);
		on("POST", a + "requests/to/{}", Backend::requestMoney);
		on("POST", a + "requests/{}/accept", Backend::acceptRequest);
		on("POST", a + "requests/{}/reject", Backend::rejectRequest);
		on("GET", a + "qr/{*}", Backend::qrDetail);
		on("POST", a + "checkouts", Backend::createTransaction);
		on("GET", a + "checkouts/{}", Backend::checkoutDetails);
		on("DELETE", a + "checkouts/{}", Backend::cancelCheckout);
		on("POST", a + "checkouts/{}/confirm", Backend::confirmCheckout);
		on("POST", a + "checkouts/{}/commit", Backend::commit);
		on("GET", a + "anon/checkouts/{}", Backend::anonCheckout);
		on("DELETE", a + "anon/checkouts/{}", Backend::anonCancel);
		on("POST", a + "anon/checkouts/{}/confirm", Backend::anonConfirm);
		on("GET", a + "merchants/wallet/{}", Backend::merchantByWallet);
		on("GET", a + "merchants/{}", Backend::merchantById);
		on("GET", a + "report", Backend::report);
		on("GET", a + "reader/session", Backend::readerSession);
		on("GET", a + "reader/readers", Backend::readers);
		on("POST", a + "reader/checkouts/{}", Backend::readerTransaction);
		on("GET", a + "reader/checkouts/{}", Backend::readerStatus);
		on("POST", a + "reader/checkouts/{}/receipt", Backend::receipt);
		on("GET", a + "loyalty/programs", Backend::programs);
		on("GET", a + "loyalty/cards", Backend::myCards);
		on("GET", a + "loyalty/favourites", Backend::favourites);
		on("GET", a + "loyalty/programs/{}", Backend::programDetail);
		on("POST", a + "loyalty/programs/{}/punchcard", Backend::joinPunchCard);
		on("POST", a + "loyalty/programs/{}/simplecard", Backend::joinSimpleCard);
		on("POST", a + "loyalty/programs/{}/decision", Backend::rejectProgram);
		on("GET", a + "loyalty/cards/{}", Backend::cardDetail);
		on("DELETE", a + "loyalty/cards/{}", Backend::leaveCard);
		on("POST", a + "loyalty/cards/{}/accept", Backend::acceptCard);
		on("POST", a + "loyalty/cards/{}/info", Backend::editCard);
		on("POST", a + "loyalty/cards/{}/favourite", Backend::favourite);
		on("DELETE", a + "loyalty/cards/{}/favourite", Backend::favourite);
		on("POST", a + "loyalty/cards/{}/stamp", Backend::giveStamp);
		on("POST", a + "loyalty/rewards/{}", Backend::freeMeal);
		on("GET", a + "loyalty/history", Backend::loyaltyHistory);
		on("GET", a + "loyalty/search/{}", Backend::loyaltySearch);
		on("GET", a + "pois/near", Backend::poisNear);
		on("GET", a + "pois/box", Backend::poisBox);
		on("GET", a + "pois/search", Backend::poisSearch);
		on("GET", "3ds/{}", Backend::threeDs);
		on("GET", "3ds/{}/(confirm|cancel)", Backend::threeDsAnswer);
		on("GET", "pages/cardsecure/(confirm|cancel)", Backend::cardsecurePage);
		on("GET", "pages/terms", Backend::termsPage);
		on("GET", "pages/fees", Backend::feesPage);
		on("GET", "pages/recovery", Backend::recoveryPage);
		on("POST", "pages/recovery", Backend::recoveryPage);
		on("POST", "sim/sms", Backend::simSms);
		on("POST", "sim/reader/{}", Backend::simReader);
		on("POST", "sim/settle/{}", Backend::simSettle);
		on("POST", "sim/checkouts", Backend::simCheckout);
	}
}
