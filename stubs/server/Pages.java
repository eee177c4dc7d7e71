/*
 * Replacement for the app's backend, which cannot be had (NOTES.md decision 4): what the app loads
 * from outside the API: the payment page (billing stand-in), the smart report page, report and
 * invoice PDFs, driving directions in the Google Directions shape, images and short text pages.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.Store.Booking;
import server.Store.Item;
import server.Store.Param;
import server.Store.Patient;
import server.Store.Report;

import static server.Json.o;

/** Pages outside the two API bases. Paths: /pay/, /smartreport/, /report/, /invoice/, /maps/api/directions/json, /img/. */
final class Pages {

    /** A reply of the server: status, content type, body, and a Location for redirects. */
    static final class Reply {
        final int code;
        final String type, location;
        final byte[] body;

        Reply(int code, String type, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Reply json(int code, JsonObject o) {
            return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply html(int code, String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + title + "</title><style>body{font-family:sans-serif;margin:16px}td,th{padding:4px 8px;text-align:left}"
                    + ".out{color:#C62828}</style></head><body><h2>" + title + "</h2>" + body + "</body></html>";
            return new Reply(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply redirect(String location) {
            return new Reply(302, "text/html; charset=utf-8", ("<a href=\"" + location + "\">continue</a>").getBytes(StandardCharsets.UTF_8), location);
        }
    }

    /** A 1x1 PNG: the picture of every image address that has no stored picture. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final Store st;

    Pages(Store st) {
        this.st = st;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                // a malformed pair is left out
            }
        }
        return map;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The reply for a path outside /api/ and /console/, or null when there is none. */
    Reply serve(String path, String rawQuery, String base) {
        Map<String, String> q = query(rawQuery);
        if (path.equals("/pay/payment")) return pay(q.get("bid"), base);
        if (path.equals("/pay/success_direct.php")) {
            return Reply.html(200, "Payment received", "<p>Booking " + esc(q.get("bid")) + " is paid. Transaction " + esc(q.get("txnid")) + ".</p>");
        }
        if (path.equals("/pay/paymentfailed.php")) {
            return Reply.html(200, "Payment failed", "<p>The payment for booking " + esc(q.get("bid")) + " did not go through.</p>");
        }
        if (path.startsWith("/smartreport/")) return smartReport(path.substring("/smartreport/".length()));
        if (path.startsWith("/report/") && path.endsWith(".pdf")) return reportPdf(path.substring(8, path.length() - 4));
        if (path.startsWith("/invoice/") && path.endsWith(".pdf")) return invoicePdf(path.substring(9, path.length() - 4));
        if (path.equals("/maps/api/directions/json")) return Reply.json(200, directions(q.get("origin"), q.get("destination")));
        if (path.startsWith("/img/")) return image(path);
        if (path.equals("/terms.html")) {
            return Reply.html(200, "Terms and conditions", "<p>Samples are collected at the address and time you choose. "
                    + "Reports are shared with you only. Cancellations are free until the sample is collected.</p>");
        }
        if (path.equals("/refer-terms.html")) {
            return Reply.html(200, "Referral terms", "<p>Coins are credited once per new user and can pay for up to Rs. "
                    + st.configInt("max_coins_per_booking") + " of a booking.</p>");
        }
        return null;
    }

    // ---- payment (the gateway's stand-in: unpaid unless a test switched ReplacementServer.paymentsSucceed on) ----

    private Reply pay(String bid, String base) {
        Booking b;
        try {
            b = st.booking(bid);
        } catch (Store.Fail f) {
            return Reply.redirect(base + "/pay/paymentfailed.php?bid=" + bid + "&reason=unknown");
        }
        if (!b.paid && ReplacementServer.paymentsSucceed && b.status != 2) {
            b.paid = true;
            b.txnid = "TXN" + b.booking_id + st.randomHex(4).toUpperCase();
        }
        if (b.paid && ReplacementServer.paymentsSucceed) {
            return Reply.redirect(base + "/pay/success_direct.php?bid=" + b.booking_id + "&txnid=" + (b.txnid == null ? "PAID" + b.booking_id : b.txnid));
        }
        return Reply.redirect(base + "/pay/paymentfailed.php?bid=" + b.booking_id + "&reason=declined");
    }

    // ---- smart report ----

    private Reply smartReport(String encoded) {
        String[] parts;
        try {
            parts = new String(Base64.getDecoder().decode(encoded.replace("%2F", "/").replace("%2B", "+").replace("%3D", "=")),
                    StandardCharsets.UTF_8).split("/", -1);
        } catch (IllegalArgumentException e) {
            parts = new String[0];
        }
        if (parts.length < 6) return Reply.html(400, "Smart report", "<p>This report address is not valid.</p>");
        if (!st.tokenValid(parts[0])) return Reply.html(403, "Smart report", "<p>Your session has expired. Please open the report again.</p>");
        Booking b;
        try {
            b = st.booking(parts[2]);
        } catch (Store.Fail f) {
            return Reply.html(404, "Smart report", "<p>Report not found.</p>");
        }
        Patient p = st.patient(b, parts[3]);
        Report rep = p == null || p.report_id == null ? null : st.reports.get(p.report_id);
        if (rep == null) return Reply.html(404, "Smart report", "<p>Report not found.</p>");
        // the smart report of a person shows the results of all their reports of the booking
        Map<String, Double> values = new HashMap<>();
        for (Report each : st.reportsOf(b, p)) values.putAll(each.values);
        boolean keyAreasOnly = "2".equals(parts[5]);
        StringBuilder html = new StringBuilder("<p>" + esc(p.name) + ", sample of " + esc(b.test_time) + ", "
                + esc(st.labs.get(b.lab).name) + "</p>");
        if (keyAreasOnly) html.append("<p>Key improvement areas: the results outside their normal range.</p>");
        for (Item test : st.bookedTests(b)) {
            StringBuilder rows = new StringBuilder();
            for (Param param : test.parameters) {
                Double v = values.get(param.name);
                boolean out = v != null && (v < param.low || v > param.high);
                if (v == null || keyAreasOnly && !out) continue;
                rows.append("<tr").append(out ? " class=\"out\"" : "").append("><td>").append(esc(param.name)).append("</td><td>")
                        .append(v).append(' ').append(esc(param.unit)).append("</td><td>").append(param.low).append(" - ")
                        .append(param.high).append("</td><td>").append(out ? (v < param.low ? "Low" : "High") : "Normal").append("</td></tr>");
            }
            if (rows.length() > 0) {
                html.append("<h3>").append(esc(test.name)).append("</h3><table><tr><th>Parameter</th><th>Result</th><th>Normal range</th>"
                        + "<th></th></tr>").append(rows).append("</table>");
            }
        }
        return Reply.html(200, "Smart report " + b.path_service_id, html.toString());
    }

    // ---- PDFs ----

    private Reply reportPdf(String reportId) {
        Report rep = st.reports.get(reportId);
        if (rep == null) return Reply.html(404, "Report", "<p>Report not found.</p>");
        Booking b = st.bookings.get(rep.booking_id);
        Patient p = st.patient(b, rep.patient_id);
        List<String> lines = new ArrayList<>();
        lines.add(st.labs.get(b.lab).name + " - test report " + rep.report_id);
        lines.add("Patient: " + p.name + " (" + p.gender + ", " + Store.age(p.dob) + " years)   Booking: " + b.path_service_id);
        lines.add("Sample collected: " + b.test_time + "   Reported: " + rep.date_created);
        for (Item test : st.bookedTests(rep.items)) {
            lines.add("");
            lines.add(test.name);
            for (Param param : test.parameters) {
                Double v = rep.values.get(param.name);
                String flag = v < param.low ? "  LOW" : v > param.high ? "  HIGH" : "";
                lines.add("   " + param.name + ": " + v + " " + param.unit + "   (normal " + param.low + " - " + param.high + ")" + flag);
            }
        }
        return new Reply(200, "application/pdf", pdf(lines), null);
    }

    private Reply invoicePdf(String bookingId) {
        Booking b;
        try {
            b = st.booking(bookingId);
        } catch (Store.Fail f) {
            return Reply.html(404, "Invoice", "<p>Invoice not found.</p>");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Invoice for booking " + b.path_service_id + "   " + st.labs.get(b.lab).name);
        lines.add("Booked on " + b.booking_date + ", sample collection " + b.test_time);
        lines.add("Address: " + b.street_address);
        lines.add("");
        int people = 0;
        for (Patient p : b.patients) if (p.status != 2) people++;
        for (String id : b.items) {
            Item item = st.items.get(id);
            lines.add(item.name + "   Rs. " + item.cost + " x " + people + " = Rs. " + item.cost * people);
        }
        if (b.hardcopy_charges > 0) lines.add("Hard copy of the report   Rs. " + b.hardcopy_charges);
        if (b.coupon_discount > 0) lines.add("Coupon " + b.coupon + "   - Rs. " + b.coupon_discount);
        if (b.coins_used > 0) lines.add("Referral coins   - Rs. " + b.coins_used);
        lines.add("Total   Rs. " + b.amount + "   (" + b.payment_method + (b.paid ? ", paid" : ", due") + ")");
        return new Reply(200, "application/pdf", pdf(lines), null);
    }

    /** A one-page PDF with the lines in Helvetica, written by hand (ASCII only). */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 14 TL 40 800 Td\n");
        for (String line : lines) {
            StringBuilder l = new StringBuilder();
            for (char c : line.replace("\u20B9", "Rs.").toCharArray()) {
                if (c == '\\' || c == '(' || c == ')') l.append('\\').append(c);
                else l.append(c >= 32 && c < 127 ? c : '?');
            }
            text.append('(').append(l).append(") Tj T*\n");
        }
        text.append("ET\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---- directions ----

    private static double[] point(String text) {
        try {
            String[] p = text.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Google's encoded polyline of the points. */
    static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    /** A straight driving route from origin to destination, in the Directions API's reply shape. */
    static JsonObject directions(String originText, String destinationText) {
        // Only "lat,lng" text is accepted as origin or destination: a place name or street address
        // makes point fail and the reply is INVALID_REQUEST, unlike the Google Directions API,
        // which geocodes such text and routes to it.
        double[] from = originText == null ? null : point(originText), to = destinationText == null ? null : point(destinationText);
        if (from == null || to == null) return o("status", "INVALID_REQUEST", "routes", new JsonArray(), "error_message", "origin and destination are required");
        double metres = Store.metres(from[0], from[1], to[0], to[1]);
        // The time comes from the straight-line distance at a fixed 333 metres a minute. For
        // example, 5000 m gives 5000 / 333 * 60 = 901 s, shown as (901 + 59) / 60 = 16 mins. The
        // Google Directions API instead routes over the road network, so its distance, time and
        // steps follow the roads rather than one straight step.
        int seconds = (int) Math.round(metres / 333 * 60);
        JsonObject distance = o("text", String.format("%.1f km", metres / 1000), "value", Math.round(metres));
        JsonObject duration = o("text", Math.max(1, (seconds + 59) / 60) + " mins", "value", seconds);
        JsonObject start = o("lat", from[0], "lng", from[1]), end = o("lat", to[0], "lng", to[1]);
        String line = polyline(from, to);
        JsonObject step = o("travel_mode", "DRIVING", "html_instructions", "Head straight to the destination", "distance", distance,
                "duration", duration, "start_location", start, "end_location", end, "polyline", o("points", line));
        // The addresses echo the coordinate text as it was sent, where the Google Directions API
        // gives formatted addresses of the matched places.
        JsonObject leg = o("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                "start_address", originText, "end_address", destinationText, "steps", Json.a(java.util.Collections.singletonList(step)));
        JsonObject bounds = o("northeast", o("lat", Math.max(from[0], to[0]), "lng", Math.max(from[1], to[1])),
                "southwest", o("lat", Math.min(from[0], to[0]), "lng", Math.min(from[1], to[1])));
        JsonObject route = o("summary", "Straight route", "bounds", bounds, "legs", Json.a(java.util.Collections.singletonList(leg)),
                "overview_polyline", o("points", line), "warnings", new JsonArray(), "waypoint_order", new JsonArray());
        return o("status", "OK", "geocoded_waypoints", new JsonArray(), "routes", Json.a(java.util.Collections.singletonList(route)));
    }

    // ---- images ----

    private Reply image(String path) {
        if (path.startsWith("/img/user/")) {
            String id = path.substring(10).replaceAll("\\..*$", "");
            Store.User u = st.users.get(id);
            if (u != null && u.picture != null) return new Reply(200, "image/jpeg", u.picture, null);
        }
        return new Reply(200, "image/png", PNG, null);
    }
}
