/*
 * StubServer: a small working replacement of the app's server(s), for runs and tests on this
 * machine. It listens on 127.0.0.1 only and serves every path the app names (NetConstants), so
 * that with the app's server setting pointed at origin() each request keeps its path:
 *
 *   /srhypt/...                            the app's service (users, SMS codes, unlock requests,
 *                                          records, OCR counts, feedback, agreement/help pages);
 *                                          /srhypt/api/v1/X and /srhypt/X are the same endpoint
 *   /appInterface/queryLastestApp.action   the latest app version; /cdn/app-release.apk its file
 *   /tdrface/facecompare, /api/predict/ocr_train_ticket, /ocrservice/airItinerary,
 *   /validateAndCacheCardInfo.json         outside services, see OuterServices
 *
 * State lives in memory (users, tokens, SMS codes, records, OCR counts, feedback); the locked SIM
 * cards, frozen bank cards, seeded users and the version entry come from the classpath resource
 * server/data.json. SMS is a carrier service: no SMS is sent; the code is kept (smsCode) and
 * printed to System.out. Calls that need a login read the refresh token from the HTTP header
 * "Authorization" and answer resultCode 2206 without a valid one.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-fA-F]{64}");
    private static final String[] STATUS_DESC = {"已提交", "验证失败", "处理中", "已申请", "已拒绝", "已解封"};
    private static final String APK_PATH = "/cdn/app-release.apk";
    private static final List<String> OPEN = Arrays.asList("/authCode/smsYzm", "/users/register",
            "/users/login", "/users/logout", "/users/resetPwd");
    private static final List<String> AUTHED = Arrays.asList("/users/modifyPwd", "/suggestion/add",
            "/agreement/appendAgreeForUser", "/unlockAuth/getUnlockDatas", "/unlockAuth/userUnlockRecords",
            "/unlockAuth/getFtData", "/unlockAuth/unlockAuthRequestExt", "/unlockAuth/unlockAuthRequest",
            "/unlockAuth/unlockResult", "/unlockAuth/getOCRTimes", "/unlockAuth/updateOCRTimes",
            "/unlockAuth/OCRAuthRequest");
    private static final List<String> WITH_ARG = Arrays.asList("/authCode/smsYzm", "/unlockAuth/getFtData",
            "/unlockAuth/getOCRTimes", "/unlockAuth/updateOCRTimes", "/unlockAuth/unlockResult");

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    private final byte[] apk;
    private final SecureRandom random = new SecureRandom();

    // in-memory state, guarded by "this"
    private final Map<String, String> smsCodes = new HashMap<>();             // mobile -> code
    private final Map<String, JSONObject> users = new LinkedHashMap<>();      // uuid -> user
    private final Map<String, String> tokens = new HashMap<>();               // refresh token -> uuid
    private final Map<String, JSONObject> records = new LinkedHashMap<>();    // businessSN -> record
    private final Map<String, String> recordUser = new HashMap<>();           // businessSN -> uuid
    private final Map<String, JSONObject> recordOwner = new HashMap<>();      // businessSN -> data owner
    private final Map<String, Integer> ocrTimes = new HashMap<>();            // businessSN -> count
    private final List<JSONObject> suggestions = new ArrayList<>();
    private JSONObject latestApp;
    private int serial;
    private final Map<String, String> rawNext = new HashMap<>();              // path part -> raw reply body

    // ------------------------------------------------------------------ life cycle and test API

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.origin());
        Thread.currentThread().join(); // serve until the process is ended
    }

    private StubServer(int port) throws IOException {
        data = loadData();
        latestApp = data.getJSONObject("latestApp");
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = copy((JSONObject) o);
            users.put(u.getString("uuid"), u);
        }
        apk = makeApk();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        log("listening on " + origin());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code issued for this mobile and not used yet, or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** A copy of the record under this businessSN, or null. */
    public synchronized JSONObject record(String businessSN) {
        JSONObject r = records.get(businessSN);
        return r == null ? null : copy(r);
    }

    public synchronized int ocrTimes(String businessSN) {
        return ocrTimes.getOrDefault(businessSN, 0);
    }

    public synchronized void setOcrTimes(String businessSN, int times) {
        ocrTimes.put(businessSN, times);
    }

    /** Copies of the feedback stored so far: uuid, mobile, content, time. */
    public synchronized List<JSONObject> suggestions() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : suggestions) out.add(copy(s));
        return out;
    }

    /** Replaces the version entry that queryLastestApp answers. */
    public synchronized void setLatestApp(String versionName, int versionCode, int isForceUpdate, String newCharacter) {
        latestApp = new JSONObject(true);
        latestApp.put("lastVersionName", versionName);
        latestApp.put("lastVersionCode", versionCode);
        latestApp.put("isForceUpdate", isForceUpdate);
        latestApp.put("newCharacter", newCharacter);
    }

    /** Drops the version entry: queryLastestApp then answers an error entry. */
    public synchronized void removeLatestApp() {
        latestApp = null;
    }

    /**
     * Adds a record for the registered user with this mobile (as if verified earlier): type 1 uses
     * the first locked SIM card of the user's ID number, else the user's own mobile; type 2 the
     * first frozen bank card, else a blank card. Returns its businessSN.
     */
    public synchronized String addRecord(String userMobile, int type, int businessStatus) {
        JSONObject user = userBy("mobile", userMobile);
        if (user == null) throw new IllegalArgumentException("no user with mobile " + userMobile);
        JSONObject owner = ownerBy(user.getString("idNumber"));
        JSONArray items = owner == null ? null : owner.getJSONArray(type == 2 ? "bankCards" : "sims");
        JSONObject item = items == null || items.isEmpty() ? null : items.getJSONObject(0);
        JSONObject rec = newRecord(type, user.getString("idNumber"), user.getString("name"));
        if (type == 2) {
            rec.put("cardNumber", item == null ? "6222020000000000000" : item.getString("cardNumber"));
            rec.put("cardBank", item == null ? "" : item.getString("bankName"));
        } else {
            rec.put("mobile", item == null ? userMobile : item.getString("mobile"));
            rec.put("carrierNo", item == null ? 0 : item.getIntValue("carrier"));
        }
        setStatus(rec, businessStatus, "", "", "");
        store(rec, user, owner);
        return rec.getString("businessSN");
    }

    /** The next request whose path contains pathPart gets this raw text (say "" or "oops") as its reply. */
    public synchronized void answerNext(String pathPart, String rawBody) {
        rawNext.put(pathPart, rawBody);
    }

    private synchronized String takeRaw(String path) {
        for (String part : rawNext.keySet()) {
            if (path.contains(part)) return rawNext.remove(part);
        }
        return null;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String raw = takeRaw(ex.getRequestURI().getPath());
            r = raw != null ? new Reply(200, "text/plain; charset=utf-8", raw.getBytes(StandardCharsets.UTF_8)) : route(ex.getRequestURI(), body, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            r = json(500, err(-2, "服务器内部错误"));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || r.body.length == 0;
        ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
        ex.close();
    }

    private Reply route(URI uri, String body, String auth) {
        String path = uri.getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.startsWith("/srhypt/")) return service(path.substring("/srhypt".length()), body, auth);
        switch (path) {
            case "/appInterface/queryLastestApp.action":
                return json(200, queryLatestApp(body));
            case APK_PATH:
                return new Reply(200, "application/vnd.android.package-archive", apk);
            case "/validateAndCacheCardInfo.json":
                return json(200, OuterServices.checkBankCard(queryParam(uri, "cardNo"), data.getJSONObject("cardBins")));
            default:
                break;
        }
        JSONObject in = parse(body);
        switch (path) {
            case "/tdrface/facecompare":
                return json(200, OuterServices.faceCompare(in == null ? new JSONObject() : in));
            case "/api/predict/ocr_train_ticket":
                return json(200, OuterServices.trainTicket(in == null ? new JSONObject() : in, data));
            case "/ocrservice/airItinerary":
                return json(200, OuterServices.airItinerary(in == null ? new JSONObject() : in, data));
            default:
                return json(404, err(404, "没有这个地址: " + path));
        }
    }

    /** The app's service; p is the path after /srhypt, with or without /api/v1. */
    private Reply service(String p, String body, String auth) {
        if (p.startsWith("/api/v1/")) p = p.substring("/api/v1".length());
        switch (p) {
            case "/agreement/view/user":
                return html("用户服务协议", "本协议是您与本服务之间关于注册、登录和使用本应用的约定。请您在注册前仔细阅读。");
            case "/agreement/view/privacy":
                return html("用户隐私政策", "我们仅为完成身份核验和解封、解冻业务收集您的姓名、身份证号、手机号和人脸照片。");
            case "/help/fqa":
                return html("常见问题", "问：手机卡为什么会被封停？<br>答：号码被判定存在风险时会被暂停服务，可在本应用中核验身份后申请解封。");
            default:
                break;
        }
        String arg = "";
        for (String prefix : WITH_ARG) {
            if (p.startsWith(prefix + "/")) {
                arg = p.substring(prefix.length() + 1);
                p = prefix;
                break;
            }
        }
        if (!OPEN.contains(p) && !AUTHED.contains(p)) return json(404, err(404, "没有这个地址: /srhypt" + p));
        JSONObject in = parse(body);
        if (in == null) return json(200, err(1001, "请求格式错误"));
        synchronized (this) {
            switch (p) {
                case "/authCode/smsYzm":
                    return json(200, sendSmsCode(arg));
                case "/users/register":
                    return json(200, register(in));
                case "/users/login":
                    return json(200, login(in));
                case "/users/logout":
                    tokens.remove(bare(auth));
                    return json(200, ok(null));
                case "/users/resetPwd":
                    return json(200, resetPwd(in));
                default:
                    break;
            }
            JSONObject user = users.get(tokens.get(bare(auth)));
            if (user == null) return json(200, err(2206, "登录已失效，请重新登录"));
            return json(200, authed(p, arg, in, user));
        }
    }

    private JSONObject authed(String p, String arg, JSONObject in, JSONObject user) {
        switch (p) {
            case "/users/modifyPwd":
                return modifyPwd(in, user);
            case "/suggestion/add":
                return addSuggestion(in, user);
            case "/agreement/appendAgreeForUser":
                user.put("agreeFlag", true);
                return ok(null);
            case "/unlockAuth/getUnlockDatas":
                return unlockDatas(in, user);
            case "/unlockAuth/userUnlockRecords":
                return unlockRecords(in, user);
            case "/unlockAuth/getFtData":
                return ftData(arg);
            case "/unlockAuth/unlockAuthRequestExt":
            case "/unlockAuth/unlockAuthRequest":
                return unlockAuthRequest(in, user);
            default:
                break;
        }
        // the rest name a record of this user by businessSN
        String sn = p.equals("/unlockAuth/OCRAuthRequest") ? in.getString("businessSN") : arg;
        JSONObject rec = sn == null ? null : records.get(sn);
        if (rec == null || !user.getString("uuid").equals(recordUser.get(sn))) return err(2310, "业务流水号不存在");
        switch (p) {
            case "/unlockAuth/getOCRTimes":
                return ok(ocrTimes.getOrDefault(sn, 0));
            case "/unlockAuth/updateOCRTimes":
                ocrTimes.put(sn, ocrTimes.getOrDefault(sn, 0) + 1);
                return ok(ocrTimes.get(sn));
            case "/unlockAuth/OCRAuthRequest":
                return ocrAuthRequest(in, rec, recordOwner.get(sn));
            default: // unlockResult
                return ok(copy(rec));
        }
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject sendSmsCode(String mobile) {
        if (!MOBILE.matcher(mobile).matches()) return err(1002, "手机号格式有误");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        log("SMS code for " + mobile + ": " + code);
        return ok(null);
    }

    /** Request keys: idNumber, idName, password (SHA-256 hex), mobile, securityCode, agreeFlag. */
    private JSONObject register(JSONObject in) {
        String idNumber = str(in, "idNumber").toUpperCase(), name = str(in, "idName");
        String mobile = str(in, "mobile"), password = str(in, "password");
        JSONObject bad = checkForm(idNumber, name, mobile, password);
        if (bad == null) bad = checkSmsCode(mobile, str(in, "securityCode"));
        if (bad != null) return bad;
        if (userBy("idNumber", idNumber) != null) return err(2202, "该身份证号已注册");
        if (userBy("mobile", mobile) != null) return err(2207, "该手机号已注册");
        smsCodes.remove(mobile);
        JSONObject u = new JSONObject(true);
        u.put("uuid", UUID.randomUUID().toString());
        u.put("idNumber", idNumber);
        u.put("name", name);
        u.put("mobile", mobile);
        u.put("password", password.toLowerCase());
        u.put("agreeFlag", in.getBooleanValue("agreeFlag"));
        users.put(u.getString("uuid"), u);
        log("registered " + mobile + " " + name);
        return ok(null);
    }

    /** Request keys: loginName (or mobile / userName / idNumber), password (SHA-256 hex). */
    private JSONObject login(JSONObject in) {
        String name = OuterServices.first(in, "loginName", "mobile", "userName", "account", "idNumber").trim();
        JSONObject u = userBy("mobile", name);
        if (u == null) u = userBy("idNumber", name.toUpperCase());
        if (u == null || !u.getString("password").equalsIgnoreCase(str(in, "password"))) {
            return err(2205, "用户名或密码错误");
        }
        String token = hex(randomBytes(16));
        tokens.put(token, u.getString("uuid"));
        JSONObject d = new JSONObject(true);
        d.put("uuid", u.getString("uuid"));
        d.put("IDNumber", u.getString("idNumber"));
        d.put("name", u.getString("name"));
        d.put("mobile", u.getString("mobile"));
        d.put("refreshToken", token);
        log("login " + u.getString("mobile"));
        return ok(d);
    }

    /** Request keys: idNumber, idName, password (the new one), mobile, securityCode. */
    private JSONObject resetPwd(JSONObject in) {
        String idNumber = str(in, "idNumber").toUpperCase(), name = str(in, "idName");
        String mobile = str(in, "mobile"), password = str(in, "password");
        JSONObject bad = checkForm(idNumber, name, mobile, password);
        if (bad == null) bad = checkSmsCode(mobile, str(in, "securityCode"));
        if (bad != null) return bad;
        JSONObject u = userBy("idNumber", idNumber);
        if (u == null) return err(2201, "该身份证号未注册");
        if (!u.getString("mobile").equals(mobile)) return err(2208, "手机号与注册手机号不一致");
        if (!u.getString("name").equals(name)) return err(2209, "姓名与注册姓名不一致");
        smsCodes.remove(mobile);
        u.put("password", password.toLowerCase());
        tokens.values().removeIf(uuid -> uuid.equals(u.getString("uuid"))); // old sessions end
        log("password reset for " + mobile);
        return ok(null);
    }

    /** Request keys: oldPassword, newPassword (SHA-256 hex). */
    private JSONObject modifyPwd(JSONObject in, JSONObject user) {
        if (!user.getString("password").equalsIgnoreCase(str(in, "oldPassword"))) return err(2203, "原密码错误");
        String password = str(in, "newPassword");
        if (!SHA256_HEX.matcher(password).matches()) return err(1002, "密码格式有误");
        user.put("password", password.toLowerCase());
        return ok(null);
    }

    /** Request key: content (also read: suggestion, text, message, feedback). */
    private JSONObject addSuggestion(JSONObject in, JSONObject user) {
        String content = OuterServices.first(in, "content", "suggestion", "text", "message", "feedback").trim();
        if (content.isEmpty()) return err(1002, "反馈内容不能为空");
        JSONObject s = new JSONObject(true);
        s.put("uuid", user.getString("uuid"));
        s.put("mobile", user.getString("mobile"));
        s.put("content", content);
        s.put("time", System.currentTimeMillis());
        suggestions.add(s);
        log("feedback from " + user.getString("mobile") + ": " + content);
        return ok(null);
    }

    private JSONObject checkForm(String idNumber, String name, String mobile, String password) {
        if (name.isEmpty() || name.length() > 30) return err(1002, "姓名格式有误");
        if (!isIdNumber(idNumber)) return err(1002, "身份证号格式有误");
        if (!MOBILE.matcher(mobile).matches()) return err(1002, "手机号格式有误");
        if (!SHA256_HEX.matcher(password).matches()) return err(1002, "密码格式有误");
        return null;
    }

    /** A code stays valid until it is used or a newer one is issued for the mobile. */
    private JSONObject checkSmsCode(String mobile, String code) {
        String expected = smsCodes.get(mobile);
        if (expected == null) return err(2102, "验证码已失效，请重新获取");
        if (!expected.equals(code)) return err(2101, "验证码错误");
        return null;
    }

    /** 18-character resident ID number with its check digit. */
    static boolean isIdNumber(String id) {
        if (!id.matches("\\d{17}[0-9X]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    // ------------------------------------------------------------------ locked items and records

    /** Pending items of the user's ID number: locked SIM cards / frozen bank cards, type 0 = both. */
    private JSONObject unlockDatas(JSONObject in, JSONObject user) {
        int type = in.getIntValue("type");
        List<JSONObject> list = new ArrayList<>();
        JSONObject owner = ownerBy(user.getString("idNumber"));
        if (owner != null) {
            if (type != 2) {
                for (Object o : owner.getJSONArray("sims")) {
                    JSONObject sim = (JSONObject) o;
                    if (inProgress(1, sim.getString("mobile"))) continue;
                    JSONObject d = new JSONObject(true);
                    d.put("type", 1);
                    d.put("mobile", sim.getString("mobile"));
                    d.put("carrierNo", sim.getIntValue("carrier"));
                    d.put("businessStatus", -1);
                    d.put("statusDesc", "已封停");
                    list.add(d);
                }
            }
            if (type != 1) {
                for (Object o : owner.getJSONArray("bankCards")) {
                    JSONObject card = (JSONObject) o;
                    if (inProgress(2, card.getString("cardNumber"))) continue;
                    JSONObject d = new JSONObject(true);
                    d.put("type", 2);
                    d.put("cardNumber", card.getString("cardNumber"));
                    d.put("cardBank", card.getString("bankName"));
                    d.put("businessStatus", -1);
                    d.put("statusDesc", "已冻结");
                    list.add(d);
                }
            }
        }
        return ok(page(list, in));
    }

    /** An item with a request under way or done (status 2, 3 or 5) is no longer pending. */
    private boolean inProgress(int type, String number) {
        for (JSONObject r : records.values()) {
            int s = r.getIntValue("businessStatus");
            String n = r.getString(type == 1 ? "mobile" : "cardNumber");
            if (r.getIntValue("type") == type && number.equals(n) && (s == 2 || s == 3 || s == 5)) return true;
        }
        return false;
    }

    /** The logged-in user's records, newest first, type 0 = both. */
    private JSONObject unlockRecords(JSONObject in, JSONObject user) {
        int type = in.getIntValue("type");
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : records.entrySet()) {
            JSONObject r = e.getValue();
            if (user.getString("uuid").equals(recordUser.get(e.getKey())) && (type == 0 || r.getIntValue("type") == type)) {
                list.add(copy(r));
            }
        }
        Collections.reverse(list);
        return ok(page(list, in));
    }

    private static JSONObject page(List<JSONObject> list, JSONObject in) {
        int start = Math.max(0, in.getIntValue("startIndex"));
        int size = in.getIntValue("size") > 0 ? Math.min(100, in.getIntValue("size")) : 10;
        List<JSONObject> part = start >= list.size() ? new ArrayList<>() : list.subList(start, Math.min(list.size(), start + size));
        JSONObject d = new JSONObject(true);
        d.put("totalCounter", list.size());
        d.put("respCounter", part.size());
        d.put("datas", new JSONArray(new ArrayList<>(part)));
        return d;
    }

    /** The locked SIM card of this mobile; the owner's ID number and name come back masked. */
    private JSONObject ftData(String mobile) {
        JSONObject[] found = findSim(mobile);
        if (found == null) return err(2305, "未查询到该号码的封停信息");
        JSONObject owner = found[0], sim = found[1], d = new JSONObject(true);
        String id = owner.getString("idNumber"), name = owner.getString("name");
        d.put("mobile", mobile);
        d.put("carrierNo", sim.getIntValue("carrier"));
        d.put("iccid", sim.getString("iccid"));
        d.put("accountType", sim.getIntValue("accountType"));
        d.put("idNumber", id.substring(0, 4) + "**********" + id.substring(14));
        d.put("idName", name.substring(0, 1) + "*" + (name.length() > 2 ? name.substring(name.length() - 1) : ""));
        return ok(d);
    }

    /**
     * Request keys: idNumber, idName, type (1 SIM card, 2 bank card), image1 (base64 face crop),
     * position, positionAddress, cityCode, areaCode; type 1: mobile, carrierNo, iccid (the last 4
     * of the card's ICCID); type 2: cardNumber, cardBank. Records a new businessSN for the user and
     * decides: unknown item 4104, not the owner 4102, ICCID mismatch 4103, no face on file 4001
     * (all status 1), else status 2.
     */
    private JSONObject unlockAuthRequest(JSONObject in, JSONObject user) {
        int type = in.getIntValue("type") == 2 ? 2 : 1;
        String idNumber = str(in, "idNumber").toUpperCase(), idName = str(in, "idName");
        if (idNumber.isEmpty() || idName.isEmpty()) return err(1001, "缺少身份信息");
        if (str(in, "image1").isEmpty()) return err(1001, "缺少人脸照片");
        JSONObject rec = newRecord(type, idNumber, idName);
        JSONObject[] found;
        if (type == 1) {
            String mobile = str(in, "mobile");
            found = findSim(mobile);
            rec.put("mobile", mobile);
            rec.put("carrierNo", found == null ? 0 : found[1].getIntValue("carrier"));
        } else {
            String cardNumber = str(in, "cardNumber").replace(" ", "");
            found = findCard(cardNumber);
            rec.put("cardNumber", cardNumber);
            rec.put("cardBank", found == null ? str(in, "cardBank") : found[1].getString("bankName"));
        }
        JSONObject owner = found == null ? null : found[0];
        String iccid = str(in, "iccid");
        if (found == null) {
            setStatus(rec, 1, "4104", type == 1 ? "未查询到该号码的封停信息" : "未查询到该银行卡的冻结信息", "请核对后重新提交");
        } else if (!owner.getString("idNumber").equals(idNumber) || !owner.getString("name").equals(idName)) {
            setStatus(rec, 1, "4102", "身份信息与登记信息不符", type == 1 ? "请填写机主本人的姓名和身份证号" : "请填写持卡人本人的姓名和身份证号");
        } else if (type == 1 && !iccid.isEmpty() && !found[1].getString("iccid").toUpperCase().endsWith(iccid.toUpperCase())) {
            setStatus(rec, 1, "4103", "ICCID验证失败", "请核对ICCID后重新提交");
        } else if (!owner.getBooleanValue("faceOnFile")) {
            setStatus(rec, 1, "4001", "未查询到您的人脸信息", "请上传本人近期的火车票或机票行程单完成核验");
        } else {
            setStatus(rec, 2, "", "", "您的申请已提交，请耐心等待处理结果");
        }
        store(rec, user, owner);
        log("unlock request " + rec.getString("businessSN") + " -> status " + rec.getIntValue("businessStatus")
                + " " + rec.getString("failReasonCode"));
        return ok(copy(rec));
    }

    /**
     * Request keys: businessSN, imageType (0 train ticket, 1 air itinerary), image,
     * passengerName, passengerIdNumber (empty for train tickets), fromCityName, toCityName,
     * ticketTime, tripNumber. Only for a record that failed with 4001/4003/4005. The passenger
     * must be the owner of the record's item: the name must match, and the ID number too when one
     * is sent ('*' in it matches any digit) -> status 2; else status 1 with 4003 (4005 when the
     * ticket carries no name).
     */
    private JSONObject ocrAuthRequest(JSONObject in, JSONObject rec, JSONObject owner) {
        String code = rec.getString("failReasonCode");
        if (owner == null || rec.getIntValue("businessStatus") != 1
                || !Arrays.asList("4001", "4003", "4005").contains(code)) {
            return err(2312, "该业务无需票据核验");
        }
        String name = str(in, "passengerName"), id = str(in, "passengerIdNumber").toUpperCase();
        if (name.isEmpty()) {
            setStatus(rec, 1, "4005", "票据信息不完整", "请重新上传清晰的票据照片");
        } else if (!name.equals(owner.getString("name")) || (!id.isEmpty() && !idMatches(id, owner.getString("idNumber")))) {
            setStatus(rec, 1, "4003", "票据乘车人与登记信息不符", "请上传登记人本人的乘车票据");
        } else {
            setStatus(rec, 2, "", "", "票据核验通过，您的申请已提交，请耐心等待处理结果");
        }
        log("OCR auth " + rec.getString("businessSN") + " -> status " + rec.getIntValue("businessStatus"));
        return ok(copy(rec));
    }

    private static boolean idMatches(String masked, String id) {
        if (masked.length() != id.length()) return false;
        for (int i = 0; i < id.length(); i++) {
            if (masked.charAt(i) != '*' && masked.charAt(i) != id.charAt(i)) return false;
        }
        return true;
    }

    private JSONObject newRecord(int type, String idNumber, String idName) {
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject(true);
        r.put("businessSN", "SN" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + String.format("%04d", ++serial));
        r.put("type", type);
        r.put("idNumber", idNumber);
        r.put("idName", idName);
        r.put("businessTime", now);
        return r;
    }

    private static void setStatus(JSONObject rec, int status, String code, String reason, String tip) {
        rec.put("businessStatus", status);
        String desc = status >= 0 && status < STATUS_DESC.length ? STATUS_DESC[status] : "";
        rec.put("statusDesc", status == 5 && rec.getIntValue("type") == 2 ? "已解冻" : desc);
        rec.put("failReasonCode", code);
        rec.put("failReasonDesc", reason);
        rec.put("statusTipMessage", tip);
        rec.put("lastHandlerTime", System.currentTimeMillis());
    }

    private void store(JSONObject rec, JSONObject user, JSONObject owner) {
        String sn = rec.getString("businessSN");
        records.put(sn, rec);
        recordUser.put(sn, user.getString("uuid"));
        if (owner != null) recordOwner.put(sn, owner);
    }

    // ------------------------------------------------------------------ app update

    /** Reads {"request":[{"id","method","params":{type, os, customerID, clientVersion}}]}. */
    private synchronized JSONObject queryLatestApp(String body) {
        String id = null;
        try {
            JSONObject in = parse(body);
            JSONObject first = in == null ? null : in.getJSONArray("request").getJSONObject(0);
            JSONObject params = first == null ? null : first.getJSONObject("params");
            if (params == null) return appError(null, "E001", "无法识别的请求");
            id = first.getString("id");
            if (!"IdentityVerify".equals(params.getString("customerID"))) return appError(id, "E002", "未知的客户端");
        } catch (RuntimeException e) {
            return appError(id, "E001", "无法识别的请求");
        }
        if (latestApp == null) return appError(id, "E003", "暂无版本信息");
        JSONObject result = new JSONObject(true);
        result.put("lastVersionName", latestApp.getString("lastVersionName"));
        result.put("lastVersionCode", latestApp.getIntValue("lastVersionCode"));
        result.put("cdnUrl", origin() + APK_PATH);
        result.put("checksum", hex(digest("MD5", apk)));
        result.put("newCharacter", latestApp.getString("newCharacter"));
        result.put("clientSize", apk.length);
        result.put("isForceUpdate", latestApp.getIntValue("isForceUpdate"));
        JSONObject entry = new JSONObject(true);
        entry.put("id", id);
        entry.put("status", "01");
        entry.put("result", result);
        return resultList(entry);
    }

    private static JSONObject appError(String id, String code, String message) {
        JSONObject e = new JSONObject(true);
        e.put("errorCode", code);
        e.put("errorMessage", message);
        JSONObject errObject = new JSONObject(true);
        errObject.put("errorList", new JSONArray(Collections.singletonList(e)));
        JSONObject error = new JSONObject(true);
        error.put("errObject", errObject);
        JSONObject entry = new JSONObject(true);
        entry.put("id", id);
        entry.put("status", "02");
        entry.put("error", error);
        return resultList(entry);
    }

    private static JSONObject resultList(JSONObject entry) {
        JSONObject out = new JSONObject(true);
        out.put("resultList", new JSONArray(Collections.singletonList(entry)));
        return out;
    }

    /** The file at the cdn path: a small zip standing in for the release package. */
    private static byte[] makeApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The archive holds only this one text entry and no AndroidManifest.xml, so Android's
            // package installer will not accept it as an APK, unlike a real release package. The
            // checksum and clientSize that queryLatestApp reports are computed from these same
            // bytes, so a client can download and verify the file, but an install step after that
            // cannot succeed.
            ZipEntry e = new ZipEntry("README.txt");
            e.setTime(0);
            zip.putNextEntry(e);
            StringBuilder text = new StringBuilder("Stand-in update package served by StubServer.\n");
            for (int i = 0; i < 200; i++) text.append("line ").append(i).append('\n');
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ data and helpers

    private static JSONObject loadData() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/server/data.json")) {
            if (in == null) throw new IOException("server/data.json is not on the classpath");
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private JSONObject userBy(String key, String value) {
        for (JSONObject u : users.values()) {
            if (u.getString(key).equals(value)) return u;
        }
        return null;
    }

    private JSONObject ownerBy(String idNumber) {
        for (Object o : data.getJSONArray("owners")) {
            if (((JSONObject) o).getString("idNumber").equals(idNumber)) return (JSONObject) o;
        }
        return null;
    }

    /** {owner, sim} for a locked SIM card's mobile, or null. */
    private JSONObject[] findSim(String mobile) {
        return findItem("sims", "mobile", mobile);
    }

    /** {owner, card} for a frozen bank card's number, or null. */
    private JSONObject[] findCard(String cardNumber) {
        return findItem("bankCards", "cardNumber", cardNumber);
    }

    private JSONObject[] findItem(String list, String key, String value) {
        for (Object o : data.getJSONArray("owners")) {
            for (Object i : ((JSONObject) o).getJSONArray(list)) {
                if (((JSONObject) i).getString(key).equals(value)) return new JSONObject[]{(JSONObject) o, (JSONObject) i};
            }
        }
        return null;
    }

    private static JSONObject ok(Object respdata) {
        JSONObject o = new JSONObject(true);
        o.put("resultCode", 0);
        o.put("errorMsg", "");
        if (respdata != null) o.put("respdata", respdata);
        return o;
    }

    private static JSONObject err(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("resultCode", code);
        o.put("errorMsg", msg);
        return o;
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json;charset=utf-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String text) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        return new Reply(200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The body as a JSON object: empty body -> {}, anything else that is not an object -> null. */
    private static JSONObject parse(String body) {
        if (body == null || body.trim().isEmpty()) return new JSONObject();
        try {
            Object o = JSON.parse(body);
            return o instanceof JSONObject ? (JSONObject) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String queryParam(URI uri, String name) {
        String q = uri.getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String str(JSONObject in, String key) {
        String v = in.getString(key);
        return v == null ? "" : v.trim();
    }

    /** The token from "Authorization: <token>" (a "Bearer " prefix is accepted too). */
    private static String bare(String auth) {
        if (auth == null) return "";
        String a = auth.trim();
        return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : a;
    }

    private static JSONObject copy(JSONObject o) {
        return JSON.parseObject(o.toJSONString(), Feature.OrderedField);
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void log(String message) {
        System.out.println("[StubServer] " + message);
    }
}
