/*
 * Replacement for the app's backend, which cannot be had (NOTES.md decision 4): the state of the
 * replacement server, kept in memory and seeded at start from /server/seed.json.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Catalogue (cities, labs, tests, packages, coupons, tips) from the seed, and the live state:
 * users, OTP sessions, access tokens, console sessions, carts, bookings, reports and the SMS
 * outbox. Callers hold the store's lock (synchronized on it) while they use it.
 */
public final class Store {

    /** The app's Constant.AUTHENTICATION_FAILED: the reply message that makes it renew its token. */
    public static final String AUTH_FAILED = "AUTHENTICATION_FAILED";
    /** The literal that RequestData.setGrantData puts before the salt. */
    static final String GRANT_PREFIX = "GRANT_SALT_PLACEHOLDER";
    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    static final int OTP_LENGTH = 4, OTP_SENDS = 5, OTP_TRIES = 5, RESEND_SECONDS = 30;
    static final long OTP_LIFE = 10 * 60_000L, SEND_WINDOW = 30 * 60_000L;

    /** A request that cannot be done; its message goes back to the app. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    static final class City { int city_id, state_id; String city_name, state_name; double lat, lng; }

    static final class Lab {
        String pathlab_id, name, icmr_regno, certificates;
        List<Integer> cities = new ArrayList<>();
        int hardcopy_charges, popularity;
        boolean allow_hardcopy;
        JsonObject rules;
    }

    static final class Param { String name, unit; double low, high; }

    /** A test (id "T…") or a package (id "P…", with the ids of its tests). */
    static final class Item {
        String id, lab, name, description = "", precondition = "", preconditionid = "0", color, text_color;
        int cost, mrp;
        boolean popular;
        List<String> tags = new ArrayList<>(), tests = new ArrayList<>();
        List<Param> parameters = new ArrayList<>();

        boolean isPackage() {
            return !tests.isEmpty();
        }
    }

    static final class Coupon {
        String coupon_id, code, description, event_type, date_end;
        int discount, min_amount;
        Set<String> used_by = new HashSet<>();
    }

    static final class Person { String id, name, gender, dob; }

    static final class Address { String id, address, locality, pin; int city_id; }

    static final class Cart {
        String cart_id, lab = "0", coupon = "";
        List<String> items = new ArrayList<>(), patients = new ArrayList<>();
        boolean include_me = true, hardcopy, use_coins;
    }

    static final class User {
        String user_id, mobile, name = "", email = "", dob = "", gender = "", refer_code, referred_by, device_info;
        int coins, city_id;
        byte[] picture;
        int pictureVersion;
        List<Person> subusers = new ArrayList<>();
        List<Address> addresses = new ArrayList<>();
        Map<String, List<String>> favourites = new HashMap<>();
        Cart cart;
    }

    static final class Patient { String id, name, gender, dob, report_id; int status; }

    static final class Booking {
        String booking_id, path_service_id, user_id, lab, booking_date, test_time, street_address, pin,
                payment_method, coupon = "", txnid;
        int city_id, status, hardcopy_charges, coupon_discount, coins_used, customer_charges, amount;
        boolean paid, hardcopy;
        List<String> items = new ArrayList<>();
        List<Patient> patients = new ArrayList<>();
        double customerLat, customerLng, phleboLat, phleboLng;
    }

    static final class Report {
        String report_id, booking_id, patient_id, date_created;
        boolean read;
        /** The booked items (ids) this report gives the results of. */
        List<String> items = new ArrayList<>();
        Map<String, Double> values = new LinkedHashMap<>();
    }

    static final class Otp {
        String hash, mobile, otp;
        long expires;
        int tries;
        boolean verified;
    }

    /** The totals of a cart, worked out from the catalogue. */
    static final class Totals { int patients, subtotal, hardcopy, couponDiscount, maxCoins, coinsUsed, total; }

    private static final class Seed {
        JsonObject config;
        List<City> cities;
        List<Lab> labs;
        List<JsonObject> tags, tips;
        List<Item> tests, packages;
        List<Coupon> coupons;
        List<User> users;
        List<Booking> bookings;
    }

    final JsonObject config;
    final List<City> cities;
    final Map<String, Lab> labs = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final List<JsonObject> tags, tips;
    final List<Coupon> coupons;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Booking> bookings = new LinkedHashMap<>();
    final Map<String, Report> reports = new LinkedHashMap<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, List<Long>> otpSends = new HashMap<>();
    final Map<String, Long> salts = new HashMap<>();
    final Set<String> tokens = new HashSet<>();
    /** The step at which token renewal fails (refuseRenewal), or null. */
    private String refusedRenewal;
    final Map<String, String> sessions = new HashMap<>();
    final List<String[]> outbox = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;
    /** Prints each SMS on standard output too (set when the server runs alone). */
    boolean echoSms;

    Store() {
        Seed seed;
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/server/seed.json"), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /server/seed.json", e);
        }
        config = seed.config;
        cities = seed.cities;
        tags = seed.tags;
        tips = seed.tips;
        coupons = seed.coupons;
        for (Lab lab : seed.labs) labs.put(lab.pathlab_id, lab);
        for (Item item : seed.tests) items.put(item.id, item);
        for (Item item : seed.packages) items.put(item.id, item);
        for (User user : seed.users) {
            user.cart = newCart();
            users.put(user.user_id, user);
        }
        for (Booking b : seed.bookings) {
            User user = users.get(b.user_id);
            City city = city(b.city_id);
            b.customerLat = b.phleboLat = city.lat;
            b.customerLng = b.phleboLng = city.lng;
            for (Patient p : b.patients) {
                Person person = person(user, p.id);
                p.name = person.name;
                p.gender = person.gender;
                p.dob = person.dob;
                if (p.report_id != null) makeReport(b, p, b.items, p.report_id, b.test_time);
            }
            bookings.put(b.booking_id, b);
        }
    }

    // ---- ids, time, hashing ----

    String newId() {
        return String.valueOf(nextId++);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, as misc/Utility.md5 computes it. */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat(DATE_TIME).format(new Date());
    }

    static Date parseDate(String text, String pattern) {
        if (text == null) return null;
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole years from a "yyyy-MM-dd" date of birth to today, or -1. */
    static int age(String dob) {
        Date d = parseDate(dob, "yyyy-MM-dd");
        if (d == null) return -1;
        Calendar birth = Calendar.getInstance(), today = Calendar.getInstance();
        birth.setTime(d);
        int years = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) years--;
        return years;
    }

    int configInt(String key) {
        return config.has(key) ? config.get(key).getAsInt() : 0;
    }

    // ---- app grant: salt, grant, access tokens ----

    String issueSalt() {
        if ("salt".equals(refusedRenewal)) throw new Fail("No salt can be issued now.");
        String salt = randomHex(12);
        salts.put(salt, System.currentTimeMillis() + 5 * 60_000L);
        return salt;
    }

    /** The token for pwd = md5(GRANT_PREFIX + salt) of a salt issued lately, or null. */
    String grant(String username, String pwd) {
        if (!"mobapp".equals(username) || pwd == null || "grant".equals(refusedRenewal)) return null;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : salts.entrySet()) {
            if (e.getValue() >= now && md5(GRANT_PREFIX + e.getKey()).equals(pwd)) {
                salts.remove(e.getKey());
                String token = randomHex(20);
                if (!"token".equals(refusedRenewal)) tokens.add(token);
                return token;
            }
        }
        return null;
    }

    boolean tokenValid(String token) {
        return token != null && tokens.contains(token);
    }

    // ---- OTP and console sessions ----

    /** Issues an OTP for the mobile number and puts its SMS in the outbox; returns the session. */
    Otp sendOtp(String mobile) {
        long now = System.currentTimeMillis();
        List<Long> sends = otpSends.computeIfAbsent(mobile, k -> new ArrayList<>());
        sends.removeIf(t -> t < now - SEND_WINDOW);
        if (sends.size() >= OTP_SENDS) throw new Fail("You have asked for too many OTPs. Please try again after some time.");
        sends.add(now);
        Otp otp = new Otp();
        otp.hash = randomHex(16);
        otp.mobile = mobile;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < OTP_LENGTH; i++) code.append(random.nextInt(10));
        otp.otp = code.toString();
        otp.expires = now + OTP_LIFE;
        otps.put(otp.hash, otp);
        // SMSReceiver takes the first word after the first ":" as the code.
        outbox.add(new String[]{mobile, "<#> PelreRix code:" + otp.otp + " is your one-time password. It is valid for 10 minutes; do not share it."});
        if (echoSms) System.out.println("SMS to " + mobile + ": " + outbox.get(outbox.size() - 1)[1]);
        return otp;
    }

    int sendsLeft(String mobile) {
        List<Long> sends = otpSends.get(mobile);
        return OTP_SENDS - (sends == null ? 0 : sends.size());
    }

    Otp liveOtp(String hash) {
        Otp otp = hash == null ? null : otps.get(hash);
        if (otp == null || otp.expires < System.currentTimeMillis()) return null;
        return otp;
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User userByReferCode(String code) {
        for (User u : users.values()) if (u.refer_code != null && u.refer_code.equalsIgnoreCase(code.trim())) return u;
        return null;
    }

    User createUser(String mobile, String name, String email, String dob, String gender, User referrer) {
        User u = new User();
        u.user_id = newId();
        u.mobile = mobile;
        u.name = name;
        u.email = email;
        u.dob = dob;
        u.gender = gender;
        u.refer_code = name.replaceAll("[^A-Za-z]", "").toUpperCase() + u.user_id;
        if (referrer != null) {
            u.referred_by = referrer.user_id;
            u.coins = configInt("referee_bonus");
        }
        u.cart = newCart();
        users.put(u.user_id, u);
        return u;
    }

    String openSession(User u) {
        String key = randomHex(24);
        sessions.put(key, u.user_id);
        return key;
    }

    /** The user of an "Authorization: Bearer <access_key>" header, or null. */
    User sessionUser(String authorization) {
        if (authorization == null) return null;
        String key = authorization.trim();
        if (key.regionMatches(true, 0, "Bearer ", 0, 7)) key = key.substring(7).trim();
        String id = sessions.get(key);
        return id == null ? null : users.get(id);
    }

    // ---- catalogue ----

    City city(int id) {
        for (City c : cities) if (c.city_id == id) return c;
        return null;
    }

    boolean served(Item item, int cityId) {
        return labs.get(item.lab).cities.contains(cityId);
    }

    /** The tests an item stands for: itself, or the tests of a package. */
    List<Item> testsOf(Item item) {
        List<Item> list = new ArrayList<>();
        if (!item.isPackage()) list.add(item);
        else for (String id : item.tests) list.add(items.get(id));
        return list;
    }

    int paramCount(Item item) {
        int n = 0;
        for (Item t : testsOf(item)) n += t.parameters.size();
        return n;
    }

    /** Distinct tests of a booking, packages expanded, in order. */
    List<Item> bookedTests(Booking b) {
        return bookedTests(b.items);
    }

    /** Distinct tests of these item ids, packages expanded, in order. */
    List<Item> bookedTests(List<String> ids) {
        Set<Item> set = new LinkedHashSet<>();
        for (String id : ids) set.addAll(testsOf(items.get(id)));
        return new ArrayList<>(set);
    }

    /**
     * The items that come out in one report, as a lab reports them: each package on its own report and the
     * separately booked tests together on one. A booking of tests only or of one package gives one report.
     */
    List<List<String>> reportGroups(Booking b) {
        List<List<String>> groups = new ArrayList<>();
        List<String> tests = null;
        for (String id : b.items) {
            if (items.get(id).isPackage()) {
                groups.add(Collections.singletonList(id));
            } else {
                if (tests == null) groups.add(tests = new ArrayList<>());
                tests.add(id);
            }
        }
        return groups;
    }

    Coupon coupon(String code) {
        for (Coupon c : coupons) if (c.code.equalsIgnoreCase(code == null ? "" : code.trim())) return c;
        return null;
    }

    boolean expired(Coupon c) {
        Date end = parseDate(c.date_end, DATE_TIME);
        return end == null || end.before(new Date());
    }

    /** Why the coupon cannot be used on a cart of this subtotal, or null when it can. */
    String couponProblem(Coupon c, User u, int subtotal) {
        if (c == null) return "This coupon code is not valid.";
        if (expired(c)) return "This coupon has expired.";
        if (c.used_by.contains(u.user_id)) return "You have already used this coupon.";
        if (subtotal == 0) return "Add a test to the cart first.";
        if (subtotal < c.min_amount) return "This coupon needs a cart of Rs. " + c.min_amount + " or more.";
        return null;
    }

    // ---- users, people, carts ----

    User user(String id) {
        User u = id == null ? null : users.get(id.trim());
        if (u == null) throw new Fail("Unknown user.");
        return u;
    }

    /** The user himself (id = user_id) or one of his sub-users, or null. */
    Person person(User u, String id) {
        if (u.user_id.equals(id)) {
            Person self = new Person();
            self.id = u.user_id;
            self.name = u.name;
            self.gender = u.gender;
            self.dob = u.dob;
            return self;
        }
        for (Person p : u.subusers) if (p.id.equals(id)) return p;
        return null;
    }

    /** The owner of a sub-user id, or null. */
    User ownerOf(String subuserId) {
        for (User u : users.values()) for (Person p : u.subusers) if (p.id.equals(subuserId)) return u;
        return null;
    }

    Cart newCart() {
        Cart c = new Cart();
        c.cart_id = newId();
        return c;
    }

    User cartOwner(String cartId) {
        for (User u : users.values()) if (u.cart.cart_id.equals(cartId)) return u;
        throw new Fail("Unknown cart.");
    }

    /** Sub-users chosen for the cart that still exist. */
    List<Person> cartPeople(User u) {
        List<Person> list = new ArrayList<>();
        for (String id : u.cart.patients) {
            Person p = person(u, id);
            if (p != null && !p.id.equals(u.user_id)) list.add(p);
        }
        return list;
    }

    /** Adds catalogue items to the cart; items of another lab replace what the cart held. */
    void addToCart(User u, List<String> ids, int cityId) {
        Cart c = u.cart;
        String lab = null;
        for (String id : ids) {
            Item item = items.get(id.trim());
            if (item == null) throw new Fail("Unknown test or package: " + id);
            if (cityId > 0 && !served(item, cityId)) throw new Fail(item.name + " is not available in your city.");
            if (lab != null && !lab.equals(item.lab)) throw new Fail("Tests of one lab only can be booked together.");
            lab = item.lab;
        }
        if (lab == null) throw new Fail("Nothing to add.");
        if (!c.items.isEmpty() && !c.lab.equals(lab)) {
            c.items.clear();
            c.coupon = "";
            c.hardcopy = false;
        }
        c.lab = lab;
        for (String id : ids) if (!c.items.contains(id.trim())) c.items.add(id.trim());
    }

    void removeFromCart(User u, String id) {
        Cart c = u.cart;
        if (!c.items.remove(id)) throw new Fail("This test is not in your cart.");
        if (c.items.isEmpty()) {
            c.lab = "0";
            c.hardcopy = false;
        }
    }

    Totals totals(User u) {
        Cart c = u.cart;
        Totals t = new Totals();
        t.patients = Math.max(1, (c.include_me ? 1 : 0) + cartPeople(u).size());
        for (String id : c.items) t.subtotal += items.get(id).cost * t.patients;
        Lab lab = labs.get(c.lab);
        t.hardcopy = c.hardcopy && lab != null ? lab.hardcopy_charges : 0;
        if (!c.coupon.isEmpty()) {
            Coupon coupon = coupon(c.coupon);
            if (couponProblem(coupon, u, t.subtotal) != null) c.coupon = "";
            else t.couponDiscount = Math.min(coupon.discount, t.subtotal);
        }
        t.maxCoins = Math.max(0, Math.min(u.coins, Math.min(configInt("max_coins_per_booking"), t.subtotal - t.couponDiscount)));
        t.coinsUsed = c.use_coins ? t.maxCoins : 0;
        t.total = t.subtotal + t.hardcopy - t.couponDiscount - t.coinsUsed;
        return t;
    }

    // ---- bookings ----

    Booking booking(String id) {
        if (id != null) {
            for (Booking b : bookings.values()) {
                if (b.booking_id.equals(id.trim()) || b.path_service_id.equalsIgnoreCase(id.trim())) return b;
            }
        }
        throw new Fail("Booking not found.");
    }

    Booking book(User u, String testTime, int cityId, String method, String pin, String street) {
        Cart c = u.cart;
        if (c.items.isEmpty()) throw new Fail("Your cart is empty.");
        Date time = parseDate(testTime, DATE_TIME);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        if (time == null || time.before(today.getTime())) throw new Fail("Please choose a valid date and time for the sample collection.");
        if (!"Pay Now".equals(method) && !"Pay Later".equals(method)) throw new Fail("Please choose a payment mode.");
        City city = city(cityId);
        Lab lab = labs.get(c.lab);
        if (city == null || !lab.cities.contains(cityId)) throw new Fail(lab.name + " does not collect samples in this city.");
        if (street == null || street.trim().isEmpty()) throw new Fail("Please choose an address.");
        Totals t = totals(u);
        Booking b = new Booking();
        b.booking_id = String.valueOf(5000 + bookings.size() + 1);
        while (bookings.containsKey(b.booking_id)) b.booking_id = String.valueOf(Integer.parseInt(b.booking_id) + 1);
        b.path_service_id = "PRX" + b.booking_id;
        b.user_id = u.user_id;
        b.lab = c.lab;
        b.items.addAll(c.items);
        b.booking_date = now();
        b.test_time = new SimpleDateFormat(DATE_TIME).format(time);
        b.city_id = cityId;
        b.pin = pin;
        b.street_address = street;
        b.payment_method = method;
        b.status = 1;
        b.hardcopy = t.hardcopy > 0;
        b.hardcopy_charges = t.hardcopy;
        b.coupon = t.couponDiscount > 0 ? coupon(c.coupon).code : "";
        b.coupon_discount = t.couponDiscount;
        b.coins_used = t.coinsUsed;
        b.customer_charges = b.amount = t.total;
        List<Person> people = new ArrayList<>();
        if (c.include_me || cartPeople(u).isEmpty()) people.add(person(u, u.user_id));
        people.addAll(cartPeople(u));
        for (Person person : people) {
            Patient p = new Patient();
            p.id = person.id;
            p.name = person.name;
            p.gender = person.gender;
            p.dob = person.dob;
            p.status = 1;
            b.patients.add(p);
        }
        // the technician sets out a few kilometres away from the customer (the city's centre)
        b.customerLat = city.lat;
        b.customerLng = city.lng;
        b.phleboLat = city.lat + 0.021;
        b.phleboLng = city.lng + 0.017;
        bookings.put(b.booking_id, b);
        if (!b.coupon.isEmpty()) coupon(b.coupon).used_by.add(u.user_id);
        u.coins -= t.coinsUsed;
        if (u.referred_by != null && users.containsKey(u.referred_by) && firstBooking(u)) {
            users.get(u.referred_by).coins += configInt("referrer_bonus");
        }
        Cart fresh = newCart();
        fresh.cart_id = c.cart_id;
        u.cart = fresh;
        return b;
    }

    private boolean firstBooking(User u) {
        int n = 0;
        for (Booking b : bookings.values()) if (b.user_id.equals(u.user_id)) n++;
        return n == 1;
    }

    /** Cancels one person of a booking; the whole booking when nobody is left. */
    void cancelPatient(Booking b, String patientId) {
        if (b.status != 1 && b.status != 7) throw new Fail("This booking can no longer be changed.");
        Patient target = null;
        for (Patient p : b.patients) if (p.id.equals(patientId) && p.status != 2) target = p;
        if (target == null) throw new Fail("This person is not part of the booking.");
        target.status = 2;
        int active = 0;
        for (Patient p : b.patients) if (p.status != 2) active++;
        if (active == 0) {
            b.status = 2;
            b.amount = 0;
        } else {
            int perPerson = 0;
            for (String id : b.items) perPerson += items.get(id).cost;
            int subtotal = perPerson * active;
            b.amount = Math.max(0, subtotal + b.hardcopy_charges - Math.min(b.coupon_discount, subtotal) - b.coins_used);
        }
    }

    int refund(Booking b) {
        return b.paid ? b.customer_charges - b.amount : 0;
    }

    /**
     * Moves a booking on, as the lab would (for tests and tools): the status codes of
     * misc/Utility.getBookingStatus. From REPORT_RECEIVED (4) or COMPLETED (5, 8) on, every person
     * not cancelled gets a report per group of items (reportGroups). The id may be the booking id or the path_service_id.
     */
    public synchronized void setBookingStatus(String bookingId, int status) {
        Booking b = booking(bookingId);
        b.status = status;
        // a sample collected or later means the technician took the cash of a Pay Later booking
        if (status == 3 || status == 4 || status == 5 || status == 6 || status == 8) b.paid = true;
        for (Patient p : b.patients) {
            if (p.status == 2) continue;
            p.status = status;
            if ((status == 4 || status == 5 || status == 8) && p.report_id == null) {
                for (List<String> group : reportGroups(b)) makeReport(b, p, group, newId(), now());
            }
        }
    }

    /** Ends every coupon offer (for tests): getallcoupons then lists none. */
    public synchronized void withdrawCoupons() {
        coupons.clear();
    }

    /** What forceUpdateDetails answers (for tests): the latest build and whether updating to it is forced. */
    public synchronized void setLatestBuild(String buildVersion, boolean forced) {
        config.addProperty("build_version", buildVersion);
        config.addProperty("is_force_update", forced ? 1 : 0);
    }

    /** The device token users_update_device_info last registered for the user of this mobile number, or null. */
    public synchronized String deviceToken(String mobile) {
        User u = userByMobile(mobile);
        return u == null || u.device_info == null ? null : u.device_info.split("\\|", -1)[1];
    }

    /** Makes every access token issued so far invalid, so the next call must renew it. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /**
     * Expires every access token and makes each later renewal fail at one step (for tests), as a server that will
     * not grant this app does: "salt" (getapisalt answers an error), "grant" (getgrant answers "Invalid grant.") or
     * "token" (the granted token is refused like an expired one).
     */
    public synchronized void refuseRenewal(String step) {
        refusedRenewal = step;
        tokens.clear();
    }

    /** Deterministic results for every parameter of the tests of these booked items, some out of range. */
    private void makeReport(Booking b, Patient p, List<String> itemIds, String reportId, String created) {
        Report r = new Report();
        r.report_id = reportId;
        r.booking_id = b.booking_id;
        r.patient_id = p.id;
        r.date_created = created;
        r.items.addAll(itemIds);
        Random rnd = new Random(reportId.hashCode());
        for (Item test : bookedTests(itemIds)) {
            for (Param param : test.parameters) {
                double v = param.low + (param.high - param.low) * (rnd.nextDouble() * 1.5 - 0.2);
                r.values.put(param.name, Math.round(Math.max(0, v) * 10) / 10.0);
            }
        }
        if (p.report_id == null) p.report_id = reportId;
        reports.put(reportId, r);
    }

    Param param(String name) {
        for (Item item : items.values()) for (Param p : item.parameters) if (p.name.equals(name)) return p;
        return null;
    }

    /** Reports of one user, newest booking first. */
    List<Report> reportsOf(User u) {
        List<Report> list = new ArrayList<>();
        for (Report r : reports.values()) if (bookings.get(r.booking_id).user_id.equals(u.user_id)) list.add(r);
        list.sort((x, y) -> bookings.get(y.booking_id).test_time.compareTo(bookings.get(x.booking_id).test_time));
        return list;
    }

    /** The reports of one person of a booking, in the order they were made. */
    List<Report> reportsOf(Booking b, Patient p) {
        List<Report> list = new ArrayList<>();
        for (Report r : reports.values()) if (r.booking_id.equals(b.booking_id) && r.patient_id.equals(p.id)) list.add(r);
        return list;
    }

    Patient patient(Booking b, String id) {
        for (Patient p : b.patients) if (p.id.equals(id)) return p;
        return null;
    }

    /** Moves the technician a quarter of the way to the customer and returns the distance in metres. */
    double stepPhlebo(Booking b) {
        double d = metres(b.phleboLat, b.phleboLng, b.customerLat, b.customerLng);
        if (d > 60) {
            b.phleboLat += (b.customerLat - b.phleboLat) / 4;
            b.phleboLng += (b.customerLng - b.phleboLng) / 4;
        }
        return metres(b.phleboLat, b.phleboLng, b.customerLat, b.customerLng);
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
