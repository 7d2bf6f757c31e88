// Stand-in replacement for the app's backend (in-memory, for local runs and tests): data and rules.
package stub.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Predicate;

/** All state of one server; ids are list positions from 1. Every call holds this object's lock. */
final class Api {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String BM_NOTICE = "您有一条新的“参加报名”信息";
    private static final List<String> IMAGE_EXTS = List.of("jpg", "jpeg", "png", "gif", "webp", "bmp");

    private static final class User {
        final int id;
        String mobile = "", password = "", nick = "", pic = "", sex = "1", age = "0", address = "", remark = "";

        User(int id) {
            this.id = id;
        }
    }

    private static final class Outing {
        int id, uid, views;
        String age, sendTime, address, base, x, y, canBM, sendType, des;
        final Set<Integer> likes = new HashSet<>(), favs = new HashSet<>();
    }

    /** A comment (bm "0") or a sign-up (bm "1"). */
    private static final class Log {
        int id, vid, uid, fid;
        String text, bm, name, mobile, ispass, x, y, time;
    }

    private static final class Msg {
        int id, to, tableId, pid;
        String time, content;
        boolean read;
    }

    /** A refusal, answered as {"Error": message}. */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message, null, false, false);
        }
    }

    private final List<String> cities;
    private final List<User> users = new ArrayList<>();
    private final List<Outing> outings = new ArrayList<>();
    private final List<Log> logs = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final Map<String, String> registCodes = new HashMap<>(), findCodes = new HashMap<>();
    private final List<byte[]> images = new ArrayList<>();
    private final List<String> imageExts = new ArrayList<>();

    Api(List<String> cities, byte[] defaultPic) {
        this.cities = cities;
        images.add(defaultPic); // upload 1: the picture of users who have not uploaded one
        imageExts.add("png");
    }

    /** The answer for "group/name", or null for an unknown route. */
    synchronized Map<String, Object> call(String route, Map<String, String> p, String host, byte[] pic) {
        try {
            return switch (route) {
                case "member/ismobile" -> sendCode(p, registCodes, false);
                case "member/isfind" -> sendCode(p, findCodes, true);
                case "member/regist" -> regist(p, host);
                case "member/editpassword" -> editPassword(p);
                case "member/binduser" -> bindUser(p);
                case "member/login" -> login(p);
                case "member/addfeckbook" -> addFeedback(p);
                case "usercenter/getuserinfo" -> userInfo(p);
                case "usercenter/edituserinfo" -> editUser(p);
                case "usercenter/changepic" -> changePic(p, host, pic);
                case "visit/addvisit" -> addVisit(p);
                case "visit/fujin" -> page("messagelist", sorted(p, "", Comparator.comparingDouble(o -> dist(p, o))), p, o -> row(o, p));
                case "visit/remen" -> page("messagelist", sorted(p, s(p, "CityName").strip(), Comparator.comparingInt(o -> -o.views - o.likes.size())), p, o -> row(o, p));
                case "visit/myfaqilist" -> page("messagelist", newest(o -> o.uid == num(p, "Uid")), p, o -> {
                    Map<String, Object> row = row(o, p);
                    row.put("bmcount", count(o, "1"));
                    return row;
                });
                case "visit/myinjonlist" -> page("messagelist", newest(o -> signUp(o, num(p, "Uid")) != null), p, o -> {
                    Map<String, Object> row = row(o, p);
                    row.put("bmstatus", List.of("待审核", "已通过", "未通过").get(Integer.parseInt(signUp(o, num(p, "Uid")).ispass)));
                    return row;
                });
                case "visit/myfavlist" -> page("messagelist", newest(o -> o.favs.contains(num(p, "Uid"))), p, o -> row(o, p));
                case "visit/getvisitinfo" -> visitInfo(p);
                case "visit/visitloglist" -> logList(p);
                case "visit/addmyzhang" -> addLike(p);
                case "visit/addmyfav" -> addFav(p);
                case "visit/addmyinjon" -> checkJoin(outing(p, "VisitID"), user(p, "Uid"));
                case "visit/replyvisit" -> reply(p);
                case "visit/passVisitLog" -> pass(p);
                case "visit/mymsglist" -> msgList(p);
                case "visit/hulielist" -> readAll(p);
                case "visit/appmessagelist" -> Json.obj("allcount", msgs.stream().filter(m -> m.to == num(p, "Uid") && !m.read).count());
                case "common/getcitylist" -> cityList();
                default -> null;
            };
        } catch (Refusal r) {
            return Json.obj("Error", r.getMessage());
        }
    }

    /** The bytes of upload n when its extension is ext, else null. */
    synchronized byte[] image(int n, String ext) {
        return n >= 1 && n <= images.size() && imageExts.get(n - 1).equals(ext) ? images.get(n - 1) : null;
    }

    // ---- users

    private Map<String, Object> sendCode(Map<String, String> p, Map<String, String> codes, boolean registered) {
        String mobile = mobile(p);
        if ((byMobile(mobile) != null) != registered) throw new Refusal(registered ? "该手机号未注册" : "该手机号已注册");
        String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return Json.obj("result", sha1(code));
    }

    private Map<String, Object> regist(Map<String, String> p, String host) {
        String mobile = mobile(p), password = password(p);
        if (byMobile(mobile) != null) throw new Refusal("该手机号已注册");
        useCode(p, registCodes, mobile);
        User u = new User(users.size() + 1);
        u.mobile = mobile;
        u.password = password;
        u.address = s(p, "Address");
        u.pic = "http://" + host + "/qzy/upload/1.png";
        users.add(u);
        return userJson(u);
    }

    private Map<String, Object> editPassword(Map<String, String> p) {
        String mobile = mobile(p), password = password(p);
        User u = byMobile(mobile);
        if (u == null) throw new Refusal("该手机号未注册");
        useCode(p, findCodes, mobile);
        u.password = password;
        return userJson(u);
    }

    private Map<String, Object> bindUser(Map<String, String> p) {
        User u = user(p, "Uid");
        String mobile = mobile(p), password = password(p);
        User owner = byMobile(mobile);
        if (owner != null && owner != u) throw new Refusal("该手机号已注册");
        useCode(p, registCodes, mobile);
        u.mobile = mobile;
        u.password = password;
        if (u.address.isEmpty()) u.address = s(p, "Address");
        return userJson(u);
    }

    private Map<String, Object> login(Map<String, String> p) {
        User u = byMobile(s(p, "UserName").strip());
        if (u == null || !u.password.equals(s(p, "PassWord"))) throw new Refusal("用户名或密码错误");
        return userJson(u);
    }

    private Map<String, Object> addFeedback(Map<String, String> p) {
        feedback.add(new String[] {s(p, "Uid").strip(), s(p, "Content")});
        System.out.println("Feedback from " + s(p, "Uid").strip() + ": " + s(p, "Content"));
        return ok();
    }

    private Map<String, Object> userInfo(Map<String, String> p) {
        User u = user(p, "Uid");
        Map<String, Object> m = userJson(u);
        Outing o = find(outings, num(p, "Vid"));
        Log own = o == null || o.uid != u.id ? null : signUp(o, num(p, "BaseUid"));
        if (own != null && own.ispass.equals("1")) m.put("ispass", "1");
        return m;
    }

    private Map<String, Object> editUser(Map<String, String> p) {
        User u = user(p, "Uid");
        u.nick = p.getOrDefault("NickName", u.nick);
        u.address = p.getOrDefault("Address", u.address);
        u.age = p.getOrDefault("Age", u.age);
        u.sex = p.getOrDefault("Sex", u.sex);
        u.remark = p.getOrDefault("Remark", u.remark);
        return ok();
    }

    private Map<String, Object> changePic(Map<String, String> p, String host, byte[] pic) {
        User u = user(p, "Uid");
        if (pic == null || pic.length == 0) throw new Refusal("请选择图片");
        String name = s(p, "Pic");
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!IMAGE_EXTS.contains(ext)) ext = "jpg";
        images.add(pic);
        imageExts.add(ext);
        u.pic = "http://" + host + "/qzy/upload/" + images.size() + "." + ext;
        return userJson(u);
    }

    private static Map<String, Object> userJson(User u) {
        return Json.obj("Uid", u.id, "Mobile", u.mobile, "NickName", u.nick, "Pic", u.pic, "Sex", u.sex, "Age", u.age,
                "Address", u.address, "Remark", u.remark);
    }

    // ---- outings

    private Map<String, Object> addVisit(Map<String, String> p) {
        Outing o = new Outing();
        o.uid = user(p, "Uid").id;
        o.id = outings.size() + 1;
        o.age = s(p, "Age").isBlank() ? "0" : s(p, "Age").strip();
        o.sendTime = s(p, "sendTime");
        o.address = s(p, "Address");
        o.base = s(p, "BaseLocaion");
        o.x = s(p, "X");
        o.y = s(p, "Y");
        o.canBM = s(p, "CanBM").strip();
        o.sendType = s(p, "SendType").strip();
        o.des = s(p, "Dec");
        outings.add(o);
        return Json.obj("result", o.id);
    }

    /** Outings matching Age, SendType and city ("0", "全国" or none = any), by order then newest. */
    private List<Outing> sorted(Map<String, String> p, String city, Comparator<Outing> order) {
        String age = s(p, "Age").strip(), type = s(p, "SendType").strip();
        List<Outing> out = newest(o -> any(age, o.age) && any(type, o.sendType)
                && (city.isEmpty() || city.equals("全国") || o.base.contains(city)));
        out.sort(order.thenComparingInt(o -> -o.id));
        return out;
    }

    private static boolean any(String wanted, String value) {
        return wanted.isEmpty() || wanted.equals("0") || wanted.equals(value);
    }

    private List<Outing> newest(Predicate<Outing> filter) {
        List<Outing> out = new ArrayList<>();
        for (int i = outings.size() - 1; i >= 0; i--) if (filter.test(outings.get(i))) out.add(outings.get(i));
        return out;
    }

    private Map<String, Object> row(Outing o, Map<String, String> p) {
        User u = users.get(o.uid - 1);
        return Json.obj("name", u.nick, "message", o.des, "image", u.pic, "mid", o.id, "time", o.sendTime,
                "address", o.address, "location", km(dist(p, o)), "uid", o.uid, "viewCount", o.views,
                "zhangCount", o.likes.size(), "msgCount", count(o, "0"));
    }

    private Map<String, Object> visitInfo(Map<String, String> p) {
        Outing o = outing(p, "ID");
        o.views++;
        Msg msg = find(msgs, num(p, "MsgID"));
        if (msg != null) msg.read = true;
        int uid = num(p, "Uid");
        boolean mine = uid == o.uid, joined = signUp(o, uid) != null;
        User u = users.get(o.uid - 1);
        return Json.obj("Pic", u.pic, "NickName", u.nick, "Des", o.des, "SendTime", o.sendTime, "Address", o.address,
                "Location", km(dist(p, o)), "ViewCount", o.views, "ZhangCount", o.likes.size(),
                "MsgCount", count(o, "0"), "BMCount", count(o, "1"), "UserID", o.uid, "Age", o.age,
                "CanBM", mine || joined ? "0" : "1", "BMMsg", mine ? "我发起的" : joined ? "已报名" : "我要报名",
                "CanBM1", o.canBM);
    }

    private Map<String, Object> addLike(Map<String, String> p) {
        Outing o = outing(p, "VisitID");
        if (!o.likes.add(user(p, "Uid").id)) throw new Refusal("您已经赞过了");
        return Json.obj("result", o.likes.size());
    }

    private Map<String, Object> addFav(Map<String, String> p) {
        Outing o = outing(p, "VisitID");
        if (!o.favs.add(user(p, "Uid").id)) throw new Refusal("您已经收藏过了");
        return ok();
    }

    private Map<String, Object> checkJoin(Outing o, User u) {
        if (o.uid == u.id) throw new Refusal("不能报名自己发起的活动");
        if (signUp(o, u.id) != null) throw new Refusal("您已经报名过了");
        return ok();
    }

    // ---- comments, sign-ups, messages

    private Map<String, Object> logList(Map<String, String> p) {
        Outing o = outing(p, "VisitID");
        String bm = s(p, "BM").strip().equals("1") ? "1" : "0";
        List<Log> list = logs.stream().filter(g -> g.vid == o.id && g.bm.equals(bm)).toList();
        Map<String, Object> m = page("loglist", list, p, g -> {
            User a = users.get(g.uid - 1);
            return Json.obj("name", g.bm.equals("1") ? g.name : a.nick, "message", g.text, "image", a.pic,
                    "time", g.time, "location", km(dist(s(p, "X"), s(p, "Y"), g.x, g.y)), "uid", g.uid, "bm", g.bm,
                    "ispass", g.ispass);
        });
        m.remove("cannext");
        return m;
    }

    private Map<String, Object> reply(Map<String, String> p) {
        Outing o = outing(p, "VisitID");
        User u = user(p, "Uid");
        boolean join = s(p, "isInJon").strip().equals("1");
        Log g = new Log();
        g.text = s(p, join ? "content" : "Content");
        if (g.text.isBlank()) throw new Refusal("内容不能为空");
        if (join) checkJoin(o, u);
        g.id = logs.size() + 1;
        g.vid = o.id;
        g.uid = u.id;
        g.fid = join ? 0 : num(p, "Fid");
        g.bm = join ? "1" : "0";
        g.ispass = join && o.canBM.equals("1") ? "0" : "1";
        g.name = s(p, "Name");
        g.mobile = s(p, "Mobile");
        g.x = s(p, "X");
        g.y = s(p, "Y");
        g.time = LocalDateTime.now().format(TIME);
        logs.add(g);
        if (join) {
            message(o.uid, g, BM_NOTICE);
        } else {
            if (o.uid != u.id) message(o.uid, g, "您发起的活动有一条新的评论");
            if (find(users, g.fid) != null && g.fid != u.id && g.fid != o.uid) message(g.fid, g, "您有一条新的回复");
        }
        return ok();
    }

    private Map<String, Object> pass(Map<String, String> p) {
        Outing o = outing(p, "VisitID");
        if (num(p, "Uid") != o.uid) throw new Refusal("只有发起人可以审核");
        String ispass = s(p, "ispass").strip();
        if (!ispass.equals("1") && !ispass.equals("2")) throw new Refusal("审核结果无效");
        Log g = signUp(o, num(p, "PassUid"));
        if (g == null) throw new Refusal("报名不存在");
        g.ispass = ispass;
        message(g.uid, g, ispass.equals("1") ? "您的报名已通过审核" : "您的报名未通过审核");
        return ok();
    }

    private void message(int to, Log g, String content) {
        Msg m = new Msg();
        m.id = msgs.size() + 1;
        m.to = to;
        m.time = LocalDateTime.now().format(TIME);
        m.tableId = g.id;
        m.pid = g.vid;
        m.content = content;
        msgs.add(m);
    }

    private Map<String, Object> msgList(Map<String, String> p) {
        int uid = num(p, "Uid");
        List<Msg> list = new ArrayList<>();
        for (int i = msgs.size() - 1; i >= 0; i--) if (msgs.get(i).to == uid) list.add(msgs.get(i));
        return page("messagelist", list, p, m -> Json.obj("id", m.id, "time", m.time, "tablename", "visitlog",
                "tableid", m.tableId, "pid", m.pid, "content", m.content, "isview", m.read ? "1" : "0"));
    }

    private Map<String, Object> readAll(Map<String, String> p) {
        int uid = num(p, "Uid");
        for (Msg m : msgs) if (m.to == uid) m.read = true;
        return ok();
    }

    private Map<String, Object> cityList() {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++) rows.add(Json.obj("ID", i + 1, "Name", cities.get(i)));
        return Json.obj("citylist", rows);
    }

    // ---- helpers

    private static <T> Map<String, Object> page(String key, List<T> all, Map<String, String> p, Function<T, Object> row) {
        int size = Math.max(1, num(p, "PageSize", 10));
        long from = (long) (Math.max(1, num(p, "PageIndex", 1)) - 1) * size, to = Math.min(all.size(), from + size);
        List<Object> rows = new ArrayList<>();
        for (long i = from; i < to; i++) rows.add(row.apply(all.get((int) i)));
        return Json.obj(key, rows, "cannext", to < all.size() ? "1" : "0");
    }

    private Log signUp(Outing o, int uid) {
        for (Log g : logs) if (g.vid == o.id && g.uid == uid && g.bm.equals("1")) return g;
        return null;
    }

    private int count(Outing o, String bm) {
        return (int) logs.stream().filter(g -> g.vid == o.id && g.bm.equals(bm)).count();
    }

    private User byMobile(String mobile) {
        for (User u : users) if (!mobile.isEmpty() && u.mobile.equals(mobile)) return u;
        return null;
    }

    private User user(Map<String, String> p, String key) {
        User u = find(users, num(p, key));
        if (u == null) throw new Refusal("用户不存在");
        return u;
    }

    private Outing outing(Map<String, String> p, String key) {
        Outing o = find(outings, num(p, key));
        if (o == null) throw new Refusal("活动不存在");
        return o;
    }

    private static <T> T find(List<T> list, int id) {
        return id >= 1 && id <= list.size() ? list.get(id - 1) : null;
    }

    private static String mobile(Map<String, String> p) {
        String mobile = s(p, "mobile").strip();
        if (mobile.isEmpty()) throw new Refusal("手机号不能为空");
        return mobile;
    }

    private static String password(Map<String, String> p) {
        String password = s(p, "password");
        if (password.length() < 6) throw new Refusal("密码不能小于6位数");
        return password;
    }

    /** Consumes the code issued to mobile when Yzm is that code and SHA1 its hash; refuses otherwise. */
    private static void useCode(Map<String, String> p, Map<String, String> codes, String mobile) {
        String yzm = s(p, "Yzm").strip();
        if (!yzm.equals(codes.get(mobile)) || !sha1(yzm).equalsIgnoreCase(s(p, "SHA1").strip())) {
            throw new Refusal("验证码错误");
        }
        codes.remove(mobile);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double dist(Map<String, String> p, Outing o) {
        return dist(s(p, "X"), s(p, "Y"), o.x, o.y);
    }

    /** Haversine distance in km between two longitude/latitude points; NaN when either is unknown. */
    private static double dist(String x1, String y1, String x2, String y2) {
        double lon1 = coord(x1, 180), lat1 = coord(y1, 90), lon2 = coord(x2, 180), lat2 = coord(y2, 90);
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(Math.min(1, a)));
    }

    private static double coord(String text, double limit) {
        try {
            double d = Double.parseDouble(text.strip());
            return Math.abs(d) <= limit ? d : Double.NaN;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String km(double d) {
        return Double.isNaN(d) ? "" : String.format(Locale.ROOT, "%.1fkm", d);
    }

    private static Map<String, Object> ok() {
        return Json.obj("result", "1");
    }

    private static String s(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static int num(Map<String, String> p, String key) {
        return num(p, key, 0);
    }

    private static int num(Map<String, String> p, String key, int otherwise) {
        try {
            return Integer.parseInt(s(p, key).strip());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
