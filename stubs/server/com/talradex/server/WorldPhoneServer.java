// Stand-in: the replacement WorldPhone backend (Ganymede device API), a local HTTP server on 127.0.0.1 for tests and the start class.
package com.talradex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps its own state: sign-ups waiting for their SMS code, accounts and the auth tokens it issued,
 * the countries, areas, numbers, products and calling rates of server-data.txt, numbers owned,
 * credit, purchases, consumptions, referrals, presence, voicemails and greetings.
 * Card charges and Play receipts stay unpaid unless a test calls markCardPaid / markReceiptPaid.
 * Start with WorldPhoneServer.start() (a free port); its getBaseUrl() goes into the system property
 * "worldphone.server" (Consts.apiBaseUrl) before the app loads Consts.
 */
public class WorldPhoneServer {
    public static final String API_KEY = System.getProperty("worldphone.apikey", "local-placeholder-key");
    static final long MONTH = 30L * 24 * 3600 * 1000;

    public static class Account {
        public final String id, authToken, imsi, sipPassword;
        public String mobile, notificationToken, email, passwordHash;
        public float worldCredit, minutes;
        public boolean registered;
        public final Map<String, Long> ownedNumbers = new LinkedHashMap<>(); // number -> expiry
        public final List<String> reserved = new ArrayList<>();
        public final List<String[]> purchases = new ArrayList<>(); // productId, receipt, time
        public final List<String> consumedReceipts = new ArrayList<>();
        public final Map<String, Integer> referralCredits = new LinkedHashMap<>(); // guid -> minutes
        public final List<String> referred = new ArrayList<>();
        public final List<String[]> calls = new ArrayList<>(); // call_id, to, duration, cost
        public final List<String> logs = new ArrayList<>();
        public final List<Voicemail> voicemails = new ArrayList<>();
        public byte[] greeting; // null: the default greeting

        Account(String id, String authToken, String imsi, String mobile, String sipPassword) {
            this.id = id; this.authToken = authToken; this.imsi = imsi; this.mobile = mobile; this.sipPassword = sipPassword;
        }
    }

    public static class Voicemail {
        public final String id, from, recordedAt; public final int duration; public final byte[] audio;
        Voicemail(String id, String from, String recordedAt, int duration, byte[] audio) {
            this.id = id; this.from = from; this.recordedAt = recordedAt; this.duration = duration; this.audio = audio;
        }
    }

    private static class Pending { String mobile, code, notificationToken; }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** The query string of the latest request, as a server would log it. */
    public volatile String lastQuery = "";
    private final Map<String, Pending> pendingByImsi = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by auth token
    private final List<String[]> sms = new ArrayList<>(); // mobile, text
    private final List<String[]> countries = new ArrayList<>(), areas = new ArrayList<>(), numbers = new ArrayList<>(),
            products = new ArrayList<>(), rates = new ArrayList<>();
    private final Map<String, Account> numberOwner = new ConcurrentHashMap<>();
    private final List<String> paidCards = new ArrayList<>(), paidReceipts = new ArrayList<>();
    private final List<String> testCallbacks = new ArrayList<>();
    private int nextAccountId = 1000;

    private WorldPhoneServer() throws IOException {
        loadData(Paths.get("stubs/server/com/talradex/server/server-data.txt"));
        // A connection that sends no complete request within 5 s is closed (read once per JVM, by the
        // first server): a TLS client (Business accounts use https://) then fails within seconds.
        System.setProperty("sun.net.httpserver.maxReqTime", "5");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        // One thread per exchange: a client that sends no request line must not hold up the others.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static WorldPhoneServer start() throws IOException {
        return new WorldPhoneServer();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- for tests and the start class: read state, deliver things ----

    public synchronized String lastSmsCode(String mobile) {
        for (int i = sms.size() - 1; i >= 0; i--) if (sms.get(i)[0].equals(mobile)) return sms.get(i)[1].replaceAll("\\D", "");
        return null;
    }

    /** Signs up and verifies directly, as the app would; returns the new account. */
    public synchronized Account createAccount(String imsi, String mobile, float worldCredit) {
        Pending pending = new Pending();
        pending.mobile = mobile;
        Account account = newAccount(imsi, pending);
        account.worldCredit = worldCredit;
        return account;
    }

    public Account account(String authToken) { return accounts.get(authToken); }

    public synchronized void markCardPaid(String cardToken) { paidCards.add(cardToken); }

    public synchronized void markReceiptPaid(String receipt) { paidReceipts.add(receipt); }

    public synchronized void setRegistered(String mobile, boolean registered) {
        for (Account a : accounts.values()) if (digits(a.mobile).equals(digits(mobile))) a.registered = registered;
    }

    public synchronized String addReferralCredit(Account account, int minutes) {
        String guid = token(8);
        account.referralCredits.put(guid, minutes);
        return guid;
    }

    public synchronized Voicemail deliverVoicemail(Account account, String from, int duration, byte[] audio) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Voicemail voicemail = new Voicemail("vm" + token(6), from, format.format(new Date()), duration, audio);
        account.voicemails.add(voicemail);
        return voicemail;
    }

    /** Base64 of the URL a test call reports back to (the app's EncodedUrlRequest). */
    public String testCallbackUrl(String testId) {
        return Base64.getEncoder().encodeToString((getBaseUrl() + "/api/devices/test_callback?test_id=" + testId).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized List<String> testCallbacks() { return new ArrayList<>(testCallbacks); }

    public String ownerOf(String number) {
        Account owner = numberOwner.get(number);
        return owner == null ? null : owner.id;
    }

    // ---- HTTP ----

    private static class Req {
        String method, path; Map<String, String> params = new HashMap<>(); byte[] body; HttpExchange ex; Account account;
        String header(String name) { String v = ex.getRequestHeaders().getFirst(name); return v == null ? "" : v; }
        String param(String name) { String v = params.get(name); return v == null ? "" : v; }
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    private static class Answer {
        final int status; final String type; final byte[] body;
        Answer(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            Req req = new Req();
            req.ex = ex; req.method = ex.getRequestMethod(); req.path = ex.getRequestURI().getRawPath();
            try (InputStream in = ex.getRequestBody()) { req.body = in.readAllBytes(); }
            parseParams(req.params, ex.getRequestURI().getRawQuery());
            lastQuery = String.valueOf(ex.getRequestURI().getRawQuery());
            if (req.header("Content-Type").startsWith("application/x-www-form-urlencoded")) parseParams(req.params, req.text());
            String auth = req.header("Authorization").replaceFirst("^Token token=", "");
            req.account = accounts.get(auth);
            synchronized (this) { answer = route(req, auth); }
        } catch (Exception e) {
            answer = xml(500, "<hash><reason>" + esc(String.valueOf(e)) + "</reason></hash>");
        }
        ex.getResponseHeaders().add("Content-Type", answer.type);
        ex.getResponseHeaders().add("Cache-Control", "no-store");
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(answer.body); }
    }

    private Answer route(Req r, String auth) throws Exception {
        String p = r.path;
        if (p.startsWith("/voicemail/audio/")) return audio(p.substring("/voicemail/audio/".length()));
        if (p.equals("/api/devices/test_callback")) { testCallbacks.add(r.param("test_id")); return xml(200, "<hash/>"); }
        if (!API_KEY.equals(r.header("x-new-api-key"))) return xml(403, "<hash><reason>bad api key</reason></hash>");
        switch (p) {
            case "/api/devices/sign_up.xml": return signUp(r);
            case "/api/devices/verify_token.xml": return verifyToken(r, auth);
            case "/api/devices/request_verification_token.xml":
            case "/api/devices/request_voice_verification_token.xml": return resendCode(auth);
            case "/api/devices/modify_mobile_number.xml": return modifyMobile(r, auth);
        }
        Account a = r.account;
        if (a == null) return p.equals("/api/devices/get_status") ? xml(400, "<hash/>") : xml(401, "<hash><reason>unauthorised</reason></hash>");
        switch (p) {
            case "/api/devices/sign_in.xml": return signIn(a);
            case "/api/devices/log_message.xml": a.logs.add(first(r.text(), "level") + ": " + first(r.text(), "message")); return xml(200, "<hash/>");
            case "/api/devices/calling_rates.xml": return callingRates();
            case "/api/devices/get_status": return status(r);
            case "/api/devices/get_countries.xml": return countries();
            case "/api/devices/get_areas.xml": return areas(r.param("iso_code"));
            case "/api/devices/get_dids.xml": return dids(r.param("iso_code"), r.param("area_code"));
            case "/api/devices/buy_number": return buyNumber(a, r.param("number"));
            case "/api/devices/get_owned_dids": case "/api/v2/devices/get_owned_dids": return ownedDids(a);
            case "/api/devices/release_number": return releaseNumber(a, r.param("number"));
            case "/api/devices/reserve_number.xml": return reserve(a, r.param("number"), true);
            case "/api/devices/unreserve_number.xml": return reserve(a, r.param("number"), false);
            case "/api/devices/get_products": return products();
            case "/api/devices/get_purchased_products": return purchased(a);
            case "/api/devices/purchase": case "/api/devices/verify_purchase": return purchase(a, r, p.endsWith("verify_purchase"));
            case "/api/devices/purchase_consumed": return consumed(a, first(r.text(), "receipt"));
            case "/api/devices/charge_stripe": return chargeStripe(a, r);
            case "/api/devices/retrieve_credit.xml": return retrieveCredit(a);
            case "/api/devices/credit_consumed": return creditConsumed(a, r.param("guid"));
            case "/api/devices/add_referral": return addReferral(a, r.param("destination_number"));
            case "/api/devices/get_account_info.xml": return accountInfo(a);
            case "/api/devices/call_transaction": return callTransaction(a, r.text());
            case "/api/devices/login_user": return login(a, r.param("user"), r.param("passwd"), false);
            case "/api/devices/register_user": return login(a, r.param("user"), r.param("passwd"), true);
            case "/api/devices/add_feedback": a.logs.add("feedback " + r.param("call_id") + ": " + r.param("rating") + " " + r.param("comment")); return xml(200, "<hash/>");
            case "/api/v1/devices/registrationtest": a.logs.add("registrationtest " + r.param("device_type") + " " + r.param("duration")); return xml(200, "<hash/>");
            case "/api/voicemail.json": return voicemails(a);
            case "/api/voicemail/greeting.json": return uploadGreeting(a, r);
            case "/api/voicemail/setdefaultgreeting.json": a.greeting = null; return json(200, "{\"status\":\"ok\",\"message\":\"default greeting\"}");
        }
        return xml(404, "<hash><reason>no such path</reason></hash>");
    }

    // ---- sign-up and accounts ----

    private Answer signUp(Req r) {
        if (r.param("imsi").isEmpty() || r.param("mobile").isEmpty()) return xml(422, "<hash/>");
        Pending pending = new Pending();
        pending.mobile = r.param("mobile");
        pending.notificationToken = r.param("notification_token");
        pendingByImsi.put(r.param("imsi"), pending);
        sendCode(pending);
        return xml(200, "<hash><signupIncentive>10</signupIncentive><viralThreshold>5</viralThreshold><perUserInviteBonus>20</perUserInviteBonus>"
                + "<viralUserInviteBonus>50</viralUserInviteBonus><sharingIncentive>15</sharingIncentive><sharingText>Call the world with WorldPhone</sharingText>"
                + "<inviteText>Join me on WorldPhone</inviteText><landingURL>" + getBaseUrl() + "/welcome</landingURL></hash>");
    }

    private void sendCode(Pending pending) {
        pending.code = String.format("%06d", random.nextInt(1000000));
        sms.add(new String[]{pending.mobile, "Your WorldPhone code: " + pending.code});
    }

    private Answer resendCode(String imsi) {
        Pending pending = pendingByImsi.get(imsi);
        if (pending == null) return xml(404, "<hash/>");
        sendCode(pending);
        return xml(200, "<hash/>");
    }

    private Answer modifyMobile(Req r, String imsi) {
        Pending pending = pendingByImsi.get(imsi);
        if (pending == null || !digits(pending.mobile).equals(digits(r.param("old_number")))) return xml(404, "<hash/>");
        pending.mobile = r.param("new_number");
        sendCode(pending);
        return xml(200, "<hash/>");
    }

    private Answer verifyToken(Req r, String imsi) {
        Pending pending = pendingByImsi.get(imsi);
        if (pending == null || !pending.code.equals(r.param("token"))) return xml(401, "<hash><reason>wrong code</reason></hash>");
        pendingByImsi.remove(imsi);
        if (!r.param("notification_token").isEmpty()) pending.notificationToken = r.param("notification_token");
        Account a = newAccount(imsi, pending);
        return xml(200, "<account><account-id>" + a.id + "</account-id><auth-token>" + a.authToken + "</auth-token></account>");
    }

    private Account newAccount(String imsi, Pending pending) {
        Account a = new Account(String.valueOf(nextAccountId++), token(16), imsi, pending.mobile, token(8));
        a.notificationToken = pending.notificationToken;
        a.minutes = 10;
        accounts.put(a.authToken, a);
        for (Account other : accounts.values()) {
            if (other != a && other.referred.remove(digits(a.mobile))) other.referralCredits.put(token(8), 20);
        }
        return a;
    }

    private Answer signIn(Account a) {
        a.registered = true;
        String host = "127.0.0.1";
        return xml(200, "<account><username>" + digits(a.mobile) + "</username><digest-user>" + digits(a.mobile) + "</digest-user><password>" + a.sipPassword
                + "</password><domain>" + host + "</domain><sip-port>5060</sip-port><proxy>" + host + "</proxy><stun-server>" + host + ":3478</stun-server>"
                + "<vlr>vlr-" + a.id + "</vlr><hlr>hlr-" + a.id + "</hlr><calling-id>+" + digits(a.mobile) + "</calling-id></account>");
    }

    /** register_user binds an e-mail and password hash to the caller (409 when another account has it); login_user checks them. */
    private Answer login(Account a, String user, String passwordHash, boolean register) {
        if (user.isEmpty() || passwordHash.isEmpty()) return xml(422, "<hash/>");
        for (Account other : accounts.values()) {
            if (!user.equalsIgnoreCase(other.email)) continue;
            if (register && other != a) return xml(409, "<hash><reason>e-mail taken</reason></hash>");
            if (!register) return xml(passwordHash.equals(other.passwordHash) ? 200 : 401, "<hash/>");
        }
        if (!register) return xml(401, "<hash/>");
        a.email = user;
        a.passwordHash = passwordHash;
        return xml(200, "<hash/>");
    }

    private Answer status(Req r) throws Exception {
        NodeList list = parse(r.text()).getElementsByTagName("number");
        if (list.getLength() == 0) return xml(500, "<hash/>");
        StringBuilder out = new StringBuilder("<objects type=\"array\">");
        for (int i = 0; i < list.getLength(); i++) {
            String number = list.item(i).getTextContent().trim();
            boolean online = false;
            for (Account a : accounts.values()) online |= a.registered && digits(a.mobile).equals(digits(number));
            out.append("<object><number>").append(esc(number)).append("</number><status>").append(online ? "online" : "offline").append("</status></object>");
        }
        return xml(200, out.append("</objects>").toString());
    }

    // ---- numbers ----

    private Answer countries() {
        StringBuilder out = new StringBuilder("<objects type=\"array\">");
        for (String[] c : countries) out.append("<object>").append(tags(c, "COUNTRYCODE", "COUNTRYID", "DESCRIPTION", "ISOCODE", "A2B", "LATITUDE", "LONGITUDE")).append("</object>");
        return xml(200, out.append("</objects>").toString());
    }

    private Answer areas(String iso) {
        StringBuilder out = new StringBuilder("<objects type=\"array\">");
        for (String[] a : areas) {
            if (a[0].equalsIgnoreCase(iso)) out.append("<object>").append(tags(new String[]{a[1], a[0], a[2], a[3], a[4], a[5], a[6], a[7]},
                    "AREACODE", "ISOCODE", "DESCRIPTION", "CLATITUDE", "CLONGITUDE", "ALATITUDE", "ALONGITUDE", "SMS")).append("</object>");
        }
        return xml(200, out.append("</objects>").toString());
    }

    private Answer dids(String iso, String areaCode) {
        StringBuilder out = new StringBuilder("<objects type=\"array\">");
        for (String[] n : numbers) {
            if (n[0].equalsIgnoreCase(iso) && n[1].equals(areaCode) && !numberOwner.containsKey(n[2])) out.append(did(n));
        }
        return xml(200, out.append("</objects>").toString());
    }

    private String did(String[] n) {
        String[] values = new String[18];
        System.arraycopy(n, 2, values, 0, 16);
        values[16] = n[0];
        values[17] = String.format("%.2f", cost(n));
        return "<object>" + tags(values, "Number", "SetupCost", "MonthlyCharges", "PerMinuteCharges", "Country", "Area", "CountryCode", "StateCode",
                "PROVIDER", "FreeMinutes", "VOIP", "SMS", "MMS", "PER-SMS", "PER-MMS", "SS7", "ISOCODE", "Cost") + "</object>";
    }

    private static float cost(String[] n) { return Float.parseFloat(n[3]) + Float.parseFloat(n[4]); }

    private String[] number(String number) {
        for (String[] n : numbers) if (n[2].equals(digits(number))) return n;
        return null;
    }

    private Answer buyNumber(Account a, String number) {
        String[] n = number(number);
        if (n == null) return xml(404, "<hash><reason>unknown number</reason></hash>");
        Account owner = numberOwner.get(n[2]);
        if (owner != null && owner != a) return xml(409, "<hash><reason>number taken</reason></hash>");
        if (owner == a) return xml(409, "<hash><reason>already owned</reason></hash>");
        if (a.worldCredit < cost(n)) return xml(402, "<hash><reason>insufficient credit</reason></hash>");
        a.worldCredit -= cost(n);
        numberOwner.put(n[2], a);
        a.reserved.remove(n[2]);
        a.ownedNumbers.put(n[2], java.time.Instant.now().toEpochMilli() + MONTH);
        return xml(200, "<result><number>" + n[2] + "</number><credit>" + a.worldCredit + "</credit></result>");
    }

    private Answer ownedDids(Account a) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder out = new StringBuilder("<identities type=\"array\">");
        out.append(identity(digits(a.mobile), "primary", format.format(new Date(java.time.Instant.now().toEpochMilli() + 12 * MONTH)), true, "0", "0", "0"));
        for (Map.Entry<String, Long> owned : a.ownedNumbers.entrySet()) {
            String[] n = number(owned.getKey());
            out.append(identity(n[2], "virtual_id", format.format(new Date(owned.getValue())), n[13].equals("1"), n[4], n[5], n[3]));
        }
        return xml(200, out.append("</identities>").toString());
    }

    private static String identity(String id, String type, String expiry, boolean sms, String monthly, String perMinute, String setup) {
        return "<identity><id>" + id + "</id><id-type>" + type + "</id-type><expiry>" + expiry + "</expiry><sms>" + sms + "</sms><voice>true</voice><wifi>true</wifi>"
                + "<cost><price>" + monthly + "</price><per-minute-cost>" + perMinute + "</per-minute-cost><renewal>" + monthly + "</renewal><setup>" + setup
                + "</setup><data-per-mb>0</data-per-mb></cost></identity>";
    }

    private Answer releaseNumber(Account a, String number) {
        if (a.ownedNumbers.remove(digits(number)) == null) return xml(404, "<objects><object><RETURN>1</RETURN></object></objects>");
        numberOwner.remove(digits(number));
        return xml(200, "<objects><object><RETURN>0</RETURN></object></objects>");
    }

    private Answer reserve(Account a, String number, boolean reserve) {
        String[] n = number(number);
        if (n == null || (numberOwner.containsKey(n[2]))) return xml(404, "<objects/>");
        if (reserve) { if (!a.reserved.contains(n[2])) a.reserved.add(n[2]); } else if (!a.reserved.remove(n[2])) return xml(404, "<objects/>");
        return xml(200, "<objects><object><Number>" + n[2] + "</Number></object></objects>");
    }

    // ---- credit, products, purchases ----

    private String[] product(String idOrSku) {
        for (String[] p : products) if (p[0].equals(idOrSku) || p[7].equals(idOrSku)) return p;
        return null;
    }

    private Answer products() {
        StringBuilder out = new StringBuilder("<hash><products type=\"array\">");
        for (String[] p : products) out.append("<product>").append(tags(new String[]{p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7]},
                "id", "name", "description", "creditType", "basePrice", "credit", "displayGroup", "androidId")).append("</product>");
        return xml(200, out.append("</products></hash>").toString());
    }

    private Answer purchased(Account a) {
        StringBuilder out = new StringBuilder("<hash><products type=\"array\">");
        for (String[] bought : a.purchases) {
            String[] p = product(bought[0]);
            out.append("<product>").append(tags(new String[]{p[0], p[1], p[2], p[3], p[5], p[5], p[4]},
                    "id", "name", "description", "type", "credit", "startingCredit", "basePrice")).append("</product>");
        }
        return xml(200, out.append("</products>").append(credit(a)).append("</hash>").toString());
    }

    private static String credit(Account a) {
        return "<credit><minutes>" + a.minutes + "</minutes><worldCredit>" + a.worldCredit + "</worldCredit></credit>";
    }

    private void grant(Account a, String[] p, String receipt) {
        if (p[3].equals("minutes")) a.minutes += Float.parseFloat(p[5]); else a.worldCredit += Float.parseFloat(p[5]);
        a.purchases.add(new String[]{p[0], receipt, String.valueOf(java.time.Instant.now().toEpochMilli())});
    }

    /** A Play purchase counts only when its receipt was marked paid; the same receipt grants once. */
    private Answer purchase(Account a, Req r, boolean verifyOnly) throws Exception {
        String body = r.text();
        String receipt = first(body, "receipt");
        String[] p = product(first(body, "sku"));
        if (p == null) p = product(first(body, "id"));
        if (p == null) return xml(404, "<hash><reason>unknown product</reason></hash>");
        if (!paidReceipts.contains(receipt)) return xml(402, "<hash><reason>unpaid</reason></hash>");
        if (verifyOnly) return xml(200, "<hash/>");
        for (String[] bought : a.purchases) if (bought[1].equals(receipt)) return xml(409, "<hash><reason>already granted</reason></hash>");
        grant(a, p, receipt);
        return xml(200, "<hash/>");
    }

    private Answer consumed(Account a, String receipt) {
        for (String[] bought : a.purchases) {
            if (bought[1].equals(receipt) && !a.consumedReceipts.contains(receipt)) { a.consumedReceipts.add(receipt); return xml(200, "<hash/>"); }
        }
        return xml(404, "<hash><reason>no such purchase</reason></hash>");
    }

    private Answer chargeStripe(Account a, Req r) {
        if (!paidCards.contains(r.param("stripeToken"))) return xml(402, "<hash><reason>card declined</reason></hash>");
        String[] p = null;
        for (String[] candidate : products) if (candidate[1].equals(r.param("description"))) p = candidate;
        if (p == null) { a.worldCredit += Float.parseFloat(r.param("amount")); return xml(200, "<hash/>"); }
        grant(a, p, "stripe-" + token(6));
        return xml(200, "<hash/>");
    }

    private Answer retrieveCredit(Account a) {
        StringBuilder out = new StringBuilder("<referrals>");
        for (Map.Entry<String, Integer> c : a.referralCredits.entrySet()) out.append("<referral><minutes>").append(c.getValue()).append("</minutes><guid>").append(c.getKey()).append("</guid></referral>");
        return xml(200, out.append("</referrals>").toString());
    }

    private Answer creditConsumed(Account a, String guid) {
        Integer minutes = a.referralCredits.remove(guid);
        if (minutes == null) return xml(404, "<hash/>");
        a.minutes += minutes;
        return xml(200, "<hash/>");
    }

    private Answer addReferral(Account a, String destination) {
        for (Account other : accounts.values()) if (digits(other.mobile).equals(digits(destination))) return xml(200, "<hash><reason>already a WorldPhone user</reason></hash>");
        if (!a.referred.contains(digits(destination))) a.referred.add(digits(destination));
        return xml(200, "<hash/>");
    }

    private Answer accountInfo(Account a) {
        return xml(200, "<hash><credit><freeMinutes>" + (int) a.minutes + "</freeMinutes><paidMinutes>0</paidMinutes><ultimatePlanMinutes>0</ultimatePlanMinutes><ultimatePlanExpiry></ultimatePlanExpiry></credit>"
                + "<viralThreshold>5</viralThreshold><perUserInviteBonus>20</perUserInviteBonus><viralUserInviteBonus>50</viralUserInviteBonus><sharingIncentive>15</sharingIncentive>"
                + "<landingURL>" + getBaseUrl() + "/welcome</landingURL><callingRates>" + getBaseUrl() + "/api/devices/calling_rates.xml</callingRates>"
                + "<phoneCellTitle>WorldPhone</phoneCellTitle><phoneCellSubtitle>" + esc(a.mobile) + "</phoneCellSubtitle><conversionRate>1</conversionRate></hash>");
    }

    private Answer callingRates() {
        StringBuilder out = new StringBuilder("<rates>");
        for (String[] rate : rates) out.append("<rate>").append(tags(rate, "name", "np", "pr")).append("</rate>");
        return xml(200, out.append("</rates>").toString());
    }

    private float rate(String number) {
        String best = null; float price = 0;
        for (String[] rate : rates) if (digits(number).startsWith(rate[1]) && (best == null || rate[1].length() > best.length())) { best = rate[1]; price = Float.parseFloat(rate[2]); }
        return price;
    }

    /** Start: an outgoing paid call needs some credit (402 otherwise). End: minutes are used first, then World Credit. */
    private Answer callTransaction(Account a, String body) throws Exception {
        boolean free = first(body, "app2app").equals("true") || first(body, "inbound").equals("true");
        if (first(body, "start").equals("true") && !free && a.minutes <= 0 && a.worldCredit <= 0) return xml(402, "<hash><reason>insufficient credit</reason></hash>");
        float cost = 0;
        if (first(body, "end").equals("true") && !free) {
            int duration = first(body, "duration").isEmpty() ? 0 : Integer.parseInt(first(body, "duration"));
            int minutes = (duration + 59) / 60;
            int fromMinutes = (int) Math.min(minutes, Math.max(0, Math.floor(a.minutes)));
            a.minutes -= fromMinutes;
            cost = (minutes - fromMinutes) * rate(first(body, "to_number"));
            a.worldCredit = Math.max(0, a.worldCredit - cost);
            a.calls.add(new String[]{first(body, "call_id"), first(body, "to_number"), String.valueOf(duration), String.valueOf(cost)});
        }
        return xml(200, "<hash>" + credit(a) + "</hash>");
    }

    // ---- voicemail ----

    private Answer voicemails(Account a) {
        StringBuilder out = new StringBuilder("{\"voicemails\":[");
        for (int i = 0; i < a.voicemails.size(); i++) {
            Voicemail v = a.voicemails.get(i);
            out.append(i == 0 ? "" : ",").append("{\"id\":\"").append(v.id).append("\",\"from\":\"").append(v.from).append("\",\"url\":\"").append(getBaseUrl())
                    .append("/voicemail/audio/").append(v.id).append(".wav\",\"recorded_at\":\"").append(v.recordedAt).append("\",\"duration\":").append(v.duration).append('}');
        }
        return json(200, out.append("]}").toString());
    }

    /** Reached without auth headers (api.FileDownload sends none); the id is not guessable. */
    private Answer audio(String file) {
        for (Account a : accounts.values()) for (Voicemail v : a.voicemails) if ((v.id + ".wav").equals(file)) return new Answer(200, "audio/wav", v.audio);
        return json(404, "{\"status\":\"error\",\"message\":\"no such voicemail\"}");
    }

    private Answer uploadGreeting(Account a, Req r) {
        String type = r.header("Content-Type");
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) return json(400, "{\"status\":\"error\",\"message\":\"multipart expected\"}");
        byte[] greeting = multipartFile(r.body, type.substring(at + 9).replace("\"", ""), "greeting");
        if (greeting == null || greeting.length == 0) return json(422, "{\"status\":\"error\",\"message\":\"no greeting part\"}");
        a.greeting = greeting;
        return json(200, "{\"status\":\"ok\",\"message\":\"greeting saved\"}");
    }

    static byte[] multipartFile(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"" + name + "\"")) continue;
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    // ---- helpers ----

    private void loadData(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            String[] values = java.util.Arrays.copyOfRange(fields, 1, fields.length);
            switch (fields[0]) {
                case "country": countries.add(values); break;
                case "area": areas.add(values); break;
                case "number": numbers.add(values); break;
                case "product": products.add(values); break;
                case "rate": rates.add(values); break;
                default: break;
            }
        }
    }

    private static void parseParams(Map<String, String> into, String query) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            try { value = URLDecoder.decode(value, "UTF-8"); } catch (Exception e) { /* sent unencoded: keep it raw */ }
            into.put(key, value);
        }
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static String first(String xml, String tag) throws Exception {
        NodeList list = parse(xml).getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static String tags(String[] values, String... names) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.length; i++) out.append('<').append(names[i]).append('>').append(esc(values[i])).append("</").append(names[i]).append('>');
        return out.toString();
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x));
        return out.toString();
    }

    static String digits(String number) { return number == null ? "" : number.replaceAll("\\D", ""); }

    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static Answer xml(int status, String body) { return new Answer(status, "application/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8)); }

    private static Answer json(int status, String body) { return new Answer(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8)); }
}
