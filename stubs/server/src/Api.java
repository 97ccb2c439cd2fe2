import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The backend's data (in memory, seeded from seed.json) and its one routing table. */
final class Api {
    static final String FILES = "https://server.example/files/";
    static final String K = "/kkServer20/";
    static final String HT = K + "homework/teacher/*/";
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RND = new SecureRandom();
    static final List<Integer> RIGHT = Arrays.asList(1, 7, 8, 9), WRONG = Arrays.asList(0, 2, 6);

    static List<Map<String, Object>> teachers, students, orders, keyParts, reports, standby, keynotes,
            wrongWhys, subjects, textbooks, units, questions;
    static Map<String, Object> im, wechat;
    static final Map<String, String[]> sms = new HashMap<>();
    static final Map<String, String> wxTokens = new HashMap<>();
    static final Set<String> wxCodes = new HashSet<>();
    static int lastId;

    // ================================================================ plumbing

    static final class Part {
        final String name;
        final byte[] data;

        Part(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    static final class Req {
        String method, path;
        List<String> args;
        final Map<String, List<String>> p = new HashMap<>();
        final Map<String, List<Part>> f = new HashMap<>();

        String s(String k) {
            List<String> v = p.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String s(String k, String d) {
            String v = s(k);
            return v == null ? d : v;
        }

        String need(String k) {
            String v = s(k);
            if (v == null || v.trim().isEmpty()) throw fail(1, "缺少参数" + k);
            return v.trim();
        }

        int i(String k) {
            return (int) Double.parseDouble(need(k));
        }

        int i(String k, int d) {
            String v = s(k);
            return v == null || v.trim().isEmpty() ? d : (int) Double.parseDouble(v.trim());
        }

        double d(String k) {
            return Double.parseDouble(need(k));
        }

        int a(int n) {
            return Integer.parseInt(args.get(n));
        }

        Part file(String k) {
            List<Part> l = f.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }
    }

    static final class Fail extends RuntimeException {
        final int code;
        final Object content;

        Fail(int code, String msg, Object content) {
            super(msg);
            this.code = code;
            this.content = content;
        }
    }

    /** A reply sent as it is, without the envelope (the OAuth endpoints under /sns). */
    static final class Raw {
        final Object body;

        Raw(Object body) {
            this.body = body;
        }
    }

    interface H {
        Object run(Req r) throws Exception;
    }

    static Fail fail(int code, String msg) {
        return new Fail(code, msg, null);
    }

    static final List<Object[]> ROUTES = new ArrayList<>();

    static void on(String method, String pattern, H h) {
        ROUTES.add(new Object[]{method, pattern.substring(1).split("/"), h});
    }

    static Object[] dispatch(Req r) {
        String[] seg = r.path.substring(1).split("/");
        for (Object[] rt : ROUTES) {
            String[] p = (String[]) rt[1];
            if (!rt[0].equals(r.method) || p.length != seg.length) continue;
            List<String> args = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < p.length && ok; i++) {
                if (p[i].equals("*")) args.add(seg[i]);
                else ok = p[i].equals(seg[i]);
            }
            if (!ok) continue;
            r.args = args;
            synchronized (Api.class) {
                Object out;
                try {
                    Object c = ((H) rt[2]).run(r);
                    out = c instanceof Raw ? ((Raw) c).body : obj("errorCode", 0, "errorMsg", "", "content", c == null ? obj() : c);
                } catch (Fail f) {
                    out = obj("errorCode", f.code, "errorMsg", f.getMessage(), "content", f.content == null ? obj() : f.content);
                } catch (Exception e) {
                    e.printStackTrace();
                    out = obj("errorCode", 1, "errorMsg", "参数错误: " + e, "content", obj());
                }
                String json = Json.write(out);
                Object code = out instanceof Map ? M(out).get("errorCode") : null;
                Server.log(r.method + " " + r.path + " " + r.p.keySet() + r.f.keySet() + " -> " + (code == null ? "raw" : code));
                return new Object[]{200, json};
            }
        }
        Server.log(r.method + " " + r.path + " -> no route");
        return new Object[]{404, Json.write(obj("errorCode", 404, "errorMsg", "no such path", "content", obj()))};
    }

    // ================================================================ data helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> M(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> LM(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    /** The list stored under k, created (and stored) when missing. */
    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (!(v instanceof List)) {
            v = new ArrayList<>();
            m.put(k, v);
        }
        return (List<Object>) v;
    }

    static List<Map<String, Object>> maps(Map<String, Object> m, String k) {
        return LM(list(m, k));
    }

    static int I(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).intValue();
        return v instanceof String && ((String) v).matches("-?\\d+") ? Integer.parseInt((String) v) : 0;
    }

    static double D(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    static String S(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    static boolean B(Map<String, Object> m, String k) {
        return Boolean.TRUE.equals(m.get(k));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Object copy(Object o) {
        return Json.parse(Json.write(o));
    }

    static int newId() {
        return ++lastId;
    }

    static String now() {
        return LocalDateTime.now().withNano(0).format(DT);
    }

    static LocalDate day(String dateTime) {
        return LocalDate.parse(dateTime.substring(0, 10));
    }

    static Map<String, Object> byId(List<Map<String, Object>> l, int id) {
        for (Map<String, Object> m : l) if (I(m, "id") == id) return m;
        return null;
    }

    static Map<String, Object> need(List<Map<String, Object>> l, int id, String what) {
        Map<String, Object> m = byId(l, id);
        if (m == null) throw fail(1, what + "不存在");
        return m;
    }

    static String name(List<Map<String, Object>> l, int id) {
        Map<String, Object> m = byId(l, id);
        return m == null ? "" : S(m, "name");
    }

    static <T> List<T> where(List<T> l, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : l) if (p.test(t)) out.add(t);
        return out;
    }

    static List<Object> ids(String csv) {
        List<Object> out = new ArrayList<>();
        for (String s : (csv == null ? "" : csv).split(",")) if (s.trim().matches("\\d+")) out.add(Long.parseLong(s.trim()));
        return out;
    }

    static boolean has(List<Object> ids, int id) {
        for (Object o : ids) if (((Number) o).intValue() == id) return true;
        return false;
    }

    /** localCount = items the client holds, requestCount = how many more it wants. */
    static <T> List<T> page(Req r, List<T> all) {
        int from = Math.max(0, r.i("localCount", 0));
        int n = r.i("requestCount", all.size());
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(0, n))));
    }

    static List<Map<String, Object>> newestFirst(List<Map<String, Object>> l, String key) {
        l.sort((a, b) -> S(b, key).compareTo(S(a, key)));
        return l;
    }

    // ================================================================ seed

    static void load(String text) throws Exception {
        Map<String, Object> seed = M(Json.parse(text));
        Set<String> media = new HashSet<>();
        fix(seed, media);
        teachers = LM(seed.get("teachers"));
        students = LM(seed.get("students"));
        orders = LM(seed.get("orders"));
        keyParts = LM(seed.get("keyParts"));
        reports = LM(seed.get("reports"));
        standby = LM(seed.get("standby"));
        keynotes = LM(seed.get("keynotes"));
        wrongWhys = LM(seed.get("wrongWhys"));
        subjects = LM(seed.get("subjects"));
        textbooks = LM(seed.get("textbooks"));
        units = LM(seed.get("units"));
        questions = LM(seed.get("questions"));
        im = M(seed.get("im"));
        wechat = M(seed.get("wechat"));
        lastId = Math.max(10000, maxId(seed));
        for (Map<String, Object> o : orders) {
            for (Map<String, Object> pg : maps(o, "pages")) {
                if (!pg.containsKey("url")) pg.put("url", FILES + "p" + I(pg, "id") + ".jpg");
                if (I(pg, "width") == 0) pg.put("width", 750);
                if (I(pg, "height") == 0) pg.put("height", 1000);
                String file = S(pg, "url").substring(FILES.length());
                Server.image(file, I(pg, "width"), I(pg, "height"));
                media.remove(file);
                for (Map<String, Object> m : maps(pg, "marks")) prepMark(m, pg);
                for (Map<String, Object> fr : maps(pg, "fuheRecords")) for (Map<String, Object> m : maps(fr, "marks")) prepMark(m, pg);
            }
        }
        for (Map<String, Object> k : keyParts) {
            Loc l = locate("page", I(k, "parentImgId"));
            k.put("orderId", l == null ? 0 : I(l.order, "id"));
        }
        for (Map<String, Object> rep : reports) {
            LocalDate mon = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(I(rep, "week"));
            rep.put("startDate", mon.toString());
            rep.put("endDate", mon.plusDays(6).toString());
        }
        for (Map<String, Object> u : units)
            for (Map<String, Object> su : maps(u, "subUnits"))
                for (Map<String, Object> l : maps(su, "lessons"))
                    l.put("quesMounted", !where(questions, q -> I(q, "lessonId") == I(l, "id")).isEmpty());
        for (String f : media) {
            if (f.endsWith(".mp3")) Server.silentMp3(f, 3);
            else if (f.startsWith("a") || f.startsWith("s")) Server.image(f, 160, 160);
            else if (f.startsWith("l")) Server.image(f, 320, 180);
            else Server.image(f, 400, 260);
        }
    }

    static void prepMark(Map<String, Object> m, Map<String, Object> pg) {
        m.put("imgUrl", S(pg, "url"));
        if (m.get("subImg") != null) list(M(m.get("subImg")), "marks");
    }

    static final Pattern REL = Pattern.compile("now((?:[+-]\\d+[dhm])*)"), STEP = Pattern.compile("([+-]\\d+)([dhm])"),
            WEEK = Pattern.compile("w(-?\\d+)d(\\d) (\\d\\d:\\d\\d)");

    /** Seed strings: "/files/x" becomes an absolute URL (x is generated), "now-2h" / "w-1d2 09:30" become times. */
    @SuppressWarnings("unchecked")
    static Object fix(Object v, Set<String> media) {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) e.setValue(fix(e.getValue(), media));
        } else if (v instanceof List) {
            List<Object> l = (List<Object>) v;
            for (int i = 0; i < l.size(); i++) l.set(i, fix(l.get(i), media));
        } else if (v instanceof String) {
            String s = (String) v;
            Matcher m;
            if (s.startsWith("/files/")) {
                media.add(s.substring(7));
                return FILES + s.substring(7);
            }
            if ((m = REL.matcher(s)).matches()) {
                LocalDateTime t = LocalDateTime.now().withNano(0);
                Matcher p = STEP.matcher(m.group(1));
                while (p.find()) {
                    long n = Long.parseLong(p.group(1));
                    t = p.group(2).equals("d") ? t.plusDays(n) : p.group(2).equals("h") ? t.plusHours(n) : t.plusMinutes(n);
                }
                return t.format(DT);
            }
            if ((m = WEEK.matcher(s)).matches()) {
                return LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(Integer.parseInt(m.group(1)))
                        .plusDays(Integer.parseInt(m.group(2))) + " " + m.group(3) + ":00";
            }
        }
        return v;
    }

    static int maxId(Object v) {
        int max = 0;
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : M(v).entrySet()) {
                if (e.getKey().equals("id") && e.getValue() instanceof Number) max = Math.max(max, ((Number) e.getValue()).intValue());
                max = Math.max(max, maxId(e.getValue()));
            }
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) max = Math.max(max, maxId(o));
        }
        return max;
    }

    // ================================================================ model

    static final String[] TEACHER_KEYS = {"id", "phone", "lastName", "firstName", "avatar", "gender", "degree", "province",
            "city", "school", "experience", "grade", "subjectId", "edVer", "certNo", "certPic", "ognId", "rank", "status"};

    static Map<String, Object> teacherView(Map<String, Object> t) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : TEACHER_KEYS) v.put(k, t.get(k));
        v.put("subject", name(subjects, I(t, "subjectId")));
        v.put("textbook", name(textbooks, I(t, "edVer")));
        v.put("wx", t.get("wx"));
        return v;
    }

    static Map<String, Object> me(Req r) {
        return need(teachers, r.a(0), "老师");
    }

    static Map<String, Object> byPhone(String phone) {
        for (Map<String, Object> t : teachers) if (S(t, "phone").equals(phone)) return t;
        return null;
    }

    static String fullName(Map<String, Object> p) {
        return S(p, "lastName") + S(p, "firstName");
    }

    static Map<String, Object> child(int uid) {
        Map<String, Object> s = need(students, uid, "学生");
        int tb = I(s, "textbook");
        return obj("parentId", uid, "lastName", S(s, "lastName"), "firstName", S(s, "firstName"), "avatar", S(s, "avatar"),
                "province", S(s, "province"), "city", S(s, "city"), "grade", I(s, "grade"),
                "txBooks", Arrays.asList(obj("textbook", obj("id", tb, "name", name(textbooks, tb)))), "textbook", name(textbooks, tb));
    }

    /** Teachers (of any organisation) who have this student, with their subject. */
    static List<Map<String, Object>> teachersOf(int uid) {
        return where(teachers, t -> has(list(t, "students"), uid));
    }

    static final class Loc {
        Map<String, Object> order, page, item;
        List<Object> list;
    }

    static Loc loc(Map<String, Object> o, Map<String, Object> pg, List<Object> l, Map<String, Object> item) {
        Loc x = new Loc();
        x.order = o;
        x.page = pg;
        x.list = l;
        x.item = item;
        return x;
    }

    /** Finds a "page", "mark" (page, answer-image or re-check mark), "sub" (answer image) or "fuhe" record by id. */
    static Loc locate(String kind, int id) {
        for (Map<String, Object> o : orders) {
            for (Map<String, Object> pg : maps(o, "pages")) {
                if (kind.equals("page") && I(pg, "id") == id) return loc(o, pg, null, pg);
                Loc x = inMarks(kind, id, o, pg, list(pg, "marks"));
                if (x != null) return x;
                for (Map<String, Object> fr : maps(pg, "fuheRecords")) {
                    if (kind.equals("fuhe") && I(fr, "id") == id) return loc(o, pg, null, fr);
                    if ((x = inMarks(kind, id, o, pg, list(fr, "marks"))) != null) return x;
                }
            }
        }
        return null;
    }

    static Loc inMarks(String kind, int id, Map<String, Object> o, Map<String, Object> pg, List<Object> marks) {
        for (Object mo : marks) {
            Map<String, Object> m = M(mo);
            if (kind.equals("mark") && I(m, "id") == id) return loc(o, pg, marks, m);
            Map<String, Object> sub = M(m.get("subImg"));
            if (sub == null) continue;
            if (kind.equals("sub") && I(sub, "id") == id) return loc(o, pg, null, sub);
            for (Object so : list(sub, "marks"))
                if (kind.equals("mark") && I(M(so), "id") == id) return loc(o, pg, list(sub, "marks"), M(so));
        }
        return null;
    }

    static Loc need(String kind, int id) {
        Loc l = locate(kind, id);
        if (l == null) throw fail(1, kind.equals("fuhe") ? "复核记录不存在" : kind.equals("mark") ? "批注不存在" : "作业图片不存在");
        return l;
    }

    static void own(Map<String, Object> t, Map<String, Object> order) {
        if (I(order, "teacher1") != I(t, "id")) throw fail(1, "这份作业不归您批改");
    }

    static Map<String, Object> orderOf(int id) {
        return need(orders, id, "作业");
    }

    static int count(Map<String, Object> o, List<Integer> types) {
        int n = 0;
        for (Map<String, Object> pg : maps(o, "pages"))
            for (Map<String, Object> m : maps(pg, "marks")) if (types.contains(I(m, "type"))) n++;
        return n;
    }

    static List<Map<String, Object>> keyPartsOf(Map<String, Object> o) {
        return where(keyParts, k -> I(k, "orderId") == I(o, "id"));
    }

    static int openFuhe(Map<String, Object> o) {
        int n = 0;
        for (Map<String, Object> pg : maps(o, "pages"))
            for (Map<String, Object> fr : maps(pg, "fuheRecords")) if (I(fr, "deal") < 2) n++;
        return n;
    }

    static Map<String, Object> orderItem(Map<String, Object> o) {
        List<Map<String, Object>> pages = maps(o, "pages");
        return obj("id", I(o, "id"), "pageCount", pages.size(), "addTime", S(o, "addTime"), "rawTime", S(o, "rawTime"),
                "closeTime", S(o, "closeTime"), "firstPage", pages.isEmpty() ? "" : S(pages.get(0), "url"),
                "audio", S(o, "audio"), "audioSecs", I(o, "audioSecs"), "status", I(o, "status"), "score", S(o, "score"),
                "rate", I(o, "rate"), "keyPartCount", keyPartsOf(o).size(), "crossCount", count(o, WRONG),
                "tickCount", count(o, RIGHT), "subjectId", I(o, "subjectId"), "fuheCount", openFuhe(o),
                "unreads", list(o, "unreads"), "child", child(I(o, "uid")));
    }

    static List<Object> items(List<Map<String, Object>> os) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : os) out.add(orderItem(o));
        return out;
    }

    static Map<String, Object> detail(Map<String, Object> o) {
        int sid = I(o, "subjectId");
        return obj("id", I(o, "id"), "subject", obj("id", sid, "name", name(subjects, sid)), "createTime", S(o, "addTime"),
                "status", I(o, "status"), "score", S(o, "score"),
                "markCount", obj("tickCount", count(o, RIGHT), "crossCount", count(o, WRONG)), "pages", list(o, "pages"));
    }

    static List<Map<String, Object>> unfinished(Map<String, Object> t) {
        return newestFirst(where(orders, o -> I(o, "teacher1") == I(t, "id") && I(o, "status") <= 1
                && I(o, "subjectId") == I(t, "subjectId")), "addTime");
    }

    static List<Map<String, Object>> pool(Map<String, Object> t) {
        return newestFirst(where(orders, o -> o.get("teacher1") == null && I(o, "status") == 0
                && I(o, "subjectId") == I(t, "subjectId")), "addTime");
    }

    static List<Map<String, Object>> fuheOrders(Map<String, Object> t) {
        return newestFirst(where(orders, o -> I(o, "teacher1") == I(t, "id") && openFuhe(o) > 0), "addTime");
    }

    static List<Map<String, Object>> finished(Predicate<Map<String, Object>> p) {
        return newestFirst(where(orders, o -> I(o, "status") >= 2 && p.test(o)), "closeTime");
    }

    static boolean inside(Map<String, Object> k, Map<String, Object> m) {
        double x = D(m, "x"), y = D(m, "y");
        return x >= D(k, "x0") && x <= D(k, "x1") && y >= D(k, "y0") && y <= D(k, "y1");
    }

    /** A finished order stays at status 2 until every wrong mark lies inside one of its key parts. */
    static void keyStatus(Map<String, Object> o) {
        if (I(o, "status") < 2) return;
        for (Map<String, Object> pg : maps(o, "pages"))
            for (Map<String, Object> m : maps(pg, "marks")) {
                if (!WRONG.contains(I(m, "type"))) continue;
                boolean covered = false;
                for (Map<String, Object> k : keyPartsOf(o)) covered |= I(k, "parentImgId") == I(pg, "id") && inside(k, m);
                if (!covered) {
                    o.put("status", 2);
                    return;
                }
            }
        o.put("status", 3);
    }

    /** Copies of the items inside the key part's rectangle, x/y relative to the rectangle. */
    static List<Object> within(Map<String, Object> k, List<Map<String, Object>> items) {
        List<Object> out = new ArrayList<>();
        double w = Math.max(1e-6, D(k, "x1") - D(k, "x0")), h = Math.max(1e-6, D(k, "y1") - D(k, "y0"));
        for (Map<String, Object> m : items) {
            if (!inside(k, m)) continue;
            Map<String, Object> c = new LinkedHashMap<>(m);
            c.put("x", (D(m, "x") - D(k, "x0")) / w);
            c.put("y", (D(m, "y") - D(k, "y0")) / h);
            out.add(c);
        }
        return out;
    }

    static List<Object> knowledge(List<Object> ids) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : keynotes)
            for (Map<String, Object> n : maps(g, "keyKnowledges"))
                if (has(ids, I(n, "id"))) out.add(obj("id", I(n, "id"), "name", S(n, "name")));
        return out;
    }

    static List<Map<String, Object>> allLessons() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : units) for (Map<String, Object> su : maps(u, "subUnits")) out.addAll(maps(su, "lessons"));
        return out;
    }

    /** The web page of a lesson's video (vid is the lesson's url), naming the lesson; null when none has it. */
    static String lessonPage(String vid) {
        synchronized (Api.class) {
            for (Map<String, Object> u : units)
                for (Map<String, Object> su : maps(u, "subUnits"))
                    for (Map<String, Object> l : maps(su, "lessons"))
                        if (S(l, "url").equals(vid)) {
                            String name = S(l, "lesson_name").replace("&", "&amp;").replace("<", "&lt;");
                            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                                    + "content=\"width=device-width\"><title>" + name + "</title></head><body><h1>" + name
                                    + "</h1><p>" + S(u, "unit_name") + " · " + S(su, "unit_name") + "</p><img src=\""
                                    + S(l, "first_page") + "\" style=\"width:100%\" alt=\"" + name + "\"></body></html>";
                        }
        }
        return null;
    }

    static Map<String, Object> kpView(Map<String, Object> k) {
        Loc l = locate("page", I(k, "parentImgId"));
        List<Object> whys = new ArrayList<>(where(wrongWhys, w -> has(list(k, "wrongWhys"), I(w, "id"))));
        List<Object> qs = new ArrayList<>(where(questions, q -> has(list(k, "questions"), I(q, "id"))));
        List<Object> ls = new ArrayList<>(where(allLessons(), x -> has(list(k, "lessons"), I(x, "id"))));
        return obj("id", I(k, "id"), "url", S(k, "url"), "comment", S(k, "comment"), "x0", D(k, "x0"), "y0", D(k, "y0"),
                "x1", D(k, "x1"), "y1", D(k, "y1"), "parentImgId", I(k, "parentImgId"), "orderId", I(k, "orderId"),
                "homeworkDate", l == null ? "" : S(l.order, "addTime").substring(0, 10), "show", B(k, "show"),
                "marks", l == null ? new ArrayList<>() : within(k, maps(l.page, "marks")),
                "fuheRecords", l == null ? new ArrayList<>() : within(k, maps(l.page, "fuheRecords")),
                "wrongWhys", whys, "keyNotes", knowledge(list(k, "keyNotes")), "lessons", ls, "questions", qs);
    }

    static List<Object> kpViews(List<Map<String, Object>> ks) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> k : ks) out.add(kpView(k));
        return out;
    }

    static Map<String, Object> keyPart(Req r, Map<String, Object> t, int id) {
        Map<String, Object> k = need(keyParts, id, "重点");
        own(t, orderOf(I(k, "orderId")));
        return k;
    }

    // ---------------------------------------------------------------- reports

    static List<Map<String, Object>> ordersIn(int uid, int subjectId, LocalDate from, LocalDate to) {
        return newestFirst(where(orders, o -> I(o, "uid") == uid && (subjectId == 0 || I(o, "subjectId") == subjectId)
                && I(o, "status") >= 2 && !day(S(o, "addTime")).isBefore(from) && !day(S(o, "addTime")).isAfter(to)), "addTime");
    }

    static List<Map<String, Object>> weekOrders(Map<String, Object> rep) {
        return ordersIn(I(rep, "uid"), I(rep, "subjectId"), LocalDate.parse(S(rep, "startDate")), LocalDate.parse(S(rep, "endDate")));
    }

    static int tickRate(List<Map<String, Object>> os) {
        int tick = 0, all = 0;
        for (Map<String, Object> o : os) {
            tick += count(o, RIGHT);
            all += count(o, RIGHT) + count(o, WRONG);
        }
        return all == 0 ? -1 : tick * 100 / all;
    }

    static String grade(int rate) {
        return rate < 0 ? "" : rate >= 90 ? "优" : rate >= 80 ? "良" : rate >= 70 ? "中" : rate >= 60 ? "及格" : "较差";
    }

    static List<Object> sevenWeeks(int uid, int subjectId, LocalDate monday) {
        List<Object> out = new ArrayList<>();
        for (int i = 6; i >= 0; i--) out.add(tickRate(ordersIn(uid, subjectId, monday.minusWeeks(i), monday.minusWeeks(i).plusDays(6))));
        return out;
    }

    static Map<String, Object> reportView(Map<String, Object> rep) {
        List<Map<String, Object>> os = weekOrders(rep);
        int tick = 0, cross = 0;
        for (Map<String, Object> o : os) {
            tick += count(o, RIGHT);
            cross += count(o, WRONG);
        }
        LocalDate mon = LocalDate.parse(S(rep, "startDate"));
        List<Object> days = new ArrayList<>();
        for (int d = 0; d < 7; d++) {
            String score = "";
            for (Map<String, Object> o : os) if (day(S(o, "addTime")).equals(mon.plusDays(d))) score = S(o, "score");
            days.add(score);
        }
        List<Map<String, Object>> kps = new ArrayList<>();
        for (Map<String, Object> o : os) kps.addAll(where(keyPartsOf(o), k -> B(k, "show")));
        return obj("reportId", I(rep, "id"), "subjectId", I(rep, "subjectId"), "startDate", S(rep, "startDate"),
                "endDate", S(rep, "endDate"), "published", B(rep, "published"),
                "score", B(rep, "published") ? S(rep, "score") : grade(tickRate(os)), "itemCount", tick + cross,
                "orderCount", os.size(), "tickCount", tick, "crossCount", cross, "comment", S(rep, "comment"),
                "sevenWeeksTickRate", sevenWeeks(I(rep, "uid"), I(rep, "subjectId"), mon), "sevenDaysScore", days,
                "keyNotes", knowledge(list(rep, "keyNotes")), "imgKeyParts", kpViews(kps), "child", child(I(rep, "uid")));
    }

    static Map<String, Object> myReport(Req r, Map<String, Object> t, int id) {
        Map<String, Object> rep = need(reports, id, "报告");
        if (I(rep, "tid") != I(t, "id")) throw fail(1, "报告不存在");
        return rep;
    }

    /** Every finished order belongs to its teacher's weekly report for that student and subject. */
    static void ensureReport(Map<String, Object> o) {
        LocalDate mon = day(S(o, "addTime")).with(DayOfWeek.MONDAY);
        for (Map<String, Object> rep : reports)
            if (I(rep, "tid") == I(o, "teacher1") && I(rep, "uid") == I(o, "uid") && I(rep, "subjectId") == I(o, "subjectId")
                    && S(rep, "startDate").equals(mon.toString())) return;
        reports.add(obj("id", newId(), "tid", I(o, "teacher1"), "uid", I(o, "uid"), "subjectId", I(o, "subjectId"),
                "startDate", mon.toString(), "endDate", mon.plusDays(6).toString(), "comment", "",
                "keyNotes", new ArrayList<>(), "published", false, "score", ""));
    }

    // ---------------------------------------------------------------- marks

    static String store(Part p) throws Exception {
        return Server.store(p.data);
    }

    static Part needFile(Req r) {
        Part p = r.file("file");
        if (p == null || p.data.length == 0) throw fail(1, "缺少文件");
        return p;
    }

    /** Fills the type-specific part of a mark from the request (text, voice file or answer image). */
    static void fillMark(Map<String, Object> m, int type, Req r) throws Exception {
        m.put("type", type);
        if (type == 2 || type == 7) {
            String c = r.s("comment", "").trim();
            if (c.isEmpty()) throw fail(1, "批注内容为空");
            m.put("simpleComment", c);
        } else if (type == 6 || type == 8 || (type >= 3 && type <= 5)) {
            m.put("url", store(needFile(r)));
            m.put("seconds", r.i("seconds", 0));
        } else if (type == 0 || type == 9) {
            m.put("subImg", obj("id", newId(), "url", store(needFile(r)), "marks", new ArrayList<>()));
        } else if (type != 1) {
            throw fail(1, "批注类型错误");
        }
    }

    static Map<String, Object> newMark(Req r, int type, Map<String, Object> pg) throws Exception {
        Map<String, Object> m = obj("id", newId(), "type", type, "x", r.d("x"), "y", r.d("y"), "imgUrl", S(pg, "url"));
        fillMark(m, type, r);
        return m;
    }

    static void renumber(Map<String, Object> m) {
        m.put("id", newId());
        Map<String, Object> sub = M(m.get("subImg"));
        if (sub != null) {
            sub.put("id", newId());
            for (Map<String, Object> s : maps(sub, "marks")) s.put("id", newId());
        }
    }

    static double[] turn(double x, double y, int angle) {
        return angle == 90 ? new double[]{1 - y, x} : angle == 180 ? new double[]{1 - x, 1 - y} : new double[]{y, 1 - x};
    }

    static void turnPoint(Map<String, Object> m, int angle) {
        double[] p = turn(D(m, "x"), D(m, "y"), angle);
        m.put("x", p[0]);
        m.put("y", p[1]);
    }

    // ---------------------------------------------------------------- auth

    static String token() {
        return Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong());
    }

    static Map<String, Object> login(Map<String, Object> t) {
        t.put("token", token());
        return obj("tid", I(t, "id"), "token", S(t, "token"), "teacher", teacherView(t));
    }

    static void checkCode(String phone, String code) {
        String[] c = sms.get(phone);
        if (c == null || !c[0].equals(code) || Long.parseLong(c[1]) < System.currentTimeMillis()) throw fail(1, "验证码错误");
        sms.remove(phone);
    }

    static void checkToken(Map<String, Object> t, Req r) {
        if (S(t, "token").isEmpty() || !S(t, "token").equals(r.s("token", ""))) throw fail(1, "登录已失效，请重新登录");
    }

    static void setProfile(Map<String, Object> t, Req r, String... keys) throws Exception {
        for (String k : keys) {
            String v = r.s(k);
            if (v == null) continue;
            String key = k.equals("subject") ? "subjectId" : k;
            t.put(key, v.trim().matches("-?\\d+") && !k.equals("certNo") ? (Object) Long.parseLong(v.trim()) : v.trim());
        }
        if (r.file("avatar") != null) t.put("avatar", store(r.file("avatar")));
        if (r.file("certPic") != null) t.put("certPic", store(r.file("certPic")));
    }

    // ================================================================ routes

    static {
        // ---- account, SMS and options
        on("POST", K + "teacher/verifyCode/*", r -> {
            String phone = r.args.get(0);
            if (!phone.matches("1\\d{10}")) throw fail(1, "手机号格式不正确");
            boolean register = "true".equals(r.s("register", "false"));
            Map<String, Object> t = byPhone(phone);
            if (register && t != null) throw fail(1, "该手机号已注册");
            if (!register && t == null) throw fail(1, "该手机号不是老师");
            String code = String.format("%06d", RND.nextInt(1000000));
            sms.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + 600000)});
            Server.log("SMS " + phone + " " + code);
            return obj();
        });
        on("GET", K + "teacher/options", r -> obj("subjects", subjects, "textbooks", textbooks));
        on("GET", K + "homework/wrongwhys", r -> obj("wrongWhys", wrongWhys));
        on("POST", K + "teacher/login/pwd/*", r -> {
            Map<String, Object> t = byPhone(r.args.get(0));
            if (t == null || !S(t, "password").equals(r.s("password", ""))) throw fail(1, "账号或密码错误");
            return login(t);
        });
        on("POST", K + "teacher/login/phone/*", r -> {
            Map<String, Object> t = byPhone(r.args.get(0));
            if (t == null) throw fail(1, "该手机号不是老师");
            checkCode(r.args.get(0), r.s("verifyCode", ""));
            return login(t);
        });
        on("POST", K + "teacher", r -> {
            String phone = r.need("phone"), pwd = r.need("password");
            if (byPhone(phone) != null) throw fail(1, "该手机号已注册");
            if (pwd.length() < 6) throw fail(1, "密码至少6位");
            checkCode(phone, r.s("verifyCode", ""));
            Map<String, Object> t = obj("id", newId(), "phone", phone, "password", pwd, "lastName", "", "firstName", "",
                    "avatar", "", "gender", 0, "degree", 0, "province", "", "city", "", "school", "", "experience", 0,
                    "grade", 0, "subjectId", 0, "edVer", 0, "certNo", "", "certPic", "", "ognId", 0, "rank", "",
                    "status", obj("status", 0, "addTime", "", "finishTime", "", "reason", ""), "assess", 0, "master", false,
                    "balance", 0, "totalIn", 0, "totalOut", 0, "bills", new ArrayList<>(), "students", new ArrayList<>());
            teachers.add(t);
            return obj("tid", I(t, "id"), "token", S(login(t), "token"));
        });
        on("PUT", K + "teacher/pwd/*", r -> {
            Map<String, Object> t = byPhone(r.args.get(0));
            if (t == null) throw fail(1, "该手机号不是老师");
            String pwd = r.need("password");
            if (pwd.length() < 6) throw fail(1, "密码至少6位");
            checkCode(r.args.get(0), r.s("verifyCode", ""));
            t.put("password", pwd);
            return obj();
        });
        on("PUT", K + "teacher/*/pwd", r -> {
            Map<String, Object> t = me(r);
            if (!S(t, "password").equals(r.s("oldPwd", ""))) throw fail(1, "原密码错误");
            String pwd = r.need("newPwd");
            if (pwd.length() < 6) throw fail(1, "密码至少6位");
            t.put("password", pwd);
            return obj();
        });
        on("POST", K + "teacher/markset", r -> {
            Map<String, Object> t = need(teachers, r.i("tid"), "老师");
            Loc l = need("mark", r.i("markId"));
            for (Map<String, Object> s : standby)
                if (I(s, "tid") == I(t, "id") && I(M(s.get("mark")), "id") == I(l.item, "id")) throw fail(404, "已收藏");
            Map<String, Object> st = need(students, I(l.order, "uid"), "学生");
            standby.add(0, obj("tid", I(t, "id"), "mark", copy(l.item), "name", r.s("name", ""), "stududentName", fullName(st),
                    "grade", I(st, "grade"), "subjectId", I(l.order, "subjectId")));
            return obj();
        });
        on("GET", K + "teacher/markset", r -> {
            int tid = r.i("tid"), subj = r.i("subjId", 0);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : page(r, where(standby, s -> I(s, "tid") == tid && (subj == 0 || I(s, "subjectId") == subj))))
                out.add(obj("mark", s.get("mark"), "name", S(s, "name"), "stududentName", S(s, "stududentName"), "grade", I(s, "grade"),
                        "subject", obj("id", I(s, "subjectId"), "name", name(subjects, I(s, "subjectId")))));
            return obj("marks", out);
        });
        on("DELETE", K + "teacher/markset", r -> {
            int tid = r.i("tid"), markId = r.i("markId");
            if (!standby.removeIf(s -> I(s, "tid") == tid && I(M(s.get("mark")), "id") == markId)) throw fail(1, "备用批注不存在");
            return obj();
        });
        on("POST", K + "teacher/offline", r -> {
            Map<String, Object> t = need(teachers, r.i("tid"), "老师");
            t.put("offline", r.i("offline"));
            return obj("offline", I(t, "offline"));
        });
        on("POST", K + "teacher/switchSubj", r -> {
            Map<String, Object> t = need(teachers, r.i("tid"), "老师");
            int subj = r.i("subjId");
            if (I(t, "ognId") == 0) throw fail(1, "只有机构老师可以切换科目");
            if (byId(subjects, subj) == null) throw fail(1, "科目不存在");
            t.put("subjectId", subj);
            return obj("subjectId", subj);
        });
        on("GET", K + "teacher/*", r -> {
            Map<String, Object> t = me(r);
            return obj("teacher", teacherView(t), "assess", I(t, "assess"), "master", B(t, "master"));
        });
        on("POST", K + "teacher/*", r -> {
            Map<String, Object> t = me(r);
            if (r.s("lastName", "").trim().isEmpty() || r.s("firstName", "").trim().isEmpty()) throw fail(1, "请填写姓名");
            if (byId(subjects, r.i("subject")) == null) throw fail(1, "请选择科目");
            setProfile(t, r, "lastName", "firstName", "degree", "gender", "experience", "province", "city", "grade",
                    "subject", "edVer", "school", "certNo");
            // A submitted profile waits for review (status 1, 审核中) until the backend's staff decide.
            t.put("status", obj("status", 1, "addTime", now(), "finishTime", "", "reason", ""));
            t.put("assess", 0);
            return obj("status", t.get("status"), "teacher", teacherView(t));
        });
        on("POST", K + "teacher/*/profile", r -> {
            Map<String, Object> t = me(r);
            checkToken(t, r);
            setProfile(t, r, "experience", "province", "city", "grade", "edVer", "school", "certNo");
            return obj("teacher", teacherView(t));
        });
        on("POST", K + "teacher/*/token/check", r -> {
            checkToken(me(r), r);
            return obj();
        });
        on("PUT", K + "push/teacher/*/platform/android/channel/*", r -> {
            me(r).put("pushChannel", r.args.get(1));
            return obj();
        });
        on("POST", K + "debug/user/*", r -> {
            Server.log("DEBUG " + r.s("phoneType", "") + " " + r.s("info", ""));
            return obj();
        });

        // ---- homework lists
        on("GET", HT + "headline", r -> {
            Map<String, Object> t = me(r);
            return obj("fuheCount", fuheOrders(t).size(), "unfinishedCount", unfinished(t).size(), "poolSize", pool(t).size());
        });
        on("GET", HT + "workingOn", r -> {
            Map<String, Object> t = me(r);
            for (int st = 1; st <= 2; st++) {
                final int s = st;
                List<Map<String, Object>> l = where(orders, o -> I(o, "teacher1") == I(t, "id") && I(o, "status") == s);
                if (!l.isEmpty()) return obj("result", true, "status", s, "curOrder", orderItem(l.get(0)));
            }
            return obj("result", false, "status", 0);
        });
        on("GET", HT + "orders/unfinished", r -> obj("orders", items(page(r, unfinished(me(r))))));
        on("GET", HT + "orders/pool", r -> obj("orders", items(page(r, pool(me(r))))));
        on("GET", HT + "orders/finished", r -> {
            int tid = I(me(r), "id");
            return obj("orders", items(page(r, finished(o -> I(o, "teacher1") == tid))));
        });
        on("GET", K + "homework/msg/teacher/orders", r -> {
            int tid = r.i("tid");
            return obj("orders", items(page(r, finished(o -> I(o, "teacher1") == tid
                    && !where(maps(o, "unreads"), u -> B(u, "teacher1") && I(u, "num") > 0).isEmpty()))));
        });
        on("GET", K + "homework/msg/teacher/orders/count", r -> {
            int tid = r.i("tid");
            return obj("count", finished(o -> I(o, "teacher1") == tid
                    && !where(maps(o, "unreads"), u -> B(u, "teacher1") && I(u, "num") > 0).isEmpty()).size());
        });
        on("GET", HT + "orders/fuhe", r -> {
            List<Object> out = items(page(r, fuheOrders(me(r))));
            return obj("orders", out);
        });
        on("GET", HT + "orders/user/*", r -> {
            me(r);
            int uid = r.a(1);
            return obj("orders", items(page(r, finished(o -> I(o, "uid") == uid))));
        });
        on("GET", HT + "top/orders", r -> {
            TreeMap<String, List<Map<String, Object>>> days = new TreeMap<>((a, b) -> b.compareTo(a));
            for (Map<String, Object> o : finished(o -> B(o, "top")))
                days.computeIfAbsent(S(o, "closeTime").substring(0, 10), x -> new ArrayList<>()).add(o);
            List<Object> out = new ArrayList<>();
            List<String> issues = new ArrayList<>(days.keySet());
            for (String d : page(r, issues)) {
                List<Object> entries = new ArrayList<>();
                for (Map<String, Object> o : days.get(d)) {
                    Map<String, Object> t = need(teachers, I(o, "teacher1"), "老师");
                    int sid = I(o, "subjectId");
                    entries.add(obj("id", I(o, "uid"), "order", obj("id", I(o, "id"), "pageCount", maps(o, "pages").size(),
                            "keyCount", keyPartsOf(o).size(), "subject", obj("id", sid, "name", name(subjects, sid)),
                            "markCount", obj("tickCount", count(o, RIGHT), "crossCount", count(o, WRONG)),
                            "status", obj("addTime", S(o, "addTime"), "closeTime", S(o, "closeTime"),
                                    "teacher1", obj("id", I(t, "id"), "avatar", S(t, "avatar"), "name", fullName(t)))),
                            "child", child(I(o, "uid"))));
                }
                // Each day's selection is one issue, numbered from the oldest.
                out.add(obj("num", issues.size() - issues.indexOf(d), "date", d, "orders", entries));
            }
            return obj("result", out);
        });

        // ---- one order: open, start, mark, finish
        on("GET", HT + "order/*", r -> {
            me(r);
            return obj("order", detail(orderOf(r.a(1))));
        });
        on("POST", HT + "start/order/*", r -> {
            Map<String, Object> t = me(r), o = orderOf(r.a(1));
            int tid = I(t, "id");
            if ((o.get("teacher1") != null && I(o, "teacher1") != tid) || I(o, "status") >= 2
                    || (o.get("teacher1") == null && I(o, "subjectId") != I(t, "subjectId")))
                return obj("result", false, "status", 1, "curOrder", null);
            if (I(o, "status") == 1) return obj("result", true, "status", 1, "curOrder", orderItem(o));
            if (I(t, "ognId") == 0) {
                List<Map<String, Object>> busy = where(orders, x -> x != o && I(x, "teacher1") == tid
                        && (I(x, "status") == 1 || I(x, "status") == 2));
                if (!busy.isEmpty()) return obj("result", false, "status", I(busy.get(0), "status"), "curOrder", orderItem(busy.get(0)));
            }
            o.put("teacher1", (long) tid);
            o.put("status", 1);
            o.put("startTime", now());
            return obj("result", true, "status", 1, "curOrder", orderItem(o));
        });
        on("POST", HT + "finish/order/*", r -> {
            Map<String, Object> t = me(r), o = orderOf(r.a(1));
            own(t, o);
            if (I(o, "status") != 1) throw fail(1, "作业不在批改中");
            String score = r.need("score").toUpperCase();
            if (!score.matches("[ABC]")) throw fail(1, "评分错误");
            for (Map<String, Object> pg : maps(o, "pages")) if (maps(pg, "marks").isEmpty()) throw fail(1, "还有未批改的页");
            o.put("score", score);
            o.put("closeTime", now());
            o.put("status", 2);
            keyStatus(o);
            ensureReport(o);
            return obj("status", I(o, "status"), "tickCount", count(o, RIGHT), "crossCount", count(o, WRONG));
        });
        on("POST", HT + "mark/*", r -> {
            Map<String, Object> t = me(r);
            int markId = r.a(1);
            if (markId != 0) {
                Loc pg = need("page", r.i("imgId"));
                own(t, pg.order);
                Map<String, Object> src = null;
                for (Map<String, Object> s : standby) if (I(M(s.get("mark")), "id") == markId) src = M(s.get("mark"));
                if (src == null) src = need("mark", markId).item;
                Map<String, Object> m = M(copy(src));
                renumber(m);
                m.put("x", r.d("x"));
                m.put("y", r.d("y"));
                m.put("imgUrl", S(pg.page, "url"));
                list(pg.page, "marks").add(m);
                keyStatus(pg.order);
                return obj("imgMark", m);
            }
            int type = r.i("markTypeValue"), imgId = r.i("imgId");
            Loc pg = locate("page", imgId);
            if (pg != null) {
                own(t, pg.order);
                if (type >= 3 && type <= 5) throw fail(1, "批注类型错误");
                Map<String, Object> m = newMark(r, type, pg.page);
                list(pg.page, "marks").add(m);
                keyStatus(pg.order);
                return obj("imgMark", m);
            }
            Loc sub = need("sub", imgId);
            own(t, sub.order);
            if (type < 3 || type > 5) throw fail(1, "批注类型错误");
            Map<String, Object> m = obj("id", newId(), "type", type, "x", r.d("x"), "y", r.d("y"));
            fillMark(m, type, r);
            list(sub.item, "marks").add(m);
            return obj("imgMark", m);
        });
        on("PUT", HT + "mark/*", r -> {
            Loc l = need("mark", r.a(1));
            own(me(r), l.order);
            l.item.put("x", r.d("x"));
            l.item.put("y", r.d("y"));
            keyStatus(l.order);
            return obj("imgMark", l.item);
        });
        on("DELETE", HT + "mark/*", r -> {
            Loc l = need("mark", r.a(1));
            own(me(r), l.order);
            l.list.remove(l.item);
            keyStatus(l.order);
            return obj();
        });
        on("POST", HT + "checkmark/*", r -> {
            Loc l = need("mark", r.a(1));
            own(me(r), l.order);
            if (I(l.item, "type") != 1) throw fail(1, "只有对勾可以补充答案");
            int type = r.i("newMarkType");
            if (type != 7 && type != 8 && type != 9) throw fail(1, "批注类型错误");
            fillMark(l.item, type, r);
            return obj("imgMark", l.item);
        });
        on("PUT", HT + "rotate/img/*", r -> {
            Loc l = need("page", r.a(1));
            own(me(r), l.order);
            int angle = r.i("angle");
            if (angle != 90 && angle != 180 && angle != 270) throw fail(1, "旋转角度错误");
            Map<String, Object> pg = l.page;
            pg.put("url", Server.rotate(S(pg, "url"), angle));
            if (angle != 180) {
                Object w = pg.get("width");
                pg.put("width", pg.get("height"));
                pg.put("height", w);
            }
            for (Map<String, Object> m : maps(pg, "marks")) {
                turnPoint(m, angle);
                m.put("imgUrl", S(pg, "url"));
            }
            for (Map<String, Object> fr : maps(pg, "fuheRecords")) turnPoint(fr, angle);
            for (Map<String, Object> k : where(keyParts, k -> I(k, "parentImgId") == I(pg, "id"))) {
                double[] a = turn(D(k, "x0"), D(k, "y0"), angle), b = turn(D(k, "x1"), D(k, "y1"), angle);
                k.putAll(obj("x0", Math.min(a[0], b[0]), "y0", Math.min(a[1], b[1]), "x1", Math.max(a[0], b[0]), "y1", Math.max(a[1], b[1])));
            }
            return obj("url", S(pg, "url"), "width", pg.get("width"), "height", pg.get("height"));
        });

        // ---- re-check
        on("POST", HT + "fuhe/*", r -> {
            Loc l = need("fuhe", r.a(1));
            own(me(r), l.order);
            Map<String, Object> rec = l.item;
            if (I(rec, "deal") >= 2) throw fail(1, "已复核批注无法修改");
            Map<String, Object> m = newMark(r, r.i("markTypeValue"), l.page);
            list(rec, "marks").clear();
            list(rec, "marks").add(m);
            rec.put("deal", 1);
            return obj("imgMark", m);
        });
        on("POST", HT + "fuhe/*/judge/*", r -> {
            Loc l = need("fuhe", r.a(1));
            own(me(r), l.order);
            if (I(l.item, "deal") >= 2) throw fail(1, "已复核批注无法修改");
            if ("true".equals(r.s("modify"))) list(l.item, "marks").clear();
            l.item.put("recheckResult", r.a(2));
            l.item.put("deal", 1);
            return obj();
        });
        on("POST", HT + "order/*/finish/fuhe", r -> {
            Map<String, Object> o = orderOf(r.a(1));
            own(me(r), o);
            List<Object> ids = ids(r.s("fuheIds"));
            for (Map<String, Object> pg : maps(o, "pages"))
                for (Map<String, Object> fr : maps(pg, "fuheRecords"))
                    if (has(ids, I(fr, "id")) && I(fr, "deal") == 1) fr.put("deal", 2);
            return obj("unFinishedFuheCount", openFuhe(o));
        });

        // ---- key parts
        on("GET", HT + "order/*/key/image/parts", r -> {
            me(r);
            return obj("keyParts", kpViews(keyPartsOf(orderOf(r.a(1)))));
        });
        on("POST", HT + "key/image/part/*", r -> {
            Map<String, Object> t = me(r);
            Loc l = need("page", r.i("parentImgId"));
            own(t, l.order);
            if (I(l.order, "status") < 2) throw fail(1, "作业还没有批改完");
            double x0 = r.d("x0"), y0 = r.d("y0"), x1 = r.d("x1"), y1 = r.d("y1");
            if (x1 <= x0 || y1 <= y0) throw fail(1, "重点区域错误");
            Part img = r.file("img");
            if (img == null) throw fail(1, "缺少重点图片");
            Map<String, Object> k = obj("id", newId(), "orderId", I(l.order, "id"), "parentImgId", I(l.page, "id"),
                    "x0", x0, "y0", y0, "x1", x1, "y1", y1, "url", store(img), "comment", "", "show", false,
                    "keyNotes", new ArrayList<>(), "wrongWhys", new ArrayList<>(), "lessons", new ArrayList<>(),
                    "questions", new ArrayList<>());
            keyParts.add(k);
            keyStatus(l.order);
            return obj("id", I(k, "id"), "url", S(k, "url"));
        });
        on("PUT", HT + "key/image/part/keynotes/*", r -> {
            keyPart(r, me(r), r.a(1)).put("keyNotes", ids(r.s("keynotes")));
            return obj();
        });
        on("PUT", HT + "key/image/part/wrongwhy/*", r -> {
            Map<String, Object> k = keyPart(r, me(r), r.a(1));
            k.put("wrongWhys", ids(r.s("wrongwhys")));
            k.put("comment", r.s("comment", ""));
            return obj();
        });
        on("POST", HT + "lessonsMap", r -> {
            keyPart(r, me(r), r.i("keyId")).put("lessons", ids(r.s("lessonIds")));
            return obj();
        });
        on("POST", HT + "questionsMap", r -> {
            Map<String, Object> k = keyPart(r, me(r), r.i("keyId"));
            List<Object> qs = new ArrayList<>();
            String lqm = r.s("lqm", "");
            if (!lqm.trim().isEmpty()) for (Object o : (List<?>) Json.parse(lqm)) qs.add(M(o).get("question"));
            k.put("questions", qs);
            return obj();
        });
        on("DELETE", HT + "key/image/part/*", r -> {
            Map<String, Object> k = keyPart(r, me(r), r.a(1));
            keyParts.remove(k);
            keyStatus(orderOf(I(k, "orderId")));
            return obj();
        });

        // ---- reports
        on("GET", HT + "report/unfinished", r -> {
            Map<String, Object> t = me(r);
            List<Map<String, Object>> mine = where(reports, x -> I(x, "tid") == I(t, "id") && !B(x, "published")
                    && !weekOrders(x).isEmpty());
            mine.sort((a, b) -> S(a, "startDate").compareTo(S(b, "startDate")));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> rep : page(r, mine)) {
                List<Map<String, Object>> os = weekOrders(rep);
                int kp = 0;
                for (Map<String, Object> o : os) kp += keyPartsOf(o).size();
                out.add(obj("reportId", I(rep, "id"), "outTime", LocalDate.now().isAfter(LocalDate.parse(S(rep, "endDate")).plusDays(2)),
                        "subjectId", I(rep, "subjectId"), "orderCount", os.size(), "keyPartCount", kp,
                        "startDate", S(rep, "startDate"), "endDate", S(rep, "endDate"), "child", child(I(rep, "uid"))));
            }
            return obj("reports", out);
        });
        on("GET", HT + "report/*", r -> obj("report", reportView(myReport(r, me(r), r.a(1)))));
        on("POST", HT + "report/*", r -> {
            Map<String, Object> rep = myReport(r, me(r), r.a(1));
            if (B(rep, "published")) throw fail(1, "报告已提交");
            if (r.s("keyPoints") != null) rep.put("keyNotes", ids(r.s("keyPoints")));
            if (r.s("comment") != null) rep.put("comment", r.s("comment"));
            if (!"true".equals(r.s("publish"))) return obj("published", false);
            LocalDate mon = LocalDate.parse(S(rep, "startDate"));
            int uid = I(rep, "uid"), sid = I(rep, "subjectId");
            if (!where(orders, o -> I(o, "uid") == uid && I(o, "subjectId") == sid && I(o, "status") <= 1
                    && !day(S(o, "addTime")).isAfter(mon.plusDays(6))).isEmpty())
                throw fail(-2014, "该学生还存在未批改作业");
            if (LocalDateTime.now().isBefore(mon.plusDays(4).atTime(21, 0))) return obj("published", false);
            rep.put("score", grade(tickRate(weekOrders(rep))));
            rep.put("published", true);
            rep.put("publishTime", now());
            return obj("published", true);
        });
        on("GET", HT + "finished/report", r -> {
            Map<String, Object> t = me(r);
            TreeMap<String, List<Map<String, Object>>> weeks = new TreeMap<>((a, b) -> b.compareTo(a));
            for (Map<String, Object> rep : reports)
                if (I(rep, "tid") == I(t, "id") && B(rep, "published")) weeks.computeIfAbsent(S(rep, "startDate"), x -> new ArrayList<>()).add(rep);
            String[] groups = {"优", "you", "良", "liang", "中", "zhong", "及格", "jige", "较差", "jiaocha"};
            List<Object> out = new ArrayList<>();
            for (String w : page(r, new ArrayList<>(weeks.keySet()))) {
                Map<String, Object> g = obj("startDate", w, "endDate", S(weeks.get(w).get(0), "endDate"));
                for (int i = 0; i < groups.length; i += 2) {
                    List<Object> l = new ArrayList<>();
                    for (Map<String, Object> rep : weeks.get(w))
                        if (S(rep, "score").equals(groups[i]) || (i == 8 && S(rep, "score").isEmpty()))
                            l.add(obj("reportId", I(rep, "id"), "subjectId", I(rep, "subjectId"), "child", child(I(rep, "uid"))));
                    g.put(groups[i + 1], l);
                }
                out.add(g);
            }
            return obj("reports", out);
        });
        on("GET", HT + "finished/report/*", r -> obj("report", reportView(myReport(r, me(r), r.a(1)))));
        on("GET", HT + "orders/report/*", r -> obj("orders", items(weekOrders(myReport(r, me(r), r.a(1))))));
        on("GET", HT + "keyparts/report/*", r -> {
            List<Map<String, Object>> ks = new ArrayList<>();
            for (Map<String, Object> o : weekOrders(myReport(r, me(r), r.a(1)))) ks.addAll(keyPartsOf(o));
            return obj("keyParts", kpViews(ks));
        });
        on("POST", HT + "report/show/keypart/*", r -> {
            keyPart(r, me(r), r.a(1)).put("show", r.i("show") == 1);
            return obj();
        });
        on("GET", K + "homework/report/overall/user/*", r -> {
            int uid = r.a(0);
            need(students, uid, "学生");
            TreeMap<String, List<Map<String, Object>>> months = new TreeMap<>((a, b) -> b.compareTo(a));
            for (Map<String, Object> rep : reports)
                if (I(rep, "uid") == uid && B(rep, "published")) months.computeIfAbsent(S(rep, "startDate").substring(0, 7), x -> new ArrayList<>()).add(rep);
            List<Object> out = new ArrayList<>();
            for (String m : page(r, new ArrayList<>(months.keySet()))) {
                List<Object> weekly = new ArrayList<>();
                for (Map<String, Object> rep : newestFirst(months.get(m), "startDate")) {
                    LocalDate mon = LocalDate.parse(S(rep, "startDate"));
                    weekly.add(obj("reportId", I(rep, "id"), "subjectId", I(rep, "subjectId"), "startDate", S(rep, "startDate"),
                            "endDate", S(rep, "endDate"), "orderCountAll", ordersIn(uid, 0, mon, mon.plusDays(6)).size(),
                            "score", S(rep, "score"), "week", (mon.getDayOfMonth() - 1) / 7 + 1));
                }
                out.add(obj("year", Integer.parseInt(m.substring(0, 4)), "month", Integer.parseInt(m.substring(5)), "weekly", weekly));
            }
            return obj("data", out);
        });
        on("GET", K + "homework/report/user/*", r -> {
            int uid = r.a(0), subj = r.i("subjectId", 0), year = r.i("year"), month = r.i("month"), week = r.i("week");
            Map<String, Object> found = null;
            for (Map<String, Object> rep : reports) {
                LocalDate mon = LocalDate.parse(S(rep, "startDate"));
                if (I(rep, "uid") == uid && B(rep, "published") && mon.getYear() == year && mon.getMonthValue() == month
                        && (mon.getDayOfMonth() - 1) / 7 + 1 == week && (found == null || I(rep, "subjectId") == subj)) found = rep;
            }
            if (found == null) throw fail(1, "报告不存在");
            return obj("data", reportView(found));
        });

        // ---- knowledge points, lessons, questions
        on("GET", HT + "keynote/textbook/*/subject/*", r -> {
            me(r);
            int tb = r.a(1), sid = r.a(2);
            // A group that names a textbook (edVer) belongs to that textbook alone.
            return obj("keynotes", where(keynotes, g -> I(g, "subjectId") == sid && (I(g, "edVer") == 0 || I(g, "edVer") == tb)));
        });
        on("POST", HT + "cKeynote", r -> {
            Map<String, Object> t = me(r);
            String note = r.need("note");
            int sid = I(t, "subjectId");
            Map<String, Object> g = null;
            for (Map<String, Object> x : keynotes) if (I(x, "subjectId") == sid && B(x, "custom")) g = x;
            if (g == null) keynotes.add(g = obj("id", newId(), "name", "自定义知识点", "subjectId", sid, "custom", true, "keyKnowledges", new ArrayList<>()));
            for (Map<String, Object> n : maps(g, "keyKnowledges")) if (S(n, "name").equals(note)) return obj("noteId", I(n, "id"));
            Map<String, Object> n = obj("id", newId(), "name", note);
            list(g, "keyKnowledges").add(n);
            return obj("noteId", I(n, "id"));
        });
        on("GET", HT + "textbookMap", r -> {
            Map<String, Object> t = me(r);
            int grade = r.i("grade", 0), sid = r.i("subjId", I(t, "subjectId")), semes = r.i("semes", 0);
            return obj("result", obj("units", where(units, u -> I(u, "subjectId") == sid
                    && (I(u, "grade") == 0 || I(u, "grade") == grade) && (I(u, "semes") == 0 || I(u, "semes") == semes))));
        });
        on("GET", HT + "lesson/*/questions", r -> {
            int lid = r.a(1);
            return obj("result", where(questions, q -> I(q, "lessonId") == lid));
        });
        on("GET", HT + "weike/tids", r -> {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> t : teachers) if (B(t, "weike")) ids.add(I(t, "id"));
            return obj("result", ids);
        });
        on("POST", HT + "weike/bindNotes", r -> {
            Map<String, Object> t = me(r);
            if (!B(t, "weike")) throw fail(1, "没有编辑微课知识点的权限");
            Map<String, Object> lesson = need(allLessons(), r.i("lessonId"), "微课");
            for (Object id : knowledge(ids(r.s("notes")))) {
                if (!where(maps(lesson, "notes"), n -> I(M(n.get("note")), "id") == I(M(id), "id")).isEmpty()) continue;
                list(lesson, "notes").add(obj("id", newId(), "addTime", now(), "note", id));
            }
            return obj("notes", lesson.get("notes"));
        });
        on("DELETE", HT + "weike/bindNotes", r -> {
            Map<String, Object> t = me(r);
            if (!B(t, "weike")) throw fail(1, "没有编辑微课知识点的权限");
            Map<String, Object> lesson = need(allLessons(), r.i("lessonId"), "微课");
            List<Object> ids = ids(r.s("notes"));
            if (!maps(lesson, "notes").removeIf(n -> has(ids, I(M(n.get("note")), "id")))) throw fail(1, "知识点不存在");
            return obj();
        });

        // ---- students
        on("GET", K + "teacher/*/students", r -> {
            List<Object> out = new ArrayList<>();
            for (Object uid : list(me(r), "students")) {
                Map<String, Object> s = need(students, ((Number) uid).intValue(), "学生");
                out.add(obj("daysLeft", I(s, "daysLeft"), "kid", child(I(s, "id"))));
            }
            return obj("kids", out);
        });
        on("GET", K + "teacher/*/allotherstudents", r -> {
            Map<String, Object> t = me(r);
            List<Object> out = new ArrayList<>();
            if (I(t, "ognId") != 0)
                for (Map<String, Object> s : students) {
                    int uid = I(s, "id");
                    if (!has(list(t, "students"), uid) && !where(teachersOf(uid), x -> I(x, "ognId") == I(t, "ognId")).isEmpty())
                        out.add(obj("daysLeft", I(s, "daysLeft"), "kid", child(uid)));
                }
            return obj("kids", out);
        });
        on("GET", K + "user/*/teachers", r -> {
            int uid = r.a(0);
            need(students, uid, "学生");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> t : teachersOf(uid)) out.add(obj("tid", I(t, "id"), "subj", I(t, "subjectId"), "name", fullName(t)));
            return obj("teachers", out);
        });
        on("GET", HT + "user/*/adv/info", r -> {
            me(r);
            int uid = r.a(1);
            Map<String, Object> s = need(students, uid, "学生");
            List<Map<String, Object>> done = finished(o -> I(o, "uid") == uid);
            int kp = 0;
            for (Map<String, Object> o : done) kp += keyPartsOf(o).size();
            String words = "";
            List<Map<String, Object>> pub = newestFirst(where(reports, x -> I(x, "uid") == uid && B(x, "published")), "startDate");
            if (!pub.isEmpty()) words = S(pub.get(0), "comment");
            return obj("info", obj("ordersCount", done.size(), "keyPartCounts", kp, "lastTeacherWords", words,
                    "sevenWeekRates", sevenWeeks(uid, 0, LocalDate.now().with(DayOfWeek.MONDAY)),
                    "studyHabit", s.getOrDefault("habit", obj("goodPosRate", 0, "badPosRate", 0, "defeatRate", 0, "studyScore", 0))));
        });
        on("GET", HT + "user/*/buy/records", r -> {
            me(r);
            return obj("records", page(r, newestFirst(maps(need(students, r.a(1), "学生"), "buyRecords"), "addTime")));
        });
        on("GET", HT + "user/*/summary/keypart", r -> {
            me(r);
            int uid = r.a(1);
            Map<Integer, int[]> counts = new TreeMap<>();
            for (Map<String, Object> k : keyParts)
                if (I(orderOf(I(k, "orderId")), "uid") == uid)
                    for (Object w : list(k, "wrongWhys")) counts.computeIfAbsent(((Number) w).intValue(), x -> new int[1])[0]++;
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Integer, int[]> e : counts.entrySet()) {
                Map<String, Object> w = byId(wrongWhys, e.getKey());
                if (w != null) out.add(obj("first", obj("id", e.getKey(), "why", S(w, "why")), "second", e.getValue()[0]));
            }
            return obj("summary", out);
        });
        on("GET", HT + "user/*/why/*/keypart", r -> {
            me(r);
            int uid = r.a(1), why = r.a(2);
            List<Map<String, Object>> ks = where(keyParts, k -> I(orderOf(I(k, "orderId")), "uid") == uid
                    && (why == 0 || has(list(k, "wrongWhys"), why)));
            ks.sort((a, b) -> S(orderOf(I(b, "orderId")), "addTime").compareTo(S(orderOf(I(a, "orderId")), "addTime")));
            return obj("keyParts", kpViews(page(r, ks)));
        });
        on("POST", K + "homework/user/order/full", r -> {
            Map<String, Object> s = byId(students, r.i("uid", 0));
            if (s == null) throw new Fail(1, "学生不存在", obj("ext", "学生不存在"));
            int subj = r.i("subject", 0);
            if (byId(subjects, subj) == null) throw new Fail(1, "科目错误", obj("ext", "请选择科目"));
            List<Part> files = r.f.getOrDefault("pages", new ArrayList<>());
            if (files.isEmpty()) throw new Fail(1, "没有作业图片", obj("ext", "请上传作业图片"));
            List<Object> pages = new ArrayList<>();
            for (Part p : files) {
                String url = store(p);
                int[] wh = Server.size(url);
                if (wh == null) throw new Fail(1, "图片格式错误", obj("ext", "作业图片格式错误"));
                pages.add(obj("id", newId(), "width", wh[0], "height", wh[1], "url", url, "marks", new ArrayList<>(), "fuheRecords", new ArrayList<>()));
            }
            Object teacher1 = null;
            for (Map<String, Object> t : teachersOf(I(s, "id"))) if (I(t, "subjectId") == subj) teacher1 = (long) I(t, "id");
            String now = now();
            Map<String, Object> o = obj("id", newId(), "uid", I(s, "id"), "subjectId", subj, "teacher1", teacher1, "status", 0,
                    "addTime", now, "rawTime", now, "closeTime", "", "audio", r.file("audioMsg") == null ? "" : store(r.file("audioMsg")),
                    "audioSecs", r.i("seconds", 0), "score", "", "rate", 0, "unreads", new ArrayList<>(), "pages", pages);
            orders.add(o);
            return obj("orderId", I(o, "id"));
        });

        // ---- purse, account binding and OAuth
        on("GET", K + "teacher/*/purse", r -> {
            Map<String, Object> t = me(r);
            return obj("balance", I(t, "balance"), "totalIn", I(t, "totalIn"), "totalOut", I(t, "totalOut"),
                    "bills", newestFirst(maps(t, "bills"), "addTime"));
        });
        on("POST", K + "ppp/withdraw/teacher/*", r -> {
            Map<String, Object> t = me(r);
            int amount = r.i("amount");
            if (amount < 10000) throw fail(1, "提现金额不能少于100元");
            if (amount > I(t, "balance")) throw fail(1, "余额不足");
            t.put("balance", I(t, "balance") - amount);
            t.put("totalOut", I(t, "totalOut") + amount);
            list(t, "bills").add(0, obj("amount", amount, "type", 2, "flag", 0, "result", 1, "addTime", now(), "wxOpenId", r.s("wxOpenId", "")));
            return obj("balance", I(t, "balance"));
        });
        on("POST", K + "user/login/wx", r -> {
            Map<String, Object> t = need(teachers, r.i("uid"), "老师");
            String openId = r.need("devopenId");
            for (Map<String, Object> x : teachers)
                if (x != t && x.get("wx") != null && S(M(x.get("wx")), "devopenId").equals(openId)) throw fail(1, "该微信已绑定其他账号");
            Map<String, Object> wx = obj();
            for (String k : new String[]{"devopenId", "nickname", "sex", "language", "city", "province", "country", "headimgurl", "unionId"})
                wx.put(k, r.s(k, ""));
            t.put("wx", wx);
            return obj("nickname", S(wx, "nickname"));
        });
        on("DELETE", K + "user/login/wx", r -> {
            Map<String, Object> t = need(teachers, r.i("uid"), "老师");
            if (t.get("wx") == null) throw fail(1, "未绑定微信");
            t.remove("wx");
            return obj();
        });
        // Unlike WeChat's endpoint at this path, this stub never reads grant_type, which WeChat
        // requires to be authorization_code. Every answer comes from the wechat settings loaded
        // from the seed and the one user stored there.
        on("GET", "/sns/oauth2/access_token", r -> {
            if (!S(wechat, "appid").equals(r.s("appid"))) return new Raw(obj("errcode", 40013, "errmsg", "invalid appid"));
            if (!S(wechat, "secret").equals(r.s("secret"))) return new Raw(obj("errcode", 40125, "errmsg", "invalid appsecret"));
            String code = r.s("code", "");
            // Any non-empty code that has not been seen before is accepted once. WeChat accepts
            // only a code it issued after the user authorised the app, and that code lapses within
            // minutes. Here a code never expires and need not have been issued by anything.
            if (code.isEmpty() || !wxCodes.add(code)) return new Raw(obj("errcode", 40029, "errmsg", "invalid code"));
            String tk = token();
            Map<String, Object> u = M(wechat.get("user"));
            wxTokens.put(tk, S(u, "openid"));
            // expires_in says 7200 seconds, but here an access_token kept in wxTokens stays valid
            // for /sns/userinfo for as long as the process runs; on WeChat it lapses after that
            // time. The refresh_token is random and is not kept, so nothing here can check it.
            // scope is always snsapi_userinfo, whereas WeChat reports the scope the user actually
            // granted.
            return new Raw(obj("access_token", tk, "expires_in", 7200, "refresh_token", token(), "openid", S(u, "openid"),
                    "scope", "snsapi_userinfo", "unionid", S(u, "unionid")));
        });
        on("GET", "/sns/userinfo", r -> {
            String openid = wxTokens.get(r.s("access_token", ""));
            if (openid == null || !openid.equals(r.s("openid"))) return new Raw(obj("errcode", 40001, "errmsg", "invalid credential"));
            // Returns the seed's user object as it is, whatever fields it holds, for every valid
            // token. It ignores the lang parameter, which WeChat uses to choose the language of
            // the province, city and country names.
            return new Raw(wechat.get("user"));
        });

        // ---- IM
        on("GET", "/server20/im/teacher/token/*", r -> {
            Map<String, Object> t = me(r);
            if (S(t, "imToken").isEmpty()) t.put("imToken", token());
            return obj("token", S(t, "imToken"), "userId", "teacher_" + I(t, "id"));
        });
        on("GET", "/server20/im/service", r -> obj("id", S(im, "serviceId")));
        on("GET", K + "im/teacher/token/order", r -> {
            Map<String, Object> o = orderOf(r.i("orderId"));
            if (o.get("teacher1") == null) throw fail(1, "作业还没有老师");
            Map<String, Object> t = need(teachers, I(o, "teacher1"), "老师");
            if (S(t, "imToken").isEmpty()) t.put("imToken", token());
            String target = "parent_" + I(o, "uid");
            return obj("token", S(t, "imToken"), "target", target, "targetId", target);
        });
        on("POST", K + "im/teacher/chat/switch", r -> {
            Map<String, Object> t = need(teachers, r.i("tid"), "老师");
            if (r.i("orderId") == 0) {
                // No order: the teacher's chat with the support staff.
                t.put("serviceChatOpen", r.i("state") == 1);
                return obj();
            }
            Map<String, Object> o = orderOf(r.i("orderId"));
            own(t, o);
            o.put("chatOpen", r.i("state") == 1);
            if (r.i("state") == 1) list(o, "unreads").clear();
            return obj();
        });
        on("GET", K + "homework/order/star", r -> {
            if (r.i("orderId") == 0) return obj("rate", null, "tip", 0);
            Map<String, Object> o = orderOf(r.i("orderId"));
            return obj("rate", obj("star", I(o, "rate"), "cmtfix", S(o, "cmtfix").isEmpty() ? "0" : S(o, "cmtfix"),
                    "comment", S(o, "rateComment")), "tip", I(o, "tip"));
        });
        on("POST", K + "im/teacher/msg", r -> {
            // Kept on the order, or for orderId 0 (the support chat) on the teacher.
            Map<String, Object> t = need(teachers, r.i("tid"), "老师"), o = t;
            if (r.i("orderId") != 0) own(t, o = orderOf(r.i("orderId")));
            int type = r.i("msgType");
            Map<String, Object> msg = obj("id", newId(), "msgType", type, "time", now());
            if (type == 1) msg.put("msg", r.need("msg"));
            else if (type == 2 || type == 3) msg.put("url", store(needFile(r)));
            else throw fail(1, "消息类型错误");
            list(o, "msgs").add(msg);
            return obj("msgId", I(msg, "id"));
        });

        // ---- for tests: a teacher's or an order's stored record as it is
        on("GET", "/stub/teacher/*", r -> me(r));
        on("GET", "/stub/order/*", r -> orderOf(r.a(0)));
    }
}
