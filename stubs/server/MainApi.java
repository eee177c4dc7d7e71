/*
 * Replacement for the app's backend, which cannot be had (NOTES.md decision 4): the endpoints of
 * the main base URL (served under /api/), with the request and reply shapes of
 * shared/notes/jobs.md section 3 and the app's WebService, WebRepo and RequestData.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Store.Booking;
import server.Store.Cart;
import server.Store.Fail;
import server.Store.Item;
import server.Store.Lab;
import server.Store.Param;
import server.Store.Patient;
import server.Store.Person;
import server.Store.Report;
import server.Store.Totals;
import server.Store.User;

import static server.Json.a;
import static server.Json.o;
import static server.Json.s;

/**
 * Main-base endpoints. POST requests carry one form field, data=&lt;JSON&gt;; GET requests carry one
 * path segment, Base64 of "token/device/part/part...". Replies use the {"error":…,"message":…}
 * envelope; a request without a valid access token gets {"error":true,"message":AUTH_FAILED}.
 */
final class MainApi {

    /** One request, already decoded by the server. */
    static final class Req {
        String name, base, token = "";
        JsonObject data = new JsonObject();
        /** For GET: the parts of the decoded path value after the token and the device id. */
        List<String> segs = new ArrayList<>();
        /** For multipart: the text parts; file is the picture part. */
        Map<String, String> parts = new HashMap<>();
        byte[] file;
    }

    private interface Handler {
        JsonObject run(Req r);
    }

    private static final String GREEN = "#2E7D32", RED = "#C62828";
    private final Store st;
    private final Map<String, Handler> routes = new HashMap<>();

    MainApi(Store st) {
        this.st = st;
        routes.put("getapisalt", r -> ok("message", st.issueSalt()));
        routes.put("getgrant", this::grant);
        routes.put("getappconfiguration", this::appConfiguration);
        routes.put("forceUpdateDetails", r -> ok("build_version", s(st.config, "build_version"),
                "is_force_update", st.configInt("is_force_update"), "update_url", s(st.config, "update_url"), "message", ""));
        routes.put("cities", this::cities);
        routes.put("gethealthtips", r -> ok("tipheader", s(st.config, "tipheader"), "tipfooter", s(st.config, "tipfooter"), "message", a(st.tips)));
        routes.put("get_users_trending_report", this::trending);
        routes.put("trendingUserOption", this::trendingOption);
        routes.put("getUpcomingTests", this::upcoming);
        routes.put("getLatestUserReport", this::latestReports);
        routes.put("getUserGroup", this::userGroup);
        routes.put("v2/populartestspackages", this::popular);
        routes.put("getTagName", this::tags);
        routes.put("getRelatedSearchTagName", this::byTag);
        routes.put("v2/searchtest", this::search);
        routes.put("getTestDetails", this::testDetails);
        routes.put("v2/getcustomercart", r -> cartJson(st.user(seg(r, 0)), r));
        routes.put("v2/savecart", this::saveCart);
        routes.put("v2/altercart", this::alterCart);
        routes.put("updatePatientToCart", this::patientsToCart);
        routes.put("addhardcopychargestocart", r -> hardCopy(r, true));
        routes.put("removehardcopychargesfromcart", r -> hardCopy(r, false));
        routes.put("getallcoupons", this::coupons);
        routes.put("applycoupon", this::applyCoupon);
        routes.put("removecoupon", this::removeCoupon);
        routes.put("get_booking_rule_set", this::ruleSet);
        routes.put("v4/pathbooking", this::book);
        routes.put("v3/getbookinghistory", this::history);
        routes.put("v3/getbookinghistoryDetails", this::historyDetails);
        routes.put("v3/cancelBeneficiaryAndTestsAndPackages", this::cancel);
        routes.put("getPhleboCurrentLatLong", this::phlebo);
        routes.put("pathreports", r -> reportList(r, st.user(seg(r, 0)), null, null));
        routes.put("v3/getreportsbypatientid", r -> reportList(r, st.user(seg(r, 0)), seg(r, 1), seg(r, 2)));
        routes.put("viewdownloadreport", this::viewReport);
        routes.put("updateprofileV1", this::updateProfile);
        routes.put("getsubusers", this::subUsers);
        routes.put("addsubuser", r -> saveSubUser(r, true));
        routes.put("editsubuser", r -> saveSubUser(r, false));
        routes.put("updatesubuserstatus", this::deleteSubUser);
        routes.put("getcustomeraddress", this::addresses);
        routes.put("addcustomeraddress", r -> saveAddress(r, true));
        routes.put("updateaddress", r -> saveAddress(r, false));
        routes.put("deleteaddress", this::deleteAddress);
        routes.put("getMyReffaralDetails", this::referral);
        routes.put("getMyCoins", r -> ok("message", o("coins", user(r).coins)));
    }

    /** The reply to a request, or null when there is no such endpoint. */
    JsonObject handle(Req r) {
        Handler h = routes.get(r.name);
        if (h == null) return null;
        boolean open = r.name.equals("getapisalt") || r.name.equals("getgrant");
        if (!open && !st.tokenValid(r.token)) return Json.error(Store.AUTH_FAILED);
        try {
            return h.run(r);
        } catch (Fail f) {
            return Json.error(f.getMessage());
        }
    }

    // ---- helpers ----

    private static JsonObject ok(Object... kv) {
        JsonObject o = o(kv);
        JsonObject reply = o("error", false);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) reply.add(e.getKey(), e.getValue());
        return reply;
    }

    private static String seg(Req r, int i) {
        return i < r.segs.size() ? r.segs.get(i) : "";
    }

    private static int num(String text) {
        return Json.i(o("n", text), "n", 0);
    }

    private User user(Req r) {
        return st.user(s(r.data, "user_id"));
    }

    /** The person a dashboard request is about: subuser_id "0" is the user himself. */
    private String member(Req r, User u) {
        String id = s(r.data, "subuser_id");
        if (id.isEmpty() || id.equals("0")) return u.user_id;
        if (st.person(u, id) == null) throw new Fail("Unknown family member.");
        return id;
    }

    private String picture(User u, Req r) {
        return u.picture == null ? "" : r.base + "/img/user/" + u.user_id + ".jpg?v=" + u.pictureVersion;
    }

    private static String ageText(String dob) {
        int age = Store.age(dob);
        return age < 0 ? "" : String.valueOf(age);
    }

    private JsonObject notice(Req r) {
        JsonObject n = st.config.getAsJsonObject("notice").deepCopy();
        n.addProperty("icon_url", r.base + "/img/notice.png");
        return n;
    }

    private static String day(String dateTime) {
        Date d = Store.parseDate(dateTime, Store.DATE_TIME);
        return d == null ? dateTime : new SimpleDateFormat("dd MMM yyyy").format(d);
    }

    // ---- grant, configuration, cities ----

    private JsonObject grant(Req r) {
        String token = st.grant(s(r.data, "username"), s(r.data, "pwd"));
        return token == null ? Json.error("Invalid grant.") : ok("message", token);
    }

    private JsonObject appConfiguration(Req r) {
        JsonObject m = new JsonObject();
        for (String k : Arrays.asList("termsandcondition", "minBeneficiaryAge", "customer_help_email", "customer_care_mobile",
                "console_url", "helpMessageHeader", "helpMessageDesc")) {
            m.addProperty(k, s(st.config, k).replace("{server}", r.base));
        }
        return ok("message", m);
    }

    private JsonObject cities(Req r) {
        st.user(seg(r, 0));
        JsonArray list = new JsonArray();
        for (Store.City c : st.cities) {
            list.add(o("city_name", c.city_name, "city_id", c.city_id, "state_name", c.state_name, "state_id", c.state_id));
        }
        return ok("message", list);
    }

    // ---- dashboard ----

    /** Reports of one person of the user, oldest first. */
    private List<Report> reportsOfMember(User u, String member) {
        List<Report> list = new ArrayList<>();
        for (Report rep : st.reportsOf(u)) if (rep.patient_id.equals(member)) list.add(0, rep);
        return list;
    }

    private JsonObject trending(Req r) {
        User u = user(r);
        String member = member(r, u);
        int max = st.configInt("trend_selection_count");
        Map<String, JsonArray> values = new LinkedHashMap<>();
        Map<String, Integer> lastYear = new HashMap<>();
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        for (Report rep : reportsOfMember(u, member)) {
            String time = st.bookings.get(rep.booking_id).test_time;
            for (Map.Entry<String, Double> e : rep.values.entrySet()) {
                Param p = st.param(e.getKey());
                boolean normal = e.getValue() >= p.low && e.getValue() <= p.high;
                values.computeIfAbsent(e.getKey(), k -> new JsonArray())
                        .add(o("date", day(time), "point", String.valueOf(e.getValue()), "color", normal ? GREEN : RED));
                Date d = Store.parseDate(time, Store.DATE_TIME);
                if (d != null && d.after(yearAgo.getTime())) lastYear.merge(e.getKey(), 1, Integer::sum);
            }
        }
        List<String> favourites = u.favourites.get(member);
        if (favourites == null) favourites = new ArrayList<>(values.keySet()).subList(0, Math.min(max, values.size()));
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonArray> e : values.entrySet()) {
            data.add(o("in_last_year", String.valueOf(lastYear.getOrDefault(e.getKey(), 0)), "is_favourite",
                    favourites.contains(e.getKey()), "test_name", e.getKey(), "values", e.getValue()));
        }
        return ok("responsecode", "KLRES000", "message", o("settings", o("selection_count", max,
                "selection_max_msg", "You can follow up to " + max + " tests on the dashboard."), "trending_data", data));
    }

    private JsonObject trendingOption(Req r) {
        User u = user(r);
        String member = member(r, u);
        List<String> names = new ArrayList<>();
        for (String name : s(r.data, "tests").split(",")) if (!name.trim().isEmpty()) names.add(name.trim());
        if (names.isEmpty()) throw new Fail("Choose at least one test.");
        if (names.size() > st.configInt("trend_selection_count")) throw new Fail("Too many tests chosen.");
        u.favourites.put(member, names);
        return ok("responsecode", "KLRES000", "message", "Your dashboard is updated.");
    }

    private JsonObject upcoming(Req r) {
        User u = user(r);
        List<Report> reps = reportsOfMember(u, member(r, u));
        JsonObject upcoming = new JsonObject(), keyAreas = new JsonObject();
        if (!reps.isEmpty()) {
            Report last = reps.get(reps.size() - 1);
            Booking b = st.bookings.get(last.booking_id);
            JsonArray again = new JsonArray();
            for (String id : b.items) again.add(o("name", st.items.get(id).name, "pathlab_pkg_id", id, "pathlab_id", b.lab));
            upcoming.add(day(b.test_time), again);
            JsonObject tests = new JsonObject();
            for (Item test : st.bookedTests(last.items)) {
                JsonArray off = new JsonArray();
                for (Param p : test.parameters) {
                    Double v = last.values.get(p.name);
                    if (v != null && (v < p.low || v > p.high)) off.add(o("name", p.name));
                }
                if (off.size() > 0) tests.add(test.name, off);
            }
            if (tests.size() > 0) {
                keyAreas.add("tests", tests);
                keyAreas.add("report", o("report_id", last.report_id, "is_smart_report", "true", "patient_id", last.patient_id,
                        "pathlab_id", b.lab, "path_service_id", b.path_service_id));
            }
        }
        return ok("message", o("upcoming_test", upcoming, "key_improvement_area", keyAreas));
    }

    private JsonObject latestReports(Req r) {
        User u = user(r);
        List<Report> reps = reportsOfMember(u, member(r, u));
        JsonArray list = new JsonArray();
        for (int i = reps.size() - 1; i >= 0 && list.size() < 3; i--) {
            Report rep = reps.get(i);
            Booking b = st.bookings.get(rep.booking_id);
            Patient p = st.patient(b, rep.patient_id);
            list.add(o("booking_id", b.booking_id, "patient_age", ageText(p.dob), "patient_gender", p.gender, "patient_id", p.id,
                    "patient_name", p.name, "profile_pic", p.id.equals(u.user_id) ? picture(u, r) : "", "report_id", rep.report_id,
                    "report_name", reportName(rep), "report_upload", rep.date_created, "report_url", r.base + "/report/" + rep.report_id + ".pdf",
                    "user_id", u.user_id, "is_smart_report_available", true, "pathlab_id", b.lab, "path_service_id", b.path_service_id));
        }
        return ok("responsecode", "KLRES000", "message", list);
    }

    private JsonObject userGroup(Req r) {
        User u = user(r);
        JsonArray list = new JsonArray();
        // a group is the user with his family members; a user without any has none (the app then says so)
        if (!u.subusers.isEmpty()) list.add(o("user_id", u.user_id, "name", u.name, "gender", u.gender, "dob", u.dob, "profile_pic", picture(u, r)));
        for (Person p : u.subusers) list.add(o("user_id", p.id, "name", p.name, "gender", p.gender, "dob", p.dob, "profile_pic", ""));
        return ok("responsecode", "KLRES000", "message", list);
    }

    // ---- catalogue and search ----

    private JsonArray paramsNew(Item item) {
        JsonArray list = new JsonArray();
        for (Item test : st.testsOf(item)) {
            JsonArray sub = new JsonArray();
            for (Param p : test.parameters) sub.add(o("name", p.name));
            list.add(o("name", test.name, "subparam", sub));
        }
        return list;
    }

    private JsonObject popular(Req r) {
        int city = num(seg(r, 0));
        JsonArray packages = new JsonArray(), tests = new JsonArray();
        for (Item item : st.items.values()) {
            if (!item.popular || !st.served(item, city)) continue;
            Lab lab = st.labs.get(item.lab);
            String image = r.base + "/img/item/" + item.id + ".png";
            if (item.isPackage()) {
                List<String> names = new ArrayList<>();
                JsonArray named = new JsonArray();
                for (Item t : st.testsOf(item)) {
                    names.add(t.name);
                    named.add(o("name", t.name));
                }
                packages.add(o("package_cost", String.valueOf(item.cost), "package_id", item.id, "package_mrp", String.valueOf(item.mrp),
                        "package_parameters", names, "package_parameters_new", named, "param_count", String.valueOf(st.paramCount(item)),
                        "pathlab_id", item.lab, "pathlab_pkg_id", item.id, "pathname", lab.name, "pkg_description", item.description,
                        "pkgimage", image, "popular", "1", "test_name", item.name, "icmr_regno", lab.icmr_regno));
            } else {
                tests.add(o("pathlab_id", item.lab, "pathtest_id", item.id, "popular", "1", "test_cost", String.valueOf(item.cost),
                        "test_name", item.name, "color", item.color, "text_color", item.text_color, "pkgimage", image));
            }
        }
        return ok("trendingpackages", new JsonArray(), "message", o("packages", packages, "tests", tests));
    }

    private JsonObject tags(Req r) {
        int city = Json.i(r.data, "city_id", 0);
        JsonArray list = new JsonArray();
        for (JsonObject tag : st.tags) {
            if (found(null, s(tag, "tag_name"), city).size() == 0) continue;
            JsonObject t = tag.deepCopy();
            t.addProperty("pkgimage", r.base + "/img/tag/" + list.size() + ".png");
            list.add(t);
        }
        return ok("responsecode", "KLRES000", "message", list);
    }

    /** Items served in the city whose name holds the text, or that carry the tag. */
    private JsonArray found(String text, String tag, int city) {
        JsonArray list = new JsonArray();
        for (Item item : st.items.values()) {
            if (!st.served(item, city)) continue;
            boolean hit = text != null ? item.name.toLowerCase().contains(text.toLowerCase().trim())
                    || item.tags.stream().anyMatch(t -> t.equalsIgnoreCase(text.trim()))
                    : item.tags.stream().anyMatch(t -> t.equalsIgnoreCase(tag));
            if (!hit) continue;
            String cost = String.valueOf(item.cost);
            list.add(o("pathtest_id", item.id, "pathlab_id", item.lab, "test_name", item.name, "test_cost", cost,
                    "cost", cost, "id", item.id, "name", item.name));
        }
        return list;
    }

    private JsonObject byTag(Req r) {
        return ok("responsecode", "KLRES000", "message", found(null, s(r.data, "tag_name"), Json.i(r.data, "city_id", 0)));
    }

    private JsonObject search(Req r) {
        if (r.segs.size() < 2) throw new Fail("Nothing to search for.");
        String text = String.join("/", r.segs.subList(0, r.segs.size() - 1));
        int city = num(seg(r, r.segs.size() - 1));
        return ok("responsecode", "KLRES000", "message", found(text, null, city));
    }

    private JsonObject testDetails(Req r) {
        Item item = st.items.get(s(r.data, "tests").trim());
        if (item == null) throw new Fail("Test not found.");
        Lab lab = st.labs.get(item.lab);
        List<String> names = new ArrayList<>();
        for (Item t : st.testsOf(item)) names.add(t.name);
        return ok("message", a(Arrays.asList(o("testid", item.id, "testname", item.name, "pathlab_id", item.lab, "testcost", item.cost,
                "param_count", st.paramCount(item), "is_exclusive", false, "icmr_regno", lab.icmr_regno, "pathlabname", lab.name,
                "package_parameters", names, "package_parameters_new", paramsNew(item)))));
    }

    // ---- cart ----

    private JsonArray cartItems(User u) {
        JsonArray list = new JsonArray();
        for (String id : u.cart.items) {
            Item item = st.items.get(id);
            list.add(o("testid", item.id, "test_name", item.name, "test_cost", item.cost, "precondition", item.precondition,
                    "preconditionid", item.preconditionid, "param_count", st.paramCount(item), "pathlab_id", item.lab, "is_exclusive", false));
        }
        return list;
    }

    private JsonObject personJson(Person p, boolean inCart) {
        return o("name", p.name, "subuser_id", p.id, "patient_age", ageText(p.dob), "dob", p.dob, "gender", p.gender,
                "added_to_cart", inCart ? 1 : 0, "rptavailable", false, "noofreport", 0, "report_id", "", "patient_ref_id", p.id,
                "is_smart_report_available", "false", "profile_pics", "");
    }

    private JsonObject labJson(Lab lab, Req r) {
        JsonObject rules = lab.rules;
        return o("pathlab_id", lab.pathlab_id, "name", lab.name, "pathlogo", r.base + "/img/lab/" + lab.pathlab_id + ".png",
                "pathlab_certificates", lab.certificates, "sameday_mintime", s(rules.getAsJsonObject("same_day"), "time_from"),
                "sameday_maxtime", s(rules.getAsJsonObject("same_day"), "time_to"),
                "nxt_day_minpkup_time", s(rules.getAsJsonObject("next_day_early"), "time_from"),
                "nxt_day_maxpkup_time", s(rules.getAsJsonObject("next_day_normal"), "time_to"), "pathlab_popularity", lab.popularity,
                "hardcopy_charges", lab.hardcopy_charges, "maxsample_pkup_days", rules.get("maxsample_pkup_days"),
                "pickup_hr_intval", rules.get("pickup_hr_intval"), "pkup_start_day", rules.get("pkup_start_day"),
                "allow_hardcopy", lab.allow_hardcopy, "is_samedaypickup", rules.get("is_samedaypickup"), "is_sunday", true,
                "maxbookingtime_for_nextdaypickup", s(rules, "next_day_normal_after"),
                "min_pickhour_from_booktime", Json.i(rules, "time_gap_minutes", 60) / 60);
    }

    private JsonObject cartJson(User u, Req r) {
        Totals t = st.totals(u);
        Cart c = u.cart;
        Lab lab = c.items.isEmpty() ? null : st.labs.get(c.lab);
        JsonArray labs = new JsonArray(), people = new JsonArray();
        if (lab != null) labs.add(labJson(lab, r));
        for (Person p : st.cartPeople(u)) people.add(personJson(p, true));
        return ok("cart_id", c.cart_id, "pathlab_id", lab == null ? "0" : c.lab, "is_hardcopy_added", t.hardcopy > 0,
                "is_referral_applied", t.coinsUsed > 0, "is_refer_applicable", t.maxCoins > 0, "max_coins_used", t.maxCoins,
                "coupon", c.coupon, "coupon_discount", t.couponDiscount, "carttotal", t.total, "discount", t.couponDiscount + t.coinsUsed,
                "hardcopy_charges", lab == null ? 0 : lab.hardcopy_charges, "is_allowed_cod", 1, "is_allowed_prepaid", 1,
                "include_me", c.include_me ? 1 : 0, "pathdetails", labs, "message", cartItems(u), "subusers", people,
                "notice_message", notice(r));
    }

    private JsonObject saveCart(Req r) {
        User u = user(r);
        st.addToCart(u, Arrays.asList(s(r.data, "cart_items").split(":")), Json.i(r.data, "city_id", 0));
        return ok("message", cartItems(u));
    }

    private JsonObject alterCart(Req r) {
        User u = user(r);
        String action = s(r.data, "action");
        if (action.equals("add")) st.addToCart(u, Arrays.asList(s(r.data, "cart_items").split(":")), Json.i(r.data, "city_id", 0));
        else if (action.equals("delete")) st.removeFromCart(u, s(r.data, "cart_items"));
        else if (action.equals("referral")) u.cart.use_coins = s(r.data, "use_refer_coins").equals("1");
        else throw new Fail("Unknown cart action.");
        return cartJson(u, r);
    }

    private JsonObject patientsToCart(Req r) {
        User u = user(r);
        JsonElement ids = r.data.get("patient_ids");
        if (ids != null && ids.isJsonPrimitive()) ids = Json.parse("{\"a\":" + ids.getAsString() + "}").get("a");
        List<String> chosen = new ArrayList<>();
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement e : ids.getAsJsonArray()) {
                Person p = st.person(u, e.getAsString());
                if (p == null || p.id.equals(u.user_id)) throw new Fail("Unknown beneficiary.");
                chosen.add(p.id);
            }
        }
        boolean me = s(r.data, "include_me").equals("1");
        if (!me && chosen.isEmpty()) throw new Fail("Choose at least one person.");
        u.cart.include_me = me;
        u.cart.patients = chosen;
        return ok("responsecode", "KLRES000", "message", "Cart updated.", "data", o("carttotal", st.totals(u).total));
    }

    /** The user and cart named by a request with cart_id (and user_id). */
    private User cartUser(Req r) {
        User u = st.cartOwner(s(r.data, "cart_id"));
        if (!u.user_id.equals(s(r.data, "user_id"))) throw new Fail("Unknown cart.");
        return u;
    }

    private JsonObject hardCopy(Req r, boolean add) {
        User u = cartUser(r);
        Lab lab = st.labs.get(u.cart.lab);
        if (add && (lab == null || u.cart.items.isEmpty())) throw new Fail("Your cart is empty.");
        if (add && !lab.allow_hardcopy) throw new Fail(lab.name + " does not send hard copies.");
        u.cart.hardcopy = add;
        return ok("responcecode", "KLRES000", "message", add ? "Hard copy of the report added." : "Hard copy of the report removed.");
    }

    private JsonObject coupons(Req r) {
        User u = st.user(s(r.data, "user_id"));
        boolean forCart = Json.i(r.data, "valid_coupons", 0) == 1;
        int subtotal = st.totals(u).subtotal;
        JsonArray list = new JsonArray();
        for (Store.Coupon c : st.coupons) {
            boolean used = c.used_by.contains(u.user_id);
            boolean valid = forCart ? st.couponProblem(c, u, subtotal) == null : !used && !st.expired(c);
            list.add(o("code", c.code, "coupon_id", c.coupon_id, "date_end", c.date_end, "description", c.description,
                    "event_type", c.event_type, "discount", c.discount, "coupon_status", valid ? 1 : 0, "is_used", used ? 1 : 0,
                    "coupon_message", "Save \u20B9" + c.discount + " on your booking.", "redeem_status", used ? 1 : 0));
        }
        return ok("responcecode", "KLRES000", "message", list.size() + " coupons", "data", list);
    }

    private JsonObject applyCoupon(Req r) {
        User u = cartUser(r);
        Store.Coupon c = st.coupon(s(r.data, "coupon"));
        String problem = st.couponProblem(c, u, st.totals(u).subtotal);
        if (problem != null) return ok("responcecode", "KLRES001", "message", problem);
        u.cart.coupon = c.code;
        Totals t = st.totals(u);
        Lab lab = st.labs.get(u.cart.lab);
        return ok("responcecode", "KLRES000", "message", "Coupon " + c.code + " applied.", "hardcopy_charges",
                lab == null ? 0 : lab.hardcopy_charges, "carttotal", t.total, "is_hardcopy_added", t.hardcopy > 0, "coupon", u.cart.coupon,
                "coupon_discount", t.couponDiscount, "is_allowed_cod", 1, "is_allowed_prepaid", 1);
    }

    private JsonObject removeCoupon(Req r) {
        User u = cartUser(r);
        if (u.cart.coupon.isEmpty()) throw new Fail("No coupon is applied.");
        u.cart.coupon = "";
        return ok("responcecode", "KLRES000", "message", "Coupon removed.");
    }

    // ---- booking and orders ----

    private JsonObject ruleSet(Req r) {
        Lab lab = st.labs.get(seg(r, 0));
        if (lab == null) throw new Fail("Unknown lab.");
        return ok("message", lab.rules.deepCopy());
    }

    private JsonObject book(Req r) {
        User u = user(r);
        Booking b = st.book(u, s(r.data, "test_time"), Json.i(r.data, "city", 0), s(r.data, "payment_method"),
                s(r.data, "pin_code"), s(r.data, "street_address"));
        return ok("bookingid", b.booking_id, "message", "Your booking " + b.path_service_id + " is confirmed.",
                "responsecode", "KLRES000", "bookingRefid", b.path_service_id, "labname", st.labs.get(b.lab).name,
                "testtime", b.test_time, "testcostpayable", b.amount, "coupon_code", b.coupon, "coupon_amount", b.coupon_discount,
                "address", b.street_address);
    }

    /** A booking of the user, by booking id or path_service_id. */
    private Booking ownBooking(User u, String id) {
        Booking b = st.booking(id);
        if (!b.user_id.equals(u.user_id)) throw new Fail("Booking not found.");
        return b;
    }

    /** A report is named after the booked items it covers, e.g. "Complete Blood Count, Fasting Blood Sugar". */
    private String reportName(Report rep) {
        List<String> names = new ArrayList<>();
        for (String id : rep.items) names.add(st.items.get(id).name);
        return String.join(", ", names);
    }

    private JsonObject bookingJson(Booking b, Req r) {
        Lab lab = st.labs.get(b.lab);
        User u = st.users.get(b.user_id);
        JsonArray people = new JsonArray(), tests = new JsonArray();
        for (int i = 0; i < b.patients.size(); i++) {
            Patient p = b.patients.get(i);
            boolean report = p.report_id != null;
            int reports = st.reportsOf(b, p).size();
            people.add(o("name", p.name, "subuser_id", p.id, "patient_age", ageText(p.dob), "dob", p.dob, "patient_test_time", b.test_time,
                    "gender", p.gender, "added_to_cart", 1, "rptavailable", report, "noofreport", reports,
                    "report_id", report ? p.report_id : "", "patient_ref_id", b.path_service_id + "-" + (i + 1),
                    "is_smart_report_available", String.valueOf(report), "booking_status", p.status,
                    "profile_pics", p.id.equals(u.user_id) ? picture(u, r) : ""));
        }
        for (String id : b.items) {
            Item item = st.items.get(id);
            tests.add(o("test_booking_id", item.id, "testname", item.name, "booking_id", b.booking_id, "booking_date", b.booking_date,
                    "booking_status", b.status, "pathlab_id", b.lab, "pathlabname", lab.name, "icmr_regno", lab.icmr_regno,
                    "path_service_id", b.path_service_id, "test_cost", String.valueOf(item.cost), "test_precondition", item.precondition,
                    "param_count", st.paramCount(item), "package_parameters_new", paramsNew(item)));
        }
        return o("booking_date", b.booking_date, "booking_id", b.booking_id, "booking_status", b.status, "path_service_id", b.path_service_id,
                "referral_amount", b.coins_used, "is_referral_added", String.valueOf(b.coins_used > 0), "pathlab_id", b.lab,
                "test_time", b.test_time, "is_invoice", b.status == 5 || b.status == 8, "street_address", b.street_address,
                "invoice_url", r.base + "/invoice/" + b.booking_id + ".pdf", "customer_charges", String.valueOf(b.customer_charges),
                "hardcopy_charges", String.valueOf(b.hardcopy_charges), "payment_method", b.payment_method,
                "is_hardcopy_added", b.hardcopy ? 1 : 0, "is_paid", b.paid, "checkin_flag", b.status == 1 || b.status == 7,
                "coupon_code", b.coupon, "discount", String.valueOf(b.coupon_discount), "total_amount_payble", b.amount,
                "refund_amount", st.refund(b), "transaction_id", b.txnid, "subusers", people, "tests", tests);
    }

    private JsonObject history(Req r) {
        User u = st.user(seg(r, 0));
        List<Booking> list = new ArrayList<>();
        for (Booking b : st.bookings.values()) if (b.user_id.equals(u.user_id)) list.add(b);
        list.sort((x, y) -> y.booking_date.compareTo(x.booking_date));
        JsonArray rows = new JsonArray();
        for (Booking b : list) {
            rows.add(o("booking_id", b.booking_id, "booking_status", b.status, "path_service_id", b.path_service_id, "test_time", b.test_time));
        }
        return ok("message", rows);
    }

    private JsonObject historyDetails(Req r) {
        User u = st.user(seg(r, 0));
        Booking b = ownBooking(u, seg(r, 1));
        return ok("message", a(Arrays.asList(bookingJson(b, r))), "notice_message", notice(r));
    }

    private JsonObject cancel(Req r) {
        User u = user(r);
        String id = s(r.data, "path_service_id");
        Booking b = ownBooking(u, id.isEmpty() ? s(r.data, "booking_id") : id);
        st.cancelPatient(b, s(r.data, "patient_id"));
        return ok("message", a(Arrays.asList(bookingJson(b, r))));
    }

    private JsonObject phlebo(Req r) {
        Booking b = ownBooking(user(r), s(r.data, "booking_id"));
        if (b.status != 1 && b.status != 7) throw new Fail("Technician tracking is available only for bookings in progress.");
        double metres = st.stepPhlebo(b);
        JsonObject phlebo = st.config.getAsJsonObject("phlebo");
        return ok("customer_lat", String.valueOf(b.customerLat), "customer_long", String.valueOf(b.customerLng),
                "phlebo_current_lat", String.valueOf(b.phleboLat), "phlebo_current_long", String.valueOf(b.phleboLng),
                "distance", String.format("%.1f km", metres / 1000), "duration", (int) Math.ceil(metres / 333) + " mins",
                "phlebo_name", s(phlebo, "name"), "phlebo_profile_pic", r.base + "/img/phlebo.png", "phlebo_mobile", s(phlebo, "mobile"),
                "message", metres <= 60 ? "The technician has reached you." : "The technician is on the way.");
    }

    // ---- reports ----

    private JsonObject reportList(Req r, User u, String bookingId, String patientId) {
        Booking only = bookingId == null ? null : ownBooking(u, bookingId);
        JsonArray list = new JsonArray();
        int unread = 0;
        for (Report rep : st.reportsOf(u)) {
            Booking b = st.bookings.get(rep.booking_id);
            if (only != null && (b != only || !rep.patient_id.equals(patientId))) continue;
            Patient p = st.patient(b, rep.patient_id);
            if (!rep.read) unread++;
            list.add(o("report_id", rep.report_id, "report_filename", r.base + "/report/" + rep.report_id + ".pdf",
                    "report_name", reportName(rep), "test_time", b.test_time, "booking_id", b.booking_id, "date_created", rep.date_created,
                    "pathlab_id", b.lab, "pathlabname", st.labs.get(b.lab).name, "path_service_id", b.path_service_id,
                    "read_status", rep.read ? 1 : 0, "patient_name", p.name, "patient_id", p.id, "is_smart_report_available", "true"));
        }
        return ok("unreadcount", unread, "message", list);
    }

    private JsonObject viewReport(Req r) {
        User u = st.user(seg(r, 1));
        Report rep = st.reports.get(seg(r, 0));
        if (rep == null || !st.bookings.get(rep.booking_id).user_id.equals(u.user_id)) throw new Fail("Report not found.");
        rep.read = true;
        return ok("message", a(Arrays.asList(o("report_filename", r.base + "/report/" + rep.report_id + ".pdf"))));
    }

    // ---- profile, sub-users, addresses, referral ----

    private JsonObject userJson(User u, Req r) {
        return o("user_id", u.user_id, "mobile", u.mobile, "name", u.name, "email", u.email, "dob", u.dob, "gender", u.gender,
                "profile_pics", picture(u, r));
    }

    private static String part(Req r, String name) {
        String v = r.parts.get(name);
        return v == null || v.trim().isEmpty() || v.equals("null") ? null : v.trim();
    }

    private JsonObject updateProfile(Req r) {
        User u = st.user(r.parts.get("user_id"));
        String name = part(r, "name"), email = part(r, "email"), dob = part(r, "dob"), gender = part(r, "gender");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address.");
        if (dob != null && Store.age(dob) < 0) throw new Fail("Please enter a valid date of birth.");
        if (gender != null && !gender.matches("[MF]")) throw new Fail("Please choose a gender.");
        if (name != null) u.name = name;
        if (email != null) u.email = email;
        if (dob != null) u.dob = dob;
        if (gender != null) u.gender = gender;
        if (r.file != null && r.file.length > 0) {
            u.picture = r.file;
            u.pictureVersion++;
        }
        return ok("message", "Profile updated.", "data", a(Arrays.asList(userJson(u, r))));
    }

    private JsonObject subUsers(Req r) {
        User u = st.user(seg(r, 0));
        JsonArray list = new JsonArray();
        for (Person p : u.subusers) list.add(personJson(p, u.cart.patients.contains(p.id)));
        return ok("responsecode", "KLRES000", "user_added_to_cart", u.cart.include_me ? "1" : "0", "data", list);
    }

    private JsonObject saveSubUser(Req r, boolean add) {
        User u = add ? user(r) : st.ownerOf(s(r.data, "subuser_id"));
        if (u == null) throw new Fail("Unknown beneficiary.");
        String name = s(r.data, "name").trim(), gender = s(r.data, "gender"), dob = s(r.data, "dob");
        int minAge = Json.i(st.config, "minBeneficiaryAge", 0);
        String problem = name.isEmpty() ? "Please enter the name." : !gender.matches("[MF]") ? "Please choose a gender."
                : Store.age(dob) < 0 ? "Please enter a valid date of birth."
                : Store.age(dob) < minAge ? "A beneficiary must be at least " + minAge + " years old." : null;
        if (problem != null) return ok("responsecode", "KLRES002", "message", problem);
        Person p = add ? new Person() : st.person(u, s(r.data, "subuser_id"));
        if (add) {
            p.id = st.newId();
            u.subusers.add(p);
        }
        p.name = name;
        p.gender = gender;
        p.dob = dob;
        return ok("responsecode", "KLRES000", "message", add ? "Beneficiary added." : "Beneficiary updated.", "subuser_id", p.id);
    }

    private JsonObject deleteSubUser(Req r) {
        String id = s(r.data, "subuser_id");
        User u = st.ownerOf(id);
        if (u == null) throw new Fail("Unknown beneficiary.");
        u.subusers.removeIf(p -> p.id.equals(id));
        u.cart.patients.remove(id);
        u.favourites.remove(id);
        return ok("responsecode", "KLRES000", "message", "Beneficiary removed.");
    }

    private JsonObject addresses(Req r) {
        User u = st.user(seg(r, 0));
        int city = r.segs.size() > 1 ? num(seg(r, 1)) : 0;
        JsonArray list = new JsonArray();
        for (Store.Address ad : u.addresses) {
            if (city != 0 && ad.city_id != city) continue;
            Store.City c = st.city(ad.city_id);
            boolean served = st.labs.values().stream().anyMatch(l -> l.cities.contains(ad.city_id));
            list.add(o("id", ad.id, "address", ad.address, "pin", ad.pin, "is_servicable", served, "locality", ad.locality,
                    "state", c.state_name, "state_id", c.state_id, "city", c.city_name, "city_id", c.city_id));
        }
        return ok("message", list);
    }

    private JsonObject saveAddress(Req r, boolean add) {
        User u = user(r);
        Store.City city = st.city(Json.i(r.data, "city", 0));
        String address = s(r.data, "address").trim(), locality = s(r.data, "locality").trim(), pin = s(r.data, "pin").trim();
        if (city == null) throw new Fail("Please choose a city.");
        if (address.isEmpty() || locality.isEmpty()) throw new Fail("Please enter the address and the locality.");
        if (!pin.matches("[1-9][0-9]{5}")) throw new Fail("Please enter a valid pincode.");
        Store.Address ad = null;
        if (add) {
            ad = new Store.Address();
            ad.id = st.newId();
            u.addresses.add(ad);
        } else {
            for (Store.Address x : u.addresses) if (x.id.equals(s(r.data, "address_id"))) ad = x;
            if (ad == null) throw new Fail("Address not found.");
        }
        ad.address = address;
        ad.locality = locality;
        ad.pin = pin;
        ad.city_id = city.city_id;
        return ok("addressid", ad.id, "message", "Address saved.");
    }

    private JsonObject deleteAddress(Req r) {
        User u = user(r);
        if (!u.addresses.removeIf(ad -> ad.id.equals(s(r.data, "address_id")))) throw new Fail("Address not found.");
        return ok("message", "Address deleted.");
    }

    private JsonObject referral(Req r) {
        User u = user(r);
        int referee = st.configInt("referee_bonus"), referrer = st.configInt("referrer_bonus");
        return ok("responsecode", "KLRES000", "message", o("title", "Refer and earn", "subtitle", "Share the joy of good health",
                "content1", "Your friend gets Rs. " + referee + " in coins on signing up with your code.",
                "content2", "You get Rs. " + referrer + " in coins when your friend makes the first booking.",
                "referrer_code", u.refer_code, "sms", "Book lab tests at home with PelreRix. Sign up with my code " + u.refer_code
                        + " and get Rs. " + referee + " in coins.", "url", r.base + "/refer-terms.html"));
    }
}
