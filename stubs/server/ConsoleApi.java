/*
 * Replacement for the app's backend, which cannot be had (NOTES.md decision 4): the endpoints of
 * the console base URL (served under /console/): sign-in by mobile number and OTP, sign-up,
 * sessions, city and device updates.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Map;

import server.Store.Fail;
import server.Store.Otp;
import server.Store.User;

import static server.Json.o;

/**
 * Console endpoints: plain form fields in, {"status":…,"data":{…},"message":…} out, always with
 * HTTP 200 (the app reads the status itself). users_update_city and users_update_device_info need
 * "Authorization: Bearer &lt;access_key&gt;" from auth_session_ini.
 */
final class ConsoleApi {

    private final Store st;

    ConsoleApi(Store st) {
        this.st = st;
    }

    /** The reply, or null when there is no such endpoint. */
    JsonObject handle(String name, Map<String, String> form, String authorization, String base) {
        try {
            switch (name) {
                case "auth_get_otp":
                    return getOtp(form);
                case "auth_match_otp":
                    return matchOtp(form);
                case "auth_session_ini":
                    return session(form, base);
                case "auth_save_user":
                    return saveUser(form);
                case "users_update_city":
                    return updateCity(form, authorization);
                case "users_update_device_info":
                    return deviceInfo(form, authorization);
                default:
                    return null;
            }
        } catch (Fail f) {
            return o("status", false, "responsecode", "KLERR100", "message", f.getMessage());
        }
    }

    private static String field(Map<String, String> form, String name) {
        String v = form.get(name);
        return v == null ? "" : v.trim();
    }

    private JsonObject getOtp(Map<String, String> form) {
        String mobile = field(form, "mobile");
        if (!mobile.matches("[6-9][0-9]{9}")) throw new Fail("Please enter a valid 10 digit mobile number.");
        Otp otp = st.sendOtp(mobile);
        return o("status", true, "message", "OTP sent to " + mobile + ".", "data", o("hash_code", otp.hash,
                "length", Store.OTP_LENGTH, "limit_remaining", st.sendsLeft(mobile), "resend_time", Store.RESEND_SECONDS));
    }

    private JsonObject matchOtp(Map<String, String> form) {
        Otp otp = st.liveOtp(field(form, "hash_code"));
        if (otp == null || otp.verified) {
            return o("status", false, "responsecode", "KLERR102", "message", "This OTP has expired. Please ask for a new one.");
        }
        if (!otp.otp.equals(field(form, "otp"))) {
            if (++otp.tries >= Store.OTP_TRIES) st.otps.remove(otp.hash);
            return o("status", false, "responsecode", "KLERR101", "message", "The OTP is not correct.");
        }
        // the code is used up; a new hash code stands for the verified number
        st.otps.remove(otp.hash);
        otp.hash = st.randomHex(16);
        otp.verified = true;
        otp.expires = System.currentTimeMillis() + Store.OTP_LIFE;
        st.otps.put(otp.hash, otp);
        return o("status", true, "message", "OTP verified.", "data", o("hash_code", otp.hash, "is_exist", st.userByMobile(otp.mobile) != null));
    }

    private Otp verified(Map<String, String> form) {
        Otp otp = st.liveOtp(field(form, "hash_code"));
        if (otp == null || !otp.verified) throw new Fail("Your session has expired. Please sign in again.");
        return otp;
    }

    private JsonObject session(Map<String, String> form, String base) {
        Otp otp = verified(form);
        User u = st.userByMobile(otp.mobile);
        if (u == null) throw new Fail("Please sign up first.");
        st.otps.remove(otp.hash);
        return o("status", true, "message", "Welcome " + u.name + ".", "data", o("user_id", u.user_id, "mobile", u.mobile,
                "name", u.name, "email", u.email, "dob", u.dob, "gender", u.gender,
                "profile_pics", u.picture == null ? "" : base + "/img/user/" + u.user_id + ".jpg?v=" + u.pictureVersion, "access_key", st.openSession(u)));
    }

    private JsonObject saveUser(Map<String, String> form) {
        Otp otp = verified(form);
        if (st.userByMobile(otp.mobile) == null) {
            String name = field(form, "name"), email = field(form, "email"), gender = field(form, "gender"), dob = field(form, "dob");
            if (name.isEmpty()) throw new Fail("Please enter your name.");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address.");
            if (!gender.matches("[MF]")) throw new Fail("Please choose a gender.");
            if (Store.age(dob) < 0) throw new Fail("Please enter a valid date of birth.");
            User referrer = null;
            if (!field(form, "refer_code").isEmpty()) {
                referrer = st.userByReferCode(field(form, "refer_code"));
                if (referrer == null) throw new Fail("This referral code is not valid.");
            }
            st.createUser(otp.mobile, name, email, dob, gender, referrer);
        }
        return o("status", true, "message", "Registered.", "data", o("hash_code", otp.hash, "is_exist", true));
    }

    private User signedIn(Map<String, String> form, String authorization) {
        User u = st.sessionUser(authorization);
        if (u == null || !u.user_id.equals(field(form, "user_id"))) throw new Fail("Unauthorised.");
        return u;
    }

    private JsonObject updateCity(Map<String, String> form, String authorization) {
        User u = signedIn(form, authorization);
        Store.City city;
        try {
            city = st.city(Integer.parseInt(field(form, "city_id")));
        } catch (NumberFormatException e) {
            city = null;
        }
        if (city == null) throw new Fail("We do not serve this city yet.");
        u.city_id = city.city_id;
        return o("status", true, "message", "City updated to " + city.city_name + ".");
    }

    private JsonObject deviceInfo(Map<String, String> form, String authorization) {
        User u = signedIn(form, authorization);
        u.device_info = field(form, "device_type") + "|" + field(form, "device_token") + "|" + field(form, "mobile_info")
                + "|" + field(form, "mobile_os") + "|" + field(form, "app_version");
        return o("status", true, "message", "Device registered.");
    }
}
