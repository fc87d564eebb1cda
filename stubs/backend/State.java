/*
 * Stand-in for the wallet's backend (replacement, not the real service): the state that the
 * replacement server in Backend.java keeps - users, devices, sessions, wallets and movements,
 * cards, bank accounts, checkouts, money requests, loyalty programs and cards, mails and SMS sent.
 * It starts from seed.json. Tests read and change it through Backend.state().
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Session> sessions = new HashMap<>();
	public final Map<String, Checkout> checkouts = new LinkedHashMap<>();
	public final Map<String, Pending> pending = new HashMap<>();
	public final Map<Integer, Program> programs = new LinkedHashMap<>();
	public final Map<String, Card> loyaltyCards = new LinkedHashMap<>();
	public final List<LoyaltyEvent> loyaltyEvents = new ArrayList<>();
	public final List<MoneyRequest> requests = new ArrayList<>();
	/** Mails the backend sent: {to, subject, body}. */
	public final List<String[]> mails = new ArrayList<>();
	/** SMS the backend sent (device and transaction codes): {to, text}. */
	public final List<String[]> sms = new ArrayList<>();
	/** Broker events handed to Backend.publish: {destination, payload}. */
	public final List<String[]> published = new ArrayList<>();
	/** config.global as the app reads it (fees, limits, SMS number...). */
	public JsonObject global;
	/** Must equal the app's broker_app_name: the queue names start with it. */
	public String brokerAppName;

	private int seq = 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static class User {
		public int id;
		public String email, password, name, mphone, nif, country = "pt", type = "user", status = "confirmed", pin;
		public boolean tpaSupport, active = true, newDevicesVerified;
		public BigDecimal confirmThreshold = new BigDecimal("100");
		public final List<Wallet> wallets = new ArrayList<>();
		public final List<PayCard> cards = new ArrayList<>();
		public final List<BankAccount> accounts = new ArrayList<>();
		public final Map<String, Device> devices = new LinkedHashMap<>();
		public final Set<Integer> rejectedPrograms = new HashSet<>();
		String hUser;

		public Wallet wallet() {
			return wallets.get(0);
		}

		public boolean isMerchant() {
			return type.contains("merchant");
		}
	}

	public static class Wallet {
		public int id;
		public String publicId, name, txcode, currency = "EUR";
		public BigDecimal balance = BigDecimal.ZERO;
		public User owner;
		public final List<Shop> shops = new ArrayList<>();
		public final List<Movement> movements = new ArrayList<>();
	}

	public static class Shop {
		public int id;
		public String name, address, zip, phone, email, url, category, schedule;
		public double lat, lon;
		public Wallet wallet;
	}

	public static class Device {
		public String id, name, type, authKey, code;
		public boolean verified;
		public long codeTime;
		public int pinTries;
	}

	public static class Session {
		public String key, verifyType, verifyCode;
		public User user;
		public Device device;
		public Wallet wallet;
		public boolean tpa;
		public long created, lastUsed, verifyTime;
	}

	public static class PayCard {
		public String token, last4, brand, name, valdate, status = "UNVERIFIED", validationCode, redirect;
		public int retries;
	}

	public static class BankAccount {
		public String id, number, name, local, country, bic;
	}

	public static class Movement {
		public String id, type, status, method, currency = "EUR", checkoutId, cardsecureRedirect;
		public BigDecimal amount, fee = BigDecimal.ZERO, refunded = BigDecimal.ZERO;
		public long date = System.currentTimeMillis();
		public Wallet wallet;
		public User merchant;
		public String clientName, clientNif, originName, originEmail, destName, destEmail, mbEntity, mbRef;
		public boolean refundable;
		/** The other side of a payment, transfer or refund, if it is a wallet. */
		public Movement other;

		public BigDecimal net() {
			return amount.signum() < 0 ? amount : amount.subtract(fee);
		}
	}

	public static class Checkout {
		public String id, currency = "EUR", status = "NEW", method, via, employee, invoiceId, clientName, clientNif;
		public String paymentId, urlConfirm, urlCancel, mbEntity, mbRef, redirect;
		public BigDecimal amount;
		public User merchant, payer;
		public Wallet wallet;
		public Integer shopId, programId;
		public boolean allowsStamp, stamped, external;
		public long created = System.currentTimeMillis(), paid;
		public Movement merchantMovement;
	}

	/** Something waiting for the world outside: a 3-D Secure page, an MB or SEPA settlement. */
	public static class Pending {
		public String id, kind, confirmUrl, cancelUrl;
		public boolean done;
		Runnable ok, ko;
	}

	public static class Program {
		public int id;
		public String uuid, title, type, reward, terms, expiration, color = "#336699", barcodeType;
		public User merchant;
		public int totalPunches;
		public BigDecimal minAmount = BigDecimal.ZERO;
		public boolean hasBarcode, cardNumberMandatory, merchantValidation;
		/** Template fields: [{id, name, type, possibleValues, mandatory}]. */
		public JsonArray fields = new JsonArray();
	}

	public static class Card {
		public int id;
		public Program program;
		public User owner;
		public boolean anonymous, favorite, needsMerchantValidation, needsSubscriberValidation;
		public int punches;
		public String rewardCode, cardNumber, barcodeNumber;
		public final Map<Long, String> fields = new LinkedHashMap<>();
		public long created = System.currentTimeMillis();
	}

	public static class LoyaltyEvent {
		public String operationId, eventType;
		public Card card;
		public BigDecimal value;
		public long date = System.currentTimeMillis();
	}

	public static class MoneyRequest {
		public String id, currency = "EUR", message, status = "PENDING";
		public User from, to;
		public BigDecimal amount;
		public long date = System.currentTimeMillis();
	}

	public String nextId(String prefix) {
		return prefix + (++seq);
	}

	public static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return Backend.hex(b);
	}

	public static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	public User user(String email) {
		return email == null ? null : users.get(email.trim().toLowerCase());
	}

	public User userById(int id) {
		for (User u : users.values()) {
			if (u.id == id) return u;
		}
		return null;
	}

	public Wallet wallet(String publicId) {
		for (User u : users.values()) {
			for (Wallet w : u.wallets) {
				if (w.publicId.equals(publicId)) return w;
			}
		}
		return null;
	}

	public User addUser(String email, String password, String name) {
		User u = new User();
		u.id = ++seq;
		u.email = email.trim().toLowerCase();
		u.password = password;
		u.name = name;
		users.put(u.email, u);
		return u;
	}

	public Wallet addWallet(User u, String name) {
		Wallet w = new Wallet();
		w.id = ++seq;
		w.publicId = "w" + w.id;
		w.name = name;
		w.txcode = randomDigits(9);
		w.owner = u;
		u.wallets.add(w);
		return w;
	}

	/** A checkout of the merchant's first wallet, as a merchant's site or terminal opens it. */
	public Checkout createCheckout(User merchant, BigDecimal amount) {
		Checkout c = new Checkout();
		c.id = randomHex(12);
		c.merchant = merchant;
		c.wallet = merchant.wallet();
		c.amount = amount.setScale(2, RoundingMode.HALF_UP);
		checkouts.put(c.id, c);
		return c;
	}

	public Program punchProgram(User merchant) {
		for (Program p : programs.values()) {
			if (p.merchant == merchant && "PUNCH".equals(p.type)) return p;
		}
		return null;
	}

	public Card cardOf(User owner, Program p) {
		for (Card c : loyaltyCards.values()) {
			if (c.owner == owner && c.program == p) return c;
		}
		return null;
	}

	static String str(JsonObject o, String k, String def) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? def : e.getAsString();
	}

	/** Reads the seed: broker_app_name, global, users (with wallets, shops, programs). */
	static State load(JsonObject seed) {
		State s = new State();
		s.brokerAppName = str(seed, "broker_app_name", "");
		s.global = seed.getAsJsonObject("global");
		for (JsonElement ue : seed.getAsJsonArray("users")) {
			JsonObject j = ue.getAsJsonObject();
			User u = s.addUser(str(j, "email", null), str(j, "password", null), str(j, "name", null));
			u.mphone = str(j, "mphone", null);
			u.nif = str(j, "nif", null);
			u.pin = str(j, "pin", null);
			u.type = str(j, "type", "user");
			u.tpaSupport = j.has("tpa_support") && j.get("tpa_support").getAsBoolean();
			u.newDevicesVerified = j.has("new_devices_verified") && j.get("new_devices_verified").getAsBoolean();
			u.confirmThreshold = new BigDecimal(str(j, "confirm_threshold", "100"));
			for (JsonElement we : j.getAsJsonArray("wallets")) {
				JsonObject wj = we.getAsJsonObject();
				Wallet w = s.addWallet(u, str(wj, "name", u.name));
				w.balance = new BigDecimal(str(wj, "balance", "0")).setScale(2, RoundingMode.HALF_UP);
				if (wj.has("shops")) {
					for (JsonElement se : wj.getAsJsonArray("shops")) {
						JsonObject sj = se.getAsJsonObject();
						Shop sh = new Shop();
						sh.id = ++s.seq;
						sh.wallet = w;
						sh.name = str(sj, "name", w.name);
						sh.address = str(sj, "address", "");
						sh.zip = str(sj, "zip", "");
						sh.phone = str(sj, "phone", "");
						sh.email = str(sj, "email", u.email);
						sh.url = str(sj, "url", "");
						sh.category = str(sj, "category", "");
						sh.schedule = str(sj, "schedule", "");
						sh.lat = sj.get("lat").getAsDouble();
						sh.lon = sj.get("lon").getAsDouble();
						w.shops.add(sh);
					}
				}
			}
			if (j.has("programs")) {
				for (JsonElement pe : j.getAsJsonArray("programs")) {
					JsonObject pj = pe.getAsJsonObject();
					Program p = new Program();
					p.id = s.programs.size() + 1;
					p.uuid = randomHex(8);
					p.merchant = u;
					p.title = str(pj, "title", u.name);
					p.type = str(pj, "type", "PUNCH");
					p.totalPunches = pj.has("total_punches") ? pj.get("total_punches").getAsInt() : 0;
					p.minAmount = new BigDecimal(str(pj, "min_amount", "0"));
					p.reward = str(pj, "reward", "");
					p.terms = str(pj, "terms", "");
					p.expiration = str(pj, "expiration", null);
					p.hasBarcode = pj.has("barcode_type");
					p.barcodeType = str(pj, "barcode_type", null);
					p.cardNumberMandatory = pj.has("card_number_mandatory") && pj.get("card_number_mandatory").getAsBoolean();
					p.merchantValidation = pj.has("merchant_validation") && pj.get("merchant_validation").getAsBoolean();
					if (pj.has("fields")) p.fields = pj.getAsJsonArray("fields");
					s.programs.put(p.id, p);
				}
			}
		}
		return s;
	}
}
