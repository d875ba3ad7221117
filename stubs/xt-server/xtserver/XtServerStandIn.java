/*
 * Stand-in for the XT platform server (sign-in, billing and content service), not the real one.
 * It exists for tests and examples only.
 */
package xtserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the XT platform server (sign-in, billing and content service), not the real one.
 * It listens on the loopback address and port of {@code ipAddress} in
 * {@code src/main/assets/xt_config.json} (read from the working directory) and answers the SDK's
 * form posts from in-memory state, always as HTTP 200 with a {@code {code, msg, data}} object;
 * unknown paths get 404. Content pages it hands out and any {@code *.apk} path are served on GET.
 * Lists come from {@code seed.json} beside this class; nothing outlives {@link #stop()}.
 * <p>
 * Billing never reports paid on its own: only {@link #markOrderPaid} and {@link #markRechargePaid}
 * do. Spend orders are numbered SO1, SO2, … and recharges RC1, RC2, … from each start.
 */
public final class XtServerStandIn {

    private static final int PAGE_SIZE = 10;
    /** Paths that answer an unknown token with 1001; the other paths answer code 0. */
    private static final Set<String> EXPIRE_1001 = Set.of("/user/getSubList", "/user/userPlayRegister",
            "/user/userPlayLogin", "/user/bindMobile", "/user/changeMobileFirst", "/user/changeMobile",
            "/user/changePassword", "/order/createSpendOrderNews");

    private static XtServerStandIn running;

    private final HttpServer http;
    private final String base;
    private final int gameId;
    private final String gameName;
    private final JSONObject seed;
    private final Map<String, Route> routes = new HashMap<>();
    private final Random random = new Random();

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** One-time tokens: R… password reset, M… pay-code change, P… pay. */
    private final Map<String, User> once = new HashMap<>();
    /** SMS codes by "mobile|type", and the last code sent to each mobile. */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> recharges = new HashMap<>();
    /** GET path → HTML of the content pages handed out. */
    private final Map<String, String> pages = new HashMap<>();
    private int subSeq;

    // Switches that tests set.
    private String updateLink;
    private JSONObject notice;
    private long openTime;
    private int indulgeCode;
    private int isReport = 1;
    private int idcardStatus;
    private int visitors;
    private int visitorTimeOut;

    /** Starts a fresh stand-in on the address of {@code xt_config.json}. */
    public static synchronized XtServerStandIn start() throws IOException {
        running = new XtServerStandIn(parse(new String(Files.readAllBytes(
                Paths.get("src/main/assets/xt_config.json")), UTF_8)));
        return running;
    }

    /** Stops the running stand-in, if any; its state is gone. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /** The base URL, e.g. {@code http://127.0.0.1:18080}. */
    public String baseUrl() {
        return base;
    }

    /** The last SMS code sent to this mobile, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return lastCodes.get(mobile);
    }

    /** Marks a spend order paid and applies the breakdown its payOrderNew recorded. */
    public synchronized void markOrderPaid(String ordernumber) {
        JSONObject order = orders.get(ordernumber);
        User u = users.get(order.optInt("user_id") - 1);
        JSONArray logs = new JSONArray();
        for (JSONObject item : list(order.optJSONArray("payList"))) {
            BigDecimal amount = dec(item.optString("pay_amount"));
            String code = item.optString("pay_code");
            String extendId = item.optString("pay_extend_id");
            if (amount.signum() == 0) {
                continue;
            }
            if (code.equals("moneypay")) {
                u.money = u.money.subtract(amount);
                record(u, "-" + money(amount), "消费", "expenditure", ordernumber);
            } else if (code.equals("couponpay")) {
                put(find(u.coupons, "id", extendId), "status", 2);
            } else if (code.equals("balancepay")) {
                JSONObject voucher = find(u.vouchers, "id", extendId);
                BigDecimal left = dec(voucher.optString("surplusbalance")).subtract(amount).max(BigDecimal.ZERO);
                put(voucher, "surplusbalance", money(left), "status", left.signum() == 0 ? 2 : 1);
            }
            logs.put(obj("paycodename", payName(code), "amount", money(amount),
                    "paynumber", ordernumber + "-" + (logs.length() + 1), "status", 1, "createtime", now()));
        }
        put(order, "status", 1, "payamount", order.optString("orderamount"), "order_pay_logs", logs);
    }

    /** Marks a wallet recharge paid and credits the wallet with its amount. */
    public synchronized void markRechargePaid(String ordernumber) {
        JSONObject recharge = put(recharges.get(ordernumber), "status", 1);
        User u = users.get(recharge.optInt("user_id") - 1);
        u.money = u.money.add(dec(recharge.optString("amount")));
        record(u, "+" + recharge.optString("amount"), "充值", "income", ordernumber);
    }

    /** Offers an update with this APK link; null offers none. Any *.apk path here serves a few bytes. */
    public synchronized void setUpdateLink(String apkUrl) {
        updateLink = apkUrl;
    }

    /** Sets the game notice shown after login, served at /notice/1. */
    public synchronized void setNotice(String title, String content) {
        notice = obj("title", title, "content", content, "href", base + "/notice/1");
        pages.put("/notice/1", html(title, content));
    }

    /** Until this Unix time in seconds (an int), userPlayLogin answers code 2 "not open yet" with it as first_time. */
    public synchronized void setServerOpenTime(long unixSeconds) {
        openTime = unixSeconds;
    }

    /** The inner code of getUserIndulgeNew (0 = may play); non-zero also makes orders answer 302. */
    public synchronized void setIndulgeCode(int code) {
        indulgeCode = code;
    }

    /**
     * The real-name fields of newRealname_find. A non-zero idcardStatus asks users without an ID
     * card to verify, and makes their orders answer 301.
     */
    public synchronized void setRealNamePolicy(int idcardStatus, int visitors, int visitorTimeOut) {
        this.idcardStatus = idcardStatus;
        this.visitors = visitors;
        this.visitorTimeOut = visitorTimeOut;
    }

    /** The is_report of newRealname_find for every user: 0 turns PI reporting on, 1 (default) off. */
    public synchronized void setReport(int isReport) {
        this.isReport = isReport;
    }

    /** Replies to this user's latest feedback: it shows as replied and unread in the 回复 list. */
    public synchronized void replyFeedback(String username, String reply) {
        List<JSONObject> opinions = named(username).opinions;
        put(opinions.get(opinions.size() - 1), "status", 1, "is_read", 0, "replymessage", reply, "replycreatetime", now());
    }

    /** Sets the status of the small account with this uid: 1 (as created) usable, 0 not. */
    public synchronized void setSubAccountStatus(String uid, int status) {
        for (User u : users) {
            for (JSONObject sub : u.subs) {
                if (sub.optString("uid").equals(uid)) {
                    put(sub, "status", status);
                }
            }
        }
    }

    /** Replaces a top-level seed entry ("app_discount", "payList", "coupons", …) for later answers. */
    public synchronized void setSeed(String name, Object value) {
        put(seed, name, value);
    }

    private XtServerStandIn(JSONObject config) throws IOException {
        base = config.optString("ipAddress");
        gameId = config.optInt("gameId");
        gameName = config.optString("gameName");
        try (InputStream in = XtServerStandIn.class.getResourceAsStream("seed.json")) {
            seed = parse(new String(in.readAllBytes(), UTF_8));
        }
        for (JSONObject s : seedList("users")) {
            User u = addUser(s.optString("username"), s.optString("password"), s.optString("mobile"));
            u.nickname = s.optString("nickname");
            u.payPassword = s.optString("pay_password");
            verify(u, s.optString("realname"), s.optString("idcard"));
            u.money = dec(s.optString("money"));
            u.vouchers.addAll(list(s.optJSONArray("vouchers")));
        }
        for (String name : new String[]{"articles", "sysActivities", "activities", "questions"}) {
            String path = name.equals("activities") ? "/activity/"
                    : name.equals("questions") ? "/question/" : "/article/";
            for (JSONObject item : seedList(name)) {
                pages.put(path + item.optInt("id"), html(item.optString("title"), item.optString("page")));
            }
        }
        routes();
        URI uri = URI.create(base);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- endpoints ----

    private void routes() {
        // Sign-in, registration, small accounts
        on("/user/login", q -> {
            User u = named(q.p("username"));
            if (u == null || u.password.isEmpty() || !u.password.equals(q.p("password"))) {
                throw fail("账号或密码错误");
            }
            return ok(account(issue(u)));
        });
        on("/user/register", q -> {
            String name = q.p("username");
            if (!name.matches("[A-Za-z][A-Za-z0-9]{5,14}")) {
                throw fail("用户名为字母开头的6-15位数字、字母组合");
            }
            if (named(name) != null) {
                throw fail("用户名已存在");
            }
            if (q.p("password").isEmpty()) {
                throw fail("请输入密码");
            }
            User u = addUser(name, q.p("password"), "");
            u.promoteId = q.n("promote_id");
            return env(1, "注册成功", account(issue(u)));
        });
        on("/user/getGenerateUsername", q -> {
            String name;
            do {
                name = "a" + (10000000 + random.nextInt(90000000));
            } while (named(name) != null);
            return ok(name);
        });
        on("/user/login_phone", q -> {
            String mobile = q.p("mobile");
            checkSms(mobile, "login_phone", q.p("sms_code"));
            User u = named(mobile);
            if (u == null) {
                u = addUser("m" + mobile, "", mobile);
                u.isPassword = 1;
                u.promoteId = q.n("promote_id");
            }
            return ok(account(issue(u)));
        });
        on("/Many/sendCode", q -> {
            String mobile = q.p("mobile");
            String type = q.p("type");
            if (!mobile.matches("1\\d{10}")) {
                throw fail("手机号码格式不正确");
            }
            if (type.equals("forgetcode") && named(mobile) == null) {
                throw fail("该手机号未注册");
            }
            String code = String.valueOf(100000 + random.nextInt(900000));
            smsCodes.put(mobile + "|" + type, code);
            lastCodes.put(mobile, code);
            System.out.println("[XT server stand-in] SMS code " + code + " for " + mobile + " (" + type + ")");
            return env(1, "验证码已发送", obj("status", 1, "verify", code, "msg", "验证码已发送"));
        });
        on("/user/setPassword", q -> {
            password(q.user(), q.p("password"));
            return done("设置成功");
        });
        on("/user/forgetCode", q -> {
            checkSms(q.p("mobile"), "forgetcode", q.p("sms_code"));
            return ok(obj("token", once("R", named(q.p("mobile")))));
        });
        on("/user/forgetPasswordNew", q -> {
            User u = useOnce("R", q.p("token"));
            checkSms(u.mobile, "forgetcode", q.p("sms_code"));
            password(u, q.p("password"));
            return done("重置密码成功");
        });
        on("/user/getSubList", q -> {
            User u = q.user();
            if (u.subs.isEmpty()) {
                throw fail("暂无小号");
            }
            for (JSONObject sub : u.subs) {
                put(sub, "pi", u.pi, "real_status", realStatus(u));
            }
            return ok(obj("first_user_play", u.firstUserPlay, "subList", new JSONArray(u.subs)));
        });
        on("/user/userPlayRegister", q -> {
            User u = q.user();
            int id = ++subSeq;
            u.subs.add(obj("id", id, "user_id", u.id, "game_id", gameId, "nickname", subNickname(q), "old_nickname", "",
                    "uid", String.valueOf(100000 + id), "status", 1, "createtime", now(), "is_transfer", 0,
                    "is_default", u.subs.isEmpty() ? 1 : 0, "mac", q.p("mac")));
            return done("创建成功");
        });
        on("/user/userPlayLogin", q -> {
            User u = q.user();
            JSONObject sub = sub(u, "uid", q.p("uid"));
            if (sub.optInt("status") != 1) {
                throw fail("当前小号不可用");
            }
            JSONObject info = obj("id", sub.optInt("id"), "game_id", gameId, "nickname", sub.optString("nickname"),
                    "uid", sub.optString("uid"), "user_play_token", token(), "idcard", u.idcard,
                    "realname", u.realname, "pi", u.pi, "real_status", realStatus(u));
            JSONObject data = obj("visitors", visitors, "first_time", openTime, "Info", info);
            return openTime > System.currentTimeMillis() / 1000 ? env(2, "暂未开服", data) : ok(data);
        });
        on("/user/LoginLayer", q -> {
            q.user().firstUserPlay = 1;
            return done("ok");
        });
        on("/user/newRealname_find", q -> {
            User u = q.user();
            return ok(obj("idcard_status", idcardStatus, "idcard", u.idcard, "realname", u.realname, "pi", u.pi,
                    "real_status", realStatus(u), "is_report", isReport, "visitor_time_out", visitorTimeOut,
                    "visitors", visitors, "type", 0));
        });
        on("/user/logout", q -> {
            tokens.remove(q.user().token);
            return done("已退出");
        });
        on("/user/getUserLogintimeSum", q -> {
            q.user();
            return done("ok");
        });
        on("/user/setUserPlayInfo", q -> {
            JSONObject role = new JSONObject(q.form);
            role.remove("token");
            put(sub(q.user(), "uid", q.p("uid")), "role", role);
            return done("角色信息已保存");
        });

        // Real name, anti-addiction, PI report, notice
        on("/user/getUserPi", q -> {
            User u = verify(q.user(), q.p("realname"), q.p("idcard"));
            return ok(obj("real_status", realStatus(u), "pi", u.pi));
        });
        on("/user/getUserIndulgeNew", q -> {
            q.user();
            return ok(obj("code", indulgeCode));
        });
        on("/user/real_report", q -> {
            q.user();
            return ok(obj("data_code", 1));
        });
        on("/Many/gameNotice", q -> {
            if (notice == null) {
                throw fail("当前游戏暂无公告！");
            }
            return ok(notice);
        });
        on("/user/getUserRename", q -> {
            User u = verify(q.user(), q.p("realname"), q.p("idcard"));
            return env(1, "认证成功", obj("realname", u.realname, "idcard", u.idcard));
        });

        // Account settings
        on("/user/bindMobile", q -> {
            User u = q.user();
            checkSms(q.p("mobile"), "bindMobile", q.p("sms_code"));
            u.mobile = freeMobile(u, q.p("mobile"));
            return done("绑定成功");
        });
        on("/user/changeMobileFirst", q -> {
            User u = q.user();
            if (!q.p("mobile").equals(u.mobile)) {
                throw fail("与绑定的手机号不一致");
            }
            checkSms(u.mobile, "changeMobileFirst", q.p("sms_code"));
            u.mobileChecked = true;
            return env(1, "验证成功", obj("status", 1));
        });
        on("/user/changeMobile", q -> {
            User u = q.user();
            if (!u.mobileChecked) {
                throw fail("请先验证原手机号");
            }
            checkSms(q.p("mobile"), "changeMobile", q.p("sms_code"));
            u.mobile = freeMobile(u, q.p("mobile"));
            u.mobileChecked = false;
            return done("更换成功");
        });
        on("/user/changePassword", q -> {
            User u = q.user();
            if (!u.password.equals(q.p("old_password"))) {
                throw fail("原密码错误");
            }
            if (!q.p("new_password").equals(q.p("new_again_password"))) {
                throw fail("两次输入的新密码不一致");
            }
            password(u, q.p("new_password"));
            return done("修改成功");
        });
        on("/user/changeNickName", q -> {
            User u = q.user();
            if (q.p("nickname").trim().isEmpty()) {
                throw fail("请输入昵称");
            }
            u.nickname = q.p("nickname");
            return env(1, "修改成功", account(u));
        });
        on("/user/modPaycode", q -> {
            User u = q.user();
            if (u.mobile.isEmpty() || !u.mobile.equals(q.p("mobile"))) {
                throw fail("与绑定的手机号不一致");
            }
            checkSms(u.mobile, "modPaycode", q.p("sms_code"));
            return ok(obj("token", once("M", u)));
        });
        on("/user/modPayPasswordNew", q -> {
            User u = q.user();
            if (useOnce("M", q.p("tokens")) != u) {
                throw fail("验证已失效，请重新获取验证码");
            }
            if (!q.p("pay_password").matches("\\d{6}")) {
                throw fail("安全密码必须为6位数字");
            }
            u.payPassword = q.p("pay_password");
            return env(1, "设置成功", account(u));
        });
        on("/user/userPlayCrt", q -> {
            JSONObject sub = sub(q.user(), "id", q.p("id"));
            put(sub, "old_nickname", sub.optString("nickname"), "nickname", subNickname(q));
            return done("修改成功");
        });
        on("/user/userPlayDel", q -> {
            User u = q.user();
            u.subs.remove(sub(u, "id", q.p("id")));
            return done("删除成功");
        });
        on("/user/userPlayTransfer", q -> {
            User u = q.user();
            JSONObject sub = sub(u, "id", q.p("id"));
            // is_all is the row's current flag: 0 makes it the only default, 1 clears it.
            boolean makeDefault = q.p("is_all").equals("0");
            if (makeDefault) {
                u.subs.forEach(other -> put(other, "is_default", 0));
            }
            put(sub, "is_default", makeDefault ? 1 : 0);
            return done("设置成功");
        });

        // In-game purchase
        on("/order/createSpendOrderNews", q -> {
            User u = q.user();
            JSONObject sub = sub(u, "uid", q.p("uid"));
            if (idcardStatus != 0 && u.idcard.isEmpty()) {
                throw new Reply(301, "请先完成实名认证", null);
            }
            if (indulgeCode != 0) {
                throw new Reply(302, "您今日的游戏时长已达上限", null);
            }
            if (dec(q.p("orderamount")).signum() <= 0) {
                throw fail("订单金额错误");
            }
            String number = "SO" + (orders.size() + 1);
            orders.put(number, obj("ordernumber", number, "user_id", u.id, "uid", sub.optString("uid"),
                    "nickname", sub.optString("nickname"), "cpnumber", q.p("cpnumber"), "game_id", gameId,
                    "game_name", gameName, "gamename", gameName, "icon", "", "orderamount", q.p("orderamount"),
                    "payamount", "0.00", "status", 0, "created", System.currentTimeMillis() / 1000, "createtime", now(),
                    "order_goods", new JSONArray().put(obj("name", q.p("goods_name"), "details", q.p("goods_desc")))));
            return env(1, "下单成功", put(payLists(), "ordernumber", number, "game_icon", "",
                    "money", q.p("orderamount"), "welfare", "0.00", "balance", money(u.money),
                    "app_discount", seed.optJSONObject("app_discount")));
        });
        on("/pay/getVouchersList", q -> tickets(q, q.user().vouchers, v -> ticketType(v) == 1));
        on("/pay/getCouponList", q -> tickets(q, q.user().coupons, c -> ticketType(c) == 1
                && dec(c.optString("startfee")).compareTo(dec(q.p("orderamount"))) <= 0));
        on("/pay/checkFreePassword", q -> ok(obj("status", q.user().free)));
        on("/pay/checkPayPassword", q -> {
            User u = q.user();
            if (u.payPassword.isEmpty() || !u.payPassword.equals(q.p("pay_password"))) {
                throw fail("支付密码错误");
            }
            u.free = q.p("is_free").equals("1");
            return ok(obj("pay_token", once("P", u)));
        });
        on("/pay/payOrderNew", this::payOrder);
        on("/order/getSpendOrderStatus", q -> {
            JSONObject noStatus = obj("status", 0);
            return ok(obj("status", order(q.user(noStatus), q.p("ordernumber"), noStatus).optInt("status")));
        });
        on("/order/getPayList", q -> {
            q.user();
            return ok(payLists());
        });

        // Orders
        on("/order/getSpendOrder", q -> {
            User u = q.user();
            List<JSONObject> mine = filter(new ArrayList<>(orders.values()), o -> o.optInt("user_id") == u.id
                    && (q.p("user_play").isEmpty() || q.p("user_play").equals(o.optString("uid"))));
            Collections.reverse(mine);
            return ok(obj("orderList", page(mine, q)));
        });
        on("/order/getSpendOrderDetail", q -> ok(obj("orderInfo", order(q.user(), q.p("ordernumber"), null))));
        on("/order/operateOrder", q -> {
            JSONObject noStatus = obj("status", 0);
            JSONObject order = order(q.user(noStatus), q.p("ordernumber"), noStatus);
            if (order.optInt("status") != 0) {
                return env(0, "该订单不能取消", noStatus);
            }
            put(order, "status", 4);
            return env(1, "订单取消成功", obj("status", 1));
        });

        // Wallet
        on("/Parking/getUserInfo", q -> {
            User u = q.user();
            return ok(obj("money", money(u.money), "usablemoney", money(u.money), "welfare", "0.00",
                    "realname", u.realname, "idcard", u.idcard, "mobile", u.mobile));
        });
        on("/Parking/getParkingList", q -> {
            List<JSONObject> records = filter(q.user().records, r -> q.p("code").equals("all")
                    || q.p("code").equals(r.optString("transaction_money_records_type")));
            Collections.reverse(records);
            return ok(obj("list", page(records, q)));
        });
        on("/pay/rechargeParking", q -> {
            User u = q.user();
            BigDecimal amount = dec(q.p("amount"));
            if (amount.signum() <= 0 || !q.p("paycode").matches("wxpay|alipay")) {
                throw fail("请选择充值金额和支付方式");
            }
            String number = "RC" + (recharges.size() + 1);
            recharges.put(number, obj("ordernumber", number, "user_id", u.id, "amount", money(amount),
                    "paycode", q.p("paycode"), "status", 0));
            return ok(obj("paycode", q.p("paycode"), "ordernumber", number,
                    "from", "<p>钱包充值 " + number + "</p><p>金额 " + money(amount) + "</p>"));
        });
        on("/Parking/getRechargeOrderStatus", q -> {
            User u = q.user();
            JSONObject recharge = recharges.get(q.p("ordernumber"));
            if (recharge == null || recharge.optInt("user_id") != u.id) {
                throw fail("订单不存在");
            }
            return ok(obj("status", recharge.optInt("status"), "money", money(u.money)));
        });

        // Coupons and vouchers
        on("/cardvoucher/couponNumber", q -> ok(ticketCounts(q.user().coupons)));
        on("/cardvoucher/myCoupon", q -> ok(page(filter(q.user().coupons, c -> ticketType(c) == q.n("type")), q)));
        on("/cardvoucher/voucherNumber", q -> ok(ticketCounts(q.user().vouchers)));
        on("/cardvoucher/myVoucher", q -> {
            // The card reads usebalance as the voucher's amount and balance as what is left of it.
            List<JSONObject> vouchers = new ArrayList<>();
            for (JSONObject v : filter(q.user().vouchers, t -> ticketType(t) == q.n("type"))) {
                vouchers.add(put(parse(v.toString()), "usebalance", v.optString("balance"),
                        "balance", v.optString("surplusbalance")));
            }
            return ok(page(vouchers, q));
        });

        // My gifts: type 2 = usable, 1 = expired
        on("/Gift/getMyGiftTotal", q -> {
            User u = q.user();
            return ok(obj("not_total", filter(u.gifts, g -> !expired(g)).size(),
                    "use_total", filter(u.gifts, XtServerStandIn::expired).size()));
        });
        on("/Gift/getmyGiftList", q -> ok(obj("list",
                page(filter(q.user().gifts, g -> expired(g) == q.p("type").equals("1")), q))));

        // Menu badge and the game tab
        on("/Suspenballred/getRedBall", q -> {
            User u = q.user();
            int unread = 0;
            for (String name : new String[]{"articles", "sysActivities"}) {
                unread += filter(readMarked(u, name), m -> m.optInt("is_read") == 0).size();
            }
            int claimable = seed.optJSONArray("gifts").length() - u.gifts.size()
                    + seed.optJSONArray("coupons").length() - u.coupons.size();
            return ok(obj("tidings", unread, "gamedraw", claimable));
        });
        on("/Game/getGameCount", q -> {
            User u = q.user();
            return ok(obj("gift_total", seed.optJSONArray("gifts").length(), "gift_already_total", u.gifts.size(),
                    "ctivity_total", seed.optJSONArray("activities").length(),
                    "trading_total", seed.optJSONArray("trades").length(),
                    "coupon_total", seed.optJSONArray("coupons").length(), "coupon_already_total", u.coupons.size()));
        });
        on("/Transaction/preferentialNew", q -> {
            User u = q.user();
            List<JSONObject> coupons = seedList("coupons");
            for (JSONObject c : coupons) {
                put(c, "is_receive", claimed(u.coupons, c) ? 1 : 0);
            }
            return ok(obj("is_app_show", seed.optBoolean("is_app_show"), "list", page(coupons, q)));
        });
        on("/appcoupon/getCoupon", q -> {
            User u = q.user();
            JSONObject coupon = find(seedList("coupons"), "id", q.p("coupon_id"));
            if (claimed(u.coupons, coupon)) {
                throw fail("已领取过该优惠券");
            }
            u.coupons.add(put(coupon, "coupon_id", coupon.optInt("id"), "status", 1, "createtime", now()));
            return done("领取成功");
        });
        on("/Gift/getGiftList", q -> {
            User u = q.user();
            List<JSONObject> gifts = seedList("gifts");
            for (JSONObject g : gifts) {
                List<JSONObject> mine = filter(u.gifts, m -> m.optInt("id") == g.optInt("id"));
                put(g, "gift_status", mine.size(), "key", mine.isEmpty() ? "" : mine.get(0).optString("key"));
            }
            return ok(obj("total", gifts.size(), "list", page(gifts, q)));
        });
        on("/Gift/getGiftPost", q -> {
            User u = q.user();
            JSONObject gift = find(seedList("gifts"), "id", q.p("gift_id"));
            if (claimed(u.gifts, gift)) {
                throw fail("已领取过该礼包");
            }
            String key = "XT" + gift.optInt("id") + token().substring(0, 8).toUpperCase();
            u.gifts.add(put(gift, "key", key, "gift_status", 1));
            return env(1, "领取成功", obj("key", key));
        });
        on("/Activity/getActivityList", q -> ok(obj("giftList", page(seedList("activities"), q))));
        on("/Activity/getActivityContent", q -> ok(obj("href",
                base + "/activity/" + find(seedList("activities"), "id", q.p("activity_id")).optInt("id"))));
        on("/Transaction/getTransactionBannerDetil", q -> {
            q.user();
            List<JSONObject> trades = seedList("trades");
            return ok(obj("total", trades.size(), "list", page(trades, q)));
        });
        on("/Bt/getGameBtAppApply", q -> {
            User u = q.user();
            String uid = sub(u, "uid", q.p("uid")).optString("uid");
            long since = q.p("starttime").isEmpty() ? 0 : Long.parseLong(q.p("starttime"));
            BigDecimal sum = BigDecimal.ZERO;
            for (JSONObject o : orders.values()) {
                if (o.optInt("user_id") == u.id && o.optString("uid").equals(uid) && o.optInt("status") == 1
                        && o.optLong("created") >= since) {
                    sum = sum.add(dec(o.optString("orderamount")));
                }
            }
            return ok(obj("money", money(sum)));
        });
        on("/Bt/setBtcreate", q -> {
            sub(q.user(), "uid", q.p("uid"));
            if (dec(q.p("recharge_money")).signum() <= 0) {
                throw fail("充值金额不足，无法申请");
            }
            return done("申请已提交");
        });

        // Welfare
        on("/cardvoucher/welfare", q -> ok(seed.optJSONArray("welfare")));

        // Messages: the tab badges post without user_play and always read data.total/readTotal
        on("/articles/getMessage", q -> ok(readCounts(readMarked(q.user(noCounts()), "articles"), "articleList", q)));
        on("/articles/getMessageContent", q -> ok(obj("article",
                detail(markRead(q.user(), "articles", q.p("article_id")), "/article/"))));
        on("/articles/getSysActivity", q -> ok(readCounts(readMarked(q.user(noCounts()), "sysActivities"), "list", q)));
        on("/articles/getSysActivityContent", q -> ok(detail(markRead(q.user(), "sysActivities",
                q.p("article_id")), "/article/")));
        on("/articles/getOpinion", q -> {
            List<JSONObject> opinions = new ArrayList<>(q.user(noCounts()).opinions);
            Collections.reverse(opinions);
            return ok(readCounts(opinions, "opinionList", q));
        });
        on("/articles/getOpinionContent", q -> ok(obj("opinion",
                put(find(q.user().opinions, "id", q.p("opinion_id")), "is_read", 1))));

        // Customer service
        on("/articles/getQuestionType", q -> {
            q.user();
            return ok(obj("typeList", seed.optJSONArray("questionTypes")));
        });
        on("/articles/getQuestion", q -> {
            q.user();
            JSONArray questions = page(filter(seedList("questions"),
                    x -> x.optString("type_id").equals(q.p("type_id"))), q);
            // Unlike the other lists, QuestionListFragment knows the end only by a code other than 1.
            if (questions.length() == 0) {
                throw fail("没有更多数据了");
            }
            return ok(obj("questionList", questions));
        });
        on("/articles/getQuestionContent", q -> {
            q.user();
            return ok(obj("question", detail(find(seedList("questions"), "id", q.p("question_id")), "/question/")));
        });
        on("/articles/subOpinion", q -> {
            User u = q.user();
            if (q.p("message").trim().isEmpty()) {
                throw fail("请输入想反馈的问题");
            }
            // The user's own entry has nothing unread; a reply would set is_read 0 and status 1.
            u.opinions.add(obj("id", u.opinions.size() + 1, "message", q.p("message"), "createtime", now(),
                    "status", 0, "is_read", 1, "replymessage", "", "replycreatetime", ""));
            return done("反馈成功");
        });

        // Update check
        on("/Many/isUpdate", q -> {
            if (updateLink == null) {
                throw fail("no update");
            }
            return ok(obj("link", updateLink));
        });
    }

    /** Answers one wxpay/alipay link for an unpaid order, and [] only for one marked paid. */
    private JSONObject payOrder(Req q) throws JSONException {
        User u = q.user();
        String number = q.p("ordernumber");
        JSONObject order = order(u, number, null);
        if (order.optInt("status") == 1) {
            return env(1, "订单已支付", new JSONArray());
        }
        if (order.optInt("status") != 0) {
            throw fail("订单已关闭");
        }
        JSONArray payList = new JSONArray(q.p("payList").isEmpty() ? "[]" : q.p("payList"));
        String external = "wxpay";
        boolean wallet = false;
        for (JSONObject item : list(payList)) {
            String code = item.optString("pay_code");
            wallet |= code.matches("moneypay|balancepay") && dec(item.optString("pay_amount")).signum() > 0;
            external = code.matches("wxpay|alipay") ? code : external;
        }
        if (wallet && !u.free && useOnce("P", q.p("pay_token")) != u) {
            throw fail("请先验证支付密码");
        }
        put(order, "payList", payList);
        String shown = "<p>订单 " + number + "</p><p>金额 " + order.optString("orderamount") + "</p>";
        pages.put("/pay/qr/" + number, html("扫码支付", shown));
        String result = q.p("is_client").equals("1") ? base + "/pay/qr/" + number : shown;
        return ok(new JSONArray().put(obj("name", external, "result", result)));
    }

    // ---- state helpers ----

    private static final class User {
        final int id;
        final String username;
        String password;
        String mobile;
        String nickname;
        String token = "";
        String realname = "";
        String idcard = "";
        String pi = "";
        String payPassword = "";
        int promoteId;
        int isPassword;
        int firstUserPlay;
        boolean free;
        boolean mobileChecked;
        BigDecimal money = BigDecimal.ZERO;
        final List<JSONObject> subs = new ArrayList<>();
        final List<JSONObject> coupons = new ArrayList<>();
        final List<JSONObject> vouchers = new ArrayList<>();
        final List<JSONObject> gifts = new ArrayList<>();
        final List<JSONObject> records = new ArrayList<>();
        final List<JSONObject> opinions = new ArrayList<>();
        /** Read messages as list name + id. */
        final Set<String> read = new HashSet<>();

        User(int id, String username, String password, String mobile) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.mobile = mobile;
            this.nickname = username;
        }
    }

    private User addUser(String username, String password, String mobile) {
        User u = new User(users.size() + 1, username, password, mobile);
        users.add(u);
        return u;
    }

    /** The user with this username or bound mobile, or null. */
    private User named(String name) {
        for (User u : users) {
            if (u.username.equals(name) || (!u.mobile.isEmpty() && u.mobile.equals(name))) {
                return u;
            }
        }
        return null;
    }

    /** Replaces the user's main token with a new one. */
    private User issue(User u) {
        tokens.remove(u.token);
        u.token = token();
        tokens.put(u.token, u);
        return u;
    }

    /** The data of the answers parsed by Account.format, with the current token. */
    private JSONObject account(User u) {
        return obj("is_password", u.isPassword, "visitors", visitors, "userInfo", obj("id", u.id,
                "username", u.username, "token", u.token, "mobile", u.mobile, "nickname", u.nickname, "email", "",
                "score", 0, "idcard", u.idcard, "realname", u.realname, "portrait", "", "promote_id", u.promoteId,
                "expires_in", 0, "has_password", u.payPassword.isEmpty() ? 0 : 1));
    }

    private static void password(User u, String password) {
        if (password.isEmpty()) {
            throw fail("请输入密码");
        }
        u.password = password;
        u.isPassword = 0;
    }

    private User verify(User u, String realname, String idcard) {
        if (realname.trim().isEmpty() || idcard.trim().isEmpty()) {
            throw fail("请输入正确的姓名和身份证号");
        }
        u.realname = realname;
        u.idcard = idcard;
        u.pi = "PI" + Integer.toHexString((realname + idcard).hashCode());
        return u;
    }

    private static int realStatus(User u) {
        return u.idcard.isEmpty() ? 0 : 1;
    }

    private String freeMobile(User u, String mobile) {
        User owner = named(mobile);
        if (owner != null && owner != u) {
            throw fail("该手机号已被绑定");
        }
        return mobile;
    }

    private void checkSms(String mobile, String type, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(mobile + "|" + type))) {
            throw fail("验证码错误");
        }
    }

    private String once(String kind, User u) {
        String t = kind + token();
        once.put(t, u);
        return t;
    }

    private User useOnce(String kind, String t) {
        User u = t.startsWith(kind) ? once.remove(t) : null;
        if (u == null) {
            throw fail("验证已失效，请重新验证");
        }
        return u;
    }

    private static String subNickname(Req q) {
        String nickname = q.p("nickname");
        if (nickname.length() < 3 || nickname.length() > 12) {
            throw fail("小号昵称为3-12个字符");
        }
        return nickname;
    }

    private JSONObject sub(User u, String key, String value) {
        for (JSONObject sub : u.subs) {
            if (sub.optString(key).equals(value)) {
                return sub;
            }
        }
        throw fail("小号不存在");
    }

    private JSONObject order(User u, String number, Object dataOnFail) {
        JSONObject order = orders.get(number);
        if (order == null || order.optInt("user_id") != u.id) {
            throw new Reply(0, "订单不存在", dataOnFail);
        }
        return order;
    }

    private JSONObject payLists() {
        return obj("payList", seed.optJSONArray("payList"), "payListExtend", seed.optJSONArray("payListExtend"));
    }

    private String payName(String code) {
        for (String name : new String[]{"payList", "payListExtend"}) {
            for (JSONObject item : list(seed.optJSONArray(name))) {
                if (item.optString("pay_code").equals(code)) {
                    return item.optString("pay_code_name");
                }
            }
        }
        return code;
    }

    private void record(User u, String amount, String type, String kind, String number) {
        u.records.add(obj("id", u.records.size() + 1, "user_id", u.id, "amount", amount, "type", type,
                "transaction_money_records_type", kind, "title", type, "ordernumber", number, "createtime", now()));
    }

    /** 1 unused, 2 used (status 2), 3 expired: the type of coupons and vouchers. */
    private static int ticketType(JSONObject ticket) {
        return ticket.optInt("status") == 2 ? 2 : expired(ticket) ? 3 : 1;
    }

    private static JSONObject ticketCounts(List<JSONObject> tickets) {
        return obj("not_total", filter(tickets, t -> ticketType(t) == 1).size(),
                "use_total", filter(tickets, t -> ticketType(t) == 2).size(),
                "expire_total", filter(tickets, t -> ticketType(t) == 3).size());
    }

    private JSONObject tickets(Req q, List<JSONObject> tickets, Predicate<JSONObject> usable) {
        List<JSONObject> list = filter(tickets, usable);
        return ok(obj("total", list.size(), "list", page(list, q)));
    }

    private static boolean expired(JSONObject item) {
        return item.optString("endtime").compareTo(now()) < 0;
    }

    private static boolean claimed(List<JSONObject> mine, JSONObject item) {
        return !filter(mine, m -> m.optInt("id") == item.optInt("id")).isEmpty();
    }

    /** Copies of a seed message list with the user's is_read flags. */
    private List<JSONObject> readMarked(User u, String name) {
        List<JSONObject> items = seedList(name);
        for (JSONObject item : items) {
            put(item, "is_read", u.read.contains(name + item.optInt("id")) ? 1 : 0);
        }
        return items;
    }

    private JSONObject markRead(User u, String name, String id) {
        JSONObject item = find(seedList(name), "id", id);
        u.read.add(name + item.optInt("id"));
        return item;
    }

    /** A detail answer whose content is the URL of the item's page. */
    private JSONObject detail(JSONObject item, String path) {
        return obj("title", item.optString("title"), "content", base + path + item.optInt("id"),
                "description", item.optString("description"), "type", item.optInt("type"),
                "createtime", item.optString("createtime"));
    }

    private JSONObject readCounts(List<JSONObject> items, String key, Req q) {
        return obj("total", items.size(), "readTotal", filter(items, m -> m.optInt("is_read") == 1).size(),
                key, page(items, q));
    }

    private static JSONObject noCounts() {
        return obj("total", 0, "readTotal", 0);
    }

    private List<JSONObject> seedList(String name) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject item : list(seed.optJSONArray(name))) {
            copies.add(parse(item.toString()));
        }
        return copies;
    }

    private static JSONObject find(List<JSONObject> items, String key, String value) {
        for (JSONObject item : items) {
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        throw fail("内容不存在");
    }

    private static List<JSONObject> filter(List<JSONObject> items, Predicate<JSONObject> keep) {
        return items.stream().filter(keep).collect(Collectors.toList());
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    /** The 1-based page of the request, PAGE_SIZE items; past the end it is empty. */
    private static JSONArray page(List<JSONObject> items, Req q) {
        int from = Math.min(Math.max(q.n("page") - 1, 0) * PAGE_SIZE, items.size());
        return new JSONArray(items.subList(from, Math.min(from + PAGE_SIZE, items.size())));
    }

    private static BigDecimal dec(String text) {
        return text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><div>" + body + "</div></body></html>";
    }

    // ---- transport and envelope ----

    private interface Route {
        JSONObject on(Req q) throws Exception;
    }

    /** A failed answer thrown from a route: {code, msg} and, for callers that always read it, data. */
    private static final class Reply extends RuntimeException {
        final int code;
        final Object data;

        Reply(int code, String msg, Object data) {
            super(msg, null, false, false);
            this.code = code;
            this.data = data;
        }
    }

    private static Reply fail(String msg) {
        return new Reply(0, msg, null);
    }

    private final class Req {
        final String path;
        final Map<String, String> form;

        Req(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }

        String p(String name) {
            return form.getOrDefault(name, "");
        }

        int n(String name) {
            return p(name).isEmpty() ? 0 : Integer.parseInt(p(name));
        }

        User user() {
            return user(null);
        }

        /** The user of the main token; an unknown one answers 1001 or 0 (see EXPIRE_1001). */
        User user(Object dataOnFail) {
            User u = tokens.get(p("token"));
            if (u == null) {
                throw new Reply(EXPIRE_1001.contains(path) ? 1001 : 0, "登录已过期，请重新登录", dataOnFail);
            }
            return u;
        }
    }

    private void on(String path, Route route) {
        routes.put(path, route);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body;
            String type = "text/html; charset=utf-8";
            int status = 200;
            synchronized (this) {
                if (method.equals("POST") && routes.containsKey(path)) {
                    body = answer(routes.get(path), new Req(path, form(exchange))).toString().getBytes(UTF_8);
                    type = "application/json; charset=utf-8";
                } else if (method.equals("GET") && pages.containsKey(path)) {
                    body = pages.get(path).getBytes(UTF_8);
                } else if (method.equals("GET") && path.endsWith(".apk")) {
                    body = "PK stand-in apk".getBytes(UTF_8);
                    type = "application/vnd.android.package-archive";
                } else {
                    body = "not found".getBytes(UTF_8);
                    status = 404;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static JSONObject answer(Route route, Req q) {
        try {
            return route.on(q);
        } catch (Reply r) {
            return env(r.code, r.getMessage(), r.data);
        } catch (Exception e) {
            return env(0, "请求参数错误: " + e.getMessage(), null);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    private static JSONObject env(int code, String msg, Object data) {
        return obj("code", code, "msg", msg, "data", data);
    }

    private static JSONObject ok(Object data) {
        return env(1, "成功", data);
    }

    private static JSONObject done(String msg) {
        return env(1, msg, null);
    }

    private static JSONObject obj(Object... keysAndValues) {
        return put(new JSONObject(), keysAndValues);
    }

    /** Puts key/value pairs; a null value leaves the key out. */
    private static JSONObject put(JSONObject target, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                target.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return target;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
