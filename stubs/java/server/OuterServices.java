/*
 * The outside services the app calls besides its own server, as StubServer answers them on this
 * machine: the face compare, the train-ticket and air-itinerary OCR, and the bank card check.
 *
 * - Face compare does real work: it decodes the two images it receives (javax.imageio) and scores
 *   how alike they are from downscaled pixels (colour distance, gray-level correlation and colour
 *   histogram overlap). The same picture scores about 1, different pictures clearly lower.
 * - The two OCR services are PLAIN STAND-INS: nothing here reads text from a picture. An image
 *   that does not decode, or is under MIN_TICKET_SIDE pixels on a side (too small to hold a
 *   legible ticket; the app re-encodes every photo, so this is how a test sends an unreadable
 *   one), is "not recognised". For one that it reads, the passenger is picked
 *   deterministically from its mean gray level: with N entries in data.json "ocrPassengers",
 *   index = meanGray * N / 256 (four entries: gray 0-63 -> [0], 64-127 -> [1], 128-191 -> [2],
 *   192-255 -> [3]). A test controls the recognised passenger by the colour of the photo it
 *   writes; trip fields come from data.json "trainTrip" / "flightTrip".
 * - The bank card check does the real checks: 16-19 digits, Luhn, and a small BIN table
 *   (data.json "cardBins").
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.UUID;

final class OuterServices {
    private static final int SIDE = 32; // images are compared at 32x32
    private static final int MIN_TICKET_SIDE = 32;

    private OuterServices() {
    }

    // ---- face compare: {platformId, image1Base64Str, image2Base64Str, hackFlag} ----
    static JSONObject faceCompare(JSONObject in) {
        JSONObject out = new JSONObject(true);
        String s1 = in.getString("image1Base64Str"), s2 = in.getString("image2Base64Str");
        if (isEmpty(s1) || isEmpty(s2)) {
            return faceError(out, "1001", "缺少比对图片");
        }
        BufferedImage a = decode(s1), b = decode(s2);
        if (a == null || b == null) {
            return faceError(out, "1002", "图片无法解析");
        }
        double score = Math.round(similarity(a, b) * 10000) / 10000.0;
        out.put("resultCode", "0");
        out.put("errorMsg", "");
        out.put("similarity", score);
        return out;
    }

    private static JSONObject faceError(JSONObject out, String code, String msg) {
        out.put("resultCode", code);
        out.put("errorMsg", msg);
        out.put("similarity", 0);
        return out;
    }

    // ---- train ticket OCR: {image} -> {success, name, number, origin, destination, date, ...} ----
    static JSONObject trainTicket(JSONObject in, JSONObject data) {
        JSONObject out = new JSONObject(true);
        BufferedImage img = ticket(first(in, "image", "img"));
        if (img == null) {
            out.put("success", false);
            out.put("error_msg", "图片无法识别");
            return out;
        }
        JSONObject p = passengerFor(img, data), trip = data.getJSONObject("trainTrip");
        out.put("success", true);
        out.put("request_id", UUID.randomUUID().toString());
        out.put("name", p.getString("name"));
        out.put("number", trip.getString("number"));
        out.put("origin", trip.getString("origin"));
        out.put("destination", trip.getString("destination"));
        out.put("date", trip.getString("date"));
        out.put("seat", trip.getString("seat"));
        out.put("price", trip.getString("price"));
        return out;
    }

    // ---- air itinerary OCR: {img} -> {resultCode 0, success, data{旅客姓名, 有效身份证号码, ...}} ----
    static JSONObject airItinerary(JSONObject in, JSONObject data) {
        JSONObject out = new JSONObject(true);
        BufferedImage img = ticket(first(in, "img", "image"));
        if (img == null) {
            out.put("resultCode", 1);
            out.put("success", false);
            out.put("errorMsg", "图片无法识别");
            return out;
        }
        JSONObject p = passengerFor(img, data), trip = data.getJSONObject("flightTrip");
        JSONObject fields = new JSONObject(true);
        fields.put("旅客姓名", p.getString("name"));
        fields.put("有效身份证号码", p.getString("idNumber"));
        fields.put("航班号", trip.getString("number"));
        fields.put("出发地", trip.getString("origin"));
        fields.put("目的地", trip.getString("destination"));
        fields.put("日期", trip.getString("date"));
        out.put("resultCode", 0);
        out.put("success", true);
        out.put("data", fields);
        return out;
    }

    /** The image if a ticket could be read from it: it decodes and is not too small; else null. */
    private static BufferedImage ticket(String b64) {
        BufferedImage img = decode(b64);
        return img != null && img.getWidth() >= MIN_TICKET_SIDE && img.getHeight() >= MIN_TICKET_SIDE ? img : null;
    }

    /** The stand-in "recognition": the passenger chosen by the image's mean gray level. */
    static JSONObject passengerFor(BufferedImage img, JSONObject data) {
        JSONArray list = data.getJSONArray("ocrPassengers");
        int index = (int) (meanGray(img) * list.size() / 256);
        return list.getJSONObject(Math.max(0, Math.min(list.size() - 1, index)));
    }

    // ---- bank card check: cardNo -> {stat, validated, bank, cardType, key, messages} ----
    static JSONObject checkBankCard(String cardNo, JSONObject bins) {
        String no = cardNo == null ? "" : cardNo.replace(" ", "");
        String error = null, bank = "", cardType = "";
        if (!no.matches("\\d{16,19}")) {
            error = "CARD_NO_LENGTH_ERROR";
        } else if (!luhn(no)) {
            error = "CARD_LUHN_CHECK_FAILED";
        } else {
            JSONObject bin = bins.getJSONObject(no.substring(0, 6));
            if (bin == null) {
                error = "CARD_BIN_NOT_MATCH";
            } else {
                bank = bin.getString("bank");
                cardType = bin.getString("cardType");
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("cardType", cardType);
        out.put("bank", bank);
        out.put("key", no);
        JSONArray messages = new JSONArray();
        if (error != null) {
            JSONObject m = new JSONObject(true);
            m.put("errorCodes", error);
            m.put("name", "cardNo");
            messages.add(m);
        }
        out.put("messages", messages);
        out.put("validated", error == null);
        out.put("stat", "ok");
        return out;
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    // ---- images ----

    /** Decodes base64 (plain, wrapped, URL-safe or a data: URI) into an image; null if it is none. */
    static BufferedImage decode(String b64) {
        if (isEmpty(b64)) return null;
        try {
            String s = b64.trim();
            int comma = s.indexOf(',');
            if (s.startsWith("data:") && comma > 0) s = s.substring(comma + 1);
            s = s.replaceAll("\\s", "");
            byte[] bytes = (s.indexOf('-') >= 0 || s.indexOf('_') >= 0)
                    ? Base64.getUrlDecoder().decode(s) : Base64.getDecoder().decode(s);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            return img != null && img.getWidth() > 0 && img.getHeight() > 0 ? img : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Mean of 0.299R + 0.587G + 0.114B over the whole image, 0..255. */
    static double meanGray(BufferedImage img) {
        double sum = 0;
        for (double[] p : shrink(img)) sum += gray(p);
        return sum / (SIDE * SIDE);
    }

    /** 1 for the same picture; about (colour closeness + gray correlation + histogram overlap) / 3. */
    static double similarity(BufferedImage a, BufferedImage b) {
        double[][] pa = shrink(a), pb = shrink(b);
        int n = pa.length;
        double sq = 0;
        double[] ga = new double[n], gb = new double[n];
        int[] ha = new int[64], hb = new int[64];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                double d = pa[i][c] - pb[i][c];
                sq += d * d;
            }
            ga[i] = gray(pa[i]);
            gb[i] = gray(pb[i]);
            ha[bin(pa[i])]++;
            hb[bin(pb[i])]++;
        }
        double colour = 1 - Math.sqrt(sq / (n * 3)) / 255;
        int common = 0;
        for (int k = 0; k < 64; k++) common += Math.min(ha[k], hb[k]);
        double histogram = common / (double) n;
        return Math.max(0, Math.min(1, (colour + correlation(ga, gb) + histogram) / 3));
    }

    /** Pearson correlation clamped to 0..1; two flat images count as the same structure. */
    private static double correlation(double[] x, double[] y) {
        double mx = 0, my = 0;
        for (int i = 0; i < x.length; i++) {
            mx += x[i];
            my += y[i];
        }
        mx /= x.length;
        my /= y.length;
        double vx = 0, vy = 0, cov = 0;
        for (int i = 0; i < x.length; i++) {
            vx += (x[i] - mx) * (x[i] - mx);
            vy += (y[i] - my) * (y[i] - my);
            cov += (x[i] - mx) * (y[i] - my);
        }
        double flat = 1e-6 * x.length;
        if (vx < flat && vy < flat) return 1;
        if (vx < flat || vy < flat) return 0;
        return Math.max(0, cov / Math.sqrt(vx * vy));
    }

    /** Box-averages the image down to SIDE x SIDE RGB cells. */
    private static double[][] shrink(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        double[][] cells = new double[SIDE * SIDE][3];
        for (int cy = 0; cy < SIDE; cy++) {
            int y0 = cy * h / SIDE, y1 = Math.max(y0 + 1, (cy + 1) * h / SIDE);
            for (int cx = 0; cx < SIDE; cx++) {
                int x0 = cx * w / SIDE, x1 = Math.max(x0 + 1, (cx + 1) * w / SIDE);
                double r = 0, g = 0, b = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int rgb = img.getRGB(x, y);
                        r += (rgb >> 16) & 0xff;
                        g += (rgb >> 8) & 0xff;
                        b += rgb & 0xff;
                    }
                }
                int count = (x1 - x0) * (y1 - y0);
                cells[cy * SIDE + cx] = new double[]{r / count, g / count, b / count};
            }
        }
        return cells;
    }

    private static double gray(double[] p) {
        return 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
    }

    private static int bin(double[] p) {
        return ((int) p[0] >> 6) * 16 + ((int) p[1] >> 6) * 4 + ((int) p[2] >> 6);
    }

    static String first(JSONObject in, String... keys) {
        for (String k : keys) {
            String v = in.getString(k);
            if (!isEmpty(v)) return v;
        }
        return "";
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
