/*
 * STAND-IN backend server, part 2: the path table. Each path the app calls (shared map api.md) is one line
 * naming a general rule of StandInServer (create, list, detail, update, delete, toggle, set) with the
 * record table and params it uses; the special cases (auth, SMS codes, upload, plant log, supply filter,
 * payment, version, messages, aggregates) are the few longer entries. Not part of the app.
 */
package com.weltario.miaomubao.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.weltario.miaomubao.standin.StandInServer.Paging;
import com.weltario.miaomubao.standin.StandInServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.weltario.miaomubao.standin.StandInServer.bad;
import static com.weltario.miaomubao.standin.StandInServer.eq;
import static com.weltario.miaomubao.standin.StandInServer.like;
import static com.weltario.miaomubao.standin.StandInServer.match;
import static com.weltario.miaomubao.standin.StandInServer.num;
import static com.weltario.miaomubao.standin.StandInServer.of;
import static com.weltario.miaomubao.standin.StandInServer.ok;
import static com.weltario.miaomubao.standin.StandInServer.str;
import static com.weltario.miaomubao.standin.StandInServer.value;

/**
 * Registers the handler for every path the server answers. Each handler gets the parsed request
 * (Req) and either builds a Gson JsonObject reply or stops by throwing what bad(...) returns,
 * carrying the message the user sees. Records live in named tables, which s.rows, s.find,
 * s.insert, s.create, s.update and s.remove work on. Per-user state such as SMS codes, tokens,
 * counted ids and orders sits in the objects that s.obj returns.
 */
final class Routes {

    /**
     * All members are static; the private constructor means no instance is ever made.
     */
    private Routes() {
    }

    /**
     * Each of these calls only registers lambdas with s.on. Nothing reads or changes a table while
     * installing; the lambdas do that later, when they are run for a request.
     */
    static void install(StandInServer s) {
        auth(s);
        users(s);
        supplies(s);
        purchases(s);
        entrusts(s);
        discovers(s);
        messages(s);
        groups(s);
        events(s);
        misc(s);
    }

    /**
     * of gives the object with the first pair, and the second pair is added to it. If k2 equals
     * k1, the second value replaces the first.
     */
    static JsonObject two(String k1, JsonElement v1, String k2, JsonElement v2) {
        JsonObject o = of(k1, v1);
        o.add(k2, v2);
        return o;
    }

    // ------------------------------------------------------------ auth: tokens and SMS codes

    static void auth(StandInServer s) {
        // The phone comes in the param spelled moblie, as on every auth path here. An unknown
        // phone and a wrong password get the same message. An empty password is refused even when
        // it matches: a user made by /sms/login has passwd "", so it can sign in by password only
        // after /forgotpassword/reset stores one.
        s.on("/login", r -> {
            JsonObject u = s.find("users", "telephone", r.s("moblie"));
            if (u == null || !str(u, "passwd").equals(r.s("passwd")) || r.s("passwd").isEmpty()) throw bad("手机号或密码错误");
            return token(s, u);
        });
        // /sms/login/code and /mobile/activation/resend send a code whether or not the phone is
        // registered. /register sends only for a new phone, and /forgotpassword only for a known
        // one.
        s.on("/sms/login/code", r -> sendCode(s, r));
        s.on("/register", r -> {
            if (s.find("users", "telephone", r.s("moblie")) != null) throw bad("该手机号已注册");
            return sendCode(s, r);
        });
        s.on("/mobile/activation/resend", r -> sendCode(s, r));
        s.on("/forgotpassword", r -> {
            if (s.find("users", "telephone", r.s("moblie")) == null) throw bad("该手机号未注册");
            return sendCode(s, r);
        });
        // checkCode only compares and leaves the code stored. So the code that passes
        // /register/code passes again in /register/user, until a new send for that phone replaces
        // it.
        s.on("/register/code", r -> checkCode(s, r));
        s.on("/forgotpassword/code", r -> checkCode(s, r));
        // SMS login checks the code, then signs in the phone's user. If there is none, it creates
        // one with an empty password and nickname.
        s.on("/sms/login", r -> {
            checkCode(s, r);
            JsonObject u = s.find("users", "telephone", r.s("moblie"));
            if (u == null) u = newUser(s, r.s("moblie"), "", "");
            // Only an oauth2 param holding JSON text is read. The unionid from its data object
            // always overwrites the user's, which is what /weixin/login later looks up. Nickname
            // and avatar (headimgurl) are taken only where the user's own are still empty.
            if (r.s("oauth2").startsWith("{")) {
                JsonObject data = JsonParser.parseString(r.s("oauth2")).getAsJsonObject().getAsJsonObject("data");
                u.addProperty("unionid", str(data, "unionid"));
                if (str(u, "nickname").isEmpty()) u.addProperty("nickname", str(data, "nickname"));
                if (str(u, "avatar").isEmpty()) u.addProperty("avatar", str(data, "headimgurl"));
            }
            return token(s, u);
        });
        // A unionid that no user carries gets the not-bound message. The only place this file sets
        // unionid is /sms/login with oauth2.
        s.on("/weixin/login", r -> {
            JsonObject u = s.find("users", "unionid", r.s("unionid"));
            if (u == null) throw bad("微信未绑定手机号");
            return token(s, u);
        });
        // Registration checks the code again, checks that the phone is still free and that a
        // password was sent, then creates the user and returns a fresh token for it.
        s.on("/register/user", r -> {
            checkCode(s, r);
            if (s.find("users", "telephone", r.s("moblie")) != null) throw bad("该手机号已注册");
            if (r.s("passwd").isEmpty()) throw bad("密码不能为空");
            return token(s, newUser(s, r.s("moblie"), r.s("passwd"), r.s("nickname")));
        });
        // The reset stores the passwd param as sent and returns a new token, so the caller is
        // signed in at once.
        s.on("/forgotpassword/reset", r -> {
            checkCode(s, r);
            JsonObject u = s.find("users", "telephone", r.s("moblie"));
            if (u == null) throw bad("该手机号未注册");
            u.addProperty("passwd", r.s("passwd"));
            return token(s, u);
        });
        // oldpasswd must equal the stored password. newpasswd is stored with no further checks,
        // and this handler leaves existing tokens as they are.
        s.on("/user/passwd", r -> {
            JsonObject u = r.me();
            if (!str(u, "passwd").equals(r.s("oldpasswd"))) throw bad("原密码错误");
            u.addProperty("passwd", r.s("newpasswd"));
            return ok();
        });
    }

    /**
     * Only a number of 11 digits starting with 1 passes, since matches tests the whole string
     * against 1\d{10}. The code always has six digits with leading zeros kept: nextInt giving 4821
     * becomes "004821". It is stored under the phone in the codes object, replacing any earlier
     * code, and printed to standard output; nothing here sends an SMS.
     */
    static JsonObject sendCode(StandInServer s, Req r) {
        String phone = r.s("moblie");
        if (!phone.matches("1\\d{10}")) throw bad("手机号格式错误");
        String code = String.format("%06d", s.random.nextInt(1_000_000));
        s.obj("codes").addProperty(phone, code);
        System.out.println("[stand-in server] SMS code for " + phone + ": " + code);
        return ok();
    }

    /**
     * When the stored text for the phone is empty, the check fails before comparing. So an empty
     * code param never passes for a phone that has no code.
     */
    static JsonObject checkCode(StandInServer s, Req r) {
        String sent = str(s.obj("codes"), r.s("moblie"));
        if (sent.isEmpty() || !sent.equals(r.s("code"))) throw bad("验证码有误");
        return ok();
    }

    /**
     * Every new user gets the same key set. Text fields are "", counters and certification states
     * are 0, and enable and version are 1. The empty emblems array is the one
     * /group/member/emblem/create later appends awards to. The row returned is the one s.insert
     * gives back.
     */
    static JsonObject newUser(StandInServer s, String phone, String passwd, String nickname) {
        JsonObject u = new JsonObject();
        u.addProperty("userid", s.newKey("u"));
        u.addProperty("telephone", phone);
        u.addProperty("passwd", passwd);
        u.addProperty("nickname", nickname);
        for (String k : List.of("account", "avatar", "cover", "signature", "email", "province", "city", "district",
                "address", "enterprise", "family_name", "mail")) {
            u.addProperty(k, "");
        }
        for (String k : List.of("score", "level", "cer_enterprise", "cer_id", "cer_intermediary", "cer_recommend")) {
            u.addProperty(k, 0);
        }
        u.addProperty("enable", 1);
        u.addProperty("version", 1);
        u.add("emblems", new JsonArray());
        u.addProperty("update_time", StandInServer.now());
        return s.insert("users", u);
    }

    /**
     * A token is two newKey results joined, one with prefix t and one with none. It is mapped to
     * the user's id in the tokens object. Each sign-in adds an entry and nothing in this file
     * removes one.
     */
    static JsonObject token(StandInServer s, JsonObject u) {
        String token = s.newKey("t") + s.newKey("");
        s.obj("tokens").addProperty(token, str(u, "userid"));
        return of("token", new JsonPrimitive(token));
    }

    // ------------------------------------------------------------ users, profile, follow graph

    static void users(StandInServer s) {
        // /user and /user/info answer the same view of the caller, under the keys user and
        // userinfo.
        s.on("/user", r -> of("user", s.view(r, "users", r.me())));
        s.on("/user/info", r -> of("userinfo", s.view(r, "users", r.me())));
        // One handler serves all three update paths. merge copies the params into the caller's
        // row, except version, passwd, userid, telephone and moblie. telephone is then set on its
        // own. Each update raises version by one, for example from 1 to 2.
        Route updateMe = r -> {
            JsonObject u = r.me();
            // Any user already holding the account makes the request fail, the caller's own row
            // included. So sending the caller's current account also fails.
            if (r.has("account") && s.find("users", "account", r.s("account")) != null) throw bad("账号已被使用");
            StandInServer.merge(r, u, List.of(), Set.of("version", "passwd", "userid", "telephone", "moblie"));
            if (r.has("telephone")) u.addProperty("telephone", r.s("telephone"));
            // the screens send the address as mail; user objects carry it as email
            if (r.has("mail")) u.addProperty("email", r.s("mail"));
            u.addProperty("version", num(u, "version") + 1);
            return ok();
        };
        s.on("/user/update", updateMe::handle);
        s.on("/user/info/update", updateMe::handle);
        s.on("/user/account/update", updateMe::handle);
        // user and userinfo carry the same view of the other user. The four lists of that user's
        // supplies, albums, nurseries and posts all read this one request, so a single cursor
        // param pages all four at once.
        s.on("/user/other/home", r -> {
            JsonObject u = s.find("users", "userid", r.s("userid"));
            if (u == null) throw bad("userid错误");
            Predicate<JsonObject> theirs = eq("create_userid", r.s("userid"));
            JsonObject o = two("user", s.view(r, "users", u), "userinfo", s.view(r, "users", u));
            o.add("supplys", s.list(r, "supply", theirs, Paging.CURSOR));
            o.add("albums", s.list(r, "album", theirs, Paging.CURSOR));
            o.add("nurserys", s.list(r, "nursery", theirs, Paging.CURSOR));
            o.add("discovers", s.list(r, "discover", theirs, Paging.CURSOR));
            return o;
        });
        // r.all gives every userid value sent, so one call resolves a whole list of users.
        s.on("/users/id", r -> of("users", s.list(r, "users", u -> r.all("userid").contains(str(u, "userid")), Paging.ALL)));
        // The added predicate is false for every row when key is empty, so an empty search answers
        // an empty list.
        s.on("/users/search", r -> of("users", s.list(r, "users",
                like(r.s("key"), "nickname", "account", "telephone", "enterprise").and(u -> !r.s("key").isEmpty()), Paging.CURSOR)));
        // The count is the text after the last slash of the path. A count of 5 gives up to five
        // users other than the caller, in an order shuffled with the server's random source. A
        // count above the number of other users returns them all. Text that is not a number makes
        // parseInt throw NumberFormatException.
        s.on("/users/random", r -> {
            int n = Integer.parseInt(r.path.substring(r.path.lastIndexOf('/') + 1));
            List<JsonObject> others = s.rows("users", u -> !str(u, "userid").equals(r.uid()));
            java.util.Collections.shuffle(others, s.random);
            JsonArray a = new JsonArray();
            others.stream().limit(n).forEach(u -> a.add(s.view(r, "users", u)));
            return of("users", a);
        });
        s.on("/users/cer/intermediary", r -> of("users", s.list(r, "users", u -> num(u, "cer_intermediary") == 1, Paging.CURSOR)));
        s.on("/users/followed/search", r -> {
            Set<String> followed = followed(s, r);
            return of("users", s.list(r, "users", like(r.s("key"), "nickname", "account", "telephone")
                    .and(u -> followed.contains(str(u, "userid"))), Paging.CURSOR));
        });
        // certification: one record per user (or group), state 3 = pending review
        for (String kind : List.of("id", "enterprise", "intermediary")) {
            // Each registration keeps its own kind, because the enhanced-for variable is a new
            // effectively final variable on every pass. The read answers the caller's record from
            // cer_id, cer_enterprise or cer_intermediary.
            s.on("/user/cer/" + kind, r -> of("cer_" + kind, s.find("cer_" + kind, "create_userid", str(r.me(), "userid"))));
            // Submitting removes the caller's earlier record instead of adding a second one. It
            // then sets state 3 on both the new record and the user's matching cer_ field, so the
            // profile and the record agree.
            s.on("/user/cer/" + kind + "/update", r -> {
                JsonObject old = s.find("cer_" + kind, "create_userid", str(r.me(), "userid"));
                if (old != null) s.remove("cer_" + kind, old);
                JsonObject c = s.create(r, "cer_" + kind);
                c.addProperty("userid", r.uid());
                c.addProperty("state", 3);
                r.me().addProperty("cer_" + kind, 3);
                return ok();
            });
        }
        // The app adds each answer to the counts it keeps (UserCountManager.updateCounts) and clears one when its
        // list is read, so each key answers the rows that are new since this user's previous /user/count.
        s.on("/user/count", r -> {
            String me = str(r.me(), "userid");
            Set<String> followed = followed(s, r);
            Map<String, List<JsonObject>> now = new LinkedHashMap<>();
            // Unread messages to the caller that the caller has not deleted.
            // unfollowed_inbox_count is the part of these sent by users the caller does not
            // follow.
            List<JsonObject> toMe = s.rows("inbox", m -> str(m, "to_userid").equals(me) && num(m, "unread") == 1 && !m.has("del_" + me));
            now.put("inbox_count", toMe);
            now.put("unfollowed_inbox_count", toMe.stream().filter(m -> !followed.contains(str(m, "create_userid"))).collect(Collectors.toList()));
            now.put("discovers_inbox_count", s.rows("discover_inbox", eq("to_userid", me)));
            now.put("bbs_inbox_count", s.rows("group_inbox", eq("to_userid", me)));
            now.put("discovers_count", s.rows("discover", d -> followed.contains(str(d, "create_userid"))));
            now.put("quote_count", s.rows("quote", q -> str(q, "to_userid").equals(me) && num(q, "unread") == 1));
            // purchase_count and entrust_count read the caller's per-viewer flags: other users'
            // items still flagged unread and not hidden, and for entrusts only those in state 603.
            // entrust_accept_count counts the accept rows on the caller's own entrusts.
            now.put("purchase_count", s.rows("purchase", p -> !str(p, "create_userid").equals(me)).stream()
                    .filter(p -> num(s.flags("purchase", p, me), "unread") == 1 && !s.flags("purchase", p, me).has("hidden")).collect(Collectors.toList()));
            now.put("entrust_count", s.rows("entrust", e -> !str(e, "create_userid").equals(me) && num(e, "state") == 603).stream()
                    .filter(e -> num(s.flags("entrust", e, me), "unread") == 1 && !s.flags("entrust", e, me).has("hidden")).collect(Collectors.toList()));
            Set<String> myEntrusts = s.rows("entrust", s.mine(r)).stream().map(e -> str(e, "sid")).collect(Collectors.toSet());
            now.put("entrust_accept_count", s.rows("accept", a -> myEntrusts.contains(str(a, "sid"))));
            // Worked example: inbox ids 5 and 6 stored at the previous call, and 5, 6 and 9 now,
            // gives inbox_count 1. A first call, with nothing stored for a key, counts every row.
            JsonObject seen = s.obj("counted").has(me) ? s.obj("counted").getAsJsonObject(me) : new JsonObject();
            JsonObject c = new JsonObject(), counted = new JsonObject();
            now.forEach((k, rows) -> {
                JsonArray ids = new JsonArray();
                rows.forEach(x -> ids.add(x.get("id")));
                c.addProperty(k, rows.stream().filter(x -> !seen.has(k) || !seen.getAsJsonArray(k).contains(x.get("id"))).count());
                counted.add(k, ids);
            });
            // The stored ids are replaced by the current ones, not merged. A row that drops out,
            // such as a message that was read, counts again if it later comes back.
            s.obj("counted").add(me, counted);
            return of("user_count", c);
        });
        s.on("/user/device/create", r -> ok(s.create(r, "device")));

        // Following fails for an unknown user and for oneself. The delete path uses the same
        // s.toggle call with false.
        s.on("/discover/followed/create", r -> {
            if (s.find("users", "userid", r.s("followed_userid")) == null || r.s("followed_userid").equals(r.uid())) throw bad("followed_userid错误");
            return s.toggle(r, "follow", true, "followed_userid");
        });
        s.on("/discover/followed/delete", r -> s.toggle(r, "follow", false, "followed_userid"));
        s.on("/discover/followed/remark/create", r -> {
            // This sets the remark on the caller's follow row for that user. If there is no such
            // row, it fails with the not-followed message instead of creating one.
            JsonObject f = s.rows("follow", x -> str(x, "create_userid").equals(str(r.me(), "userid"))
                    && str(x, "followed_userid").equals(r.s("followed_userid"))).stream().findFirst().orElseThrow(() -> bad("未关注"));
            f.addProperty("remark", r.s("remark"));
            return ok();
        });
        // One helper serves both directions. followeds reads rows the caller created and shows the
        // followed user. beingfolloweds reads rows naming the caller as followed and shows the
        // follower.
        s.on("/discover/followeds", r -> of("followed", follows(s, r, "create_userid", "followed_userid")));
        s.on("/discover/beingfolloweds", r -> of("beingfollowed", follows(s, r, "followed_userid", "create_userid")));
    }

    /**
     * A local alias of the server's handler type. A handler kept in a variable can then be
     * registered under several paths through its handle method.
     */
    interface Route extends StandInServer.Route {
    }

    /**
     * The ids the caller follows, read again from the follow table on each call. /discovers adds
     * the caller to the set it gets back.
     */
    static Set<String> followed(StandInServer s, Req r) {
        return s.rows("follow", eq("create_userid", r.uid())).stream().map(f -> str(f, "followed_userid")).collect(Collectors.toSet());
    }

    /** Follow rows seen from one side, each with the user on the other side as "user". */
    static JsonArray follows(StandInServer s, Req r, String mineField, String otherField) {
        JsonArray a = new JsonArray();
        // Each follow row becomes a new object rather than the row itself. It holds id, remark and
        // create_time ("" when the row lacks one), state always 1, and the user on the other side
        // as given by s.user.
        for (JsonObject f : StandInServer.page(r, s.rows("follow", eq(mineField, str(r.me(), "userid"))), Paging.CURSOR)) {
            JsonObject o = new JsonObject();
            for (String k : List.of("id", "remark", "create_time")) o.add(k, f.has(k) ? f.get(k) : new JsonPrimitive(""));
            o.addProperty("state", 1);
            o.add("user", s.user(r, str(f, otherField)));
            a.add(o);
        }
        return a;
    }

    // ------------------------------------------------------------ supplies and the supply filter

    static void supplies(StandInServer s) {
        s.on("/supplys", r -> of("supplys", s.list(r, "supply", x -> true, Paging.CURSOR)));
        s.on("/supplys/filter", r -> of("supplys", SupplyFilter.apply(s, r, "supply")));
        // Recommendations are the plain supply list plus the server's PAGE constant as pagesize.
        s.on("/supply/recommends", r -> {
            JsonObject o = of("supplys", s.list(r, "supply", x -> true, Paging.CURSOR));
            o.addProperty("pagesize", StandInServer.PAGE);
            return o;
        });
        // Each detail read raises view_count by one before the view is built, so the answer
        // already counts this read.
        s.on("/supply", r -> {
            JsonObject row = s.target(r, "supply", "sid");
            row.addProperty("view_count", num(row, "view_count") + 1);
            return of("supply", s.view(r, "supply", row));
        });
        // r.me() runs before the row is made, so whatever it checks about the caller is checked
        // first. expire_time 30 days ahead keeps the supply live in /user/supplys, and view_count
        // starts at 0.
        s.on("/supply/incomplete/create", r -> {
            r.me();
            JsonObject row = s.create(r, "supply");
            row.addProperty("last_time", StandInServer.now());
            row.addProperty("expire_time", StandInServer.plusDays(30));
            row.addProperty("view_count", 0);
            return ok(row);
        });
        s.on("/supply/update", r -> ok(s.update(r, "supply", "sid")));
        // The refresh restarts the 30-day window from now, not from the old expiry, and the answer
        // carries the new expire_time.
        s.on("/supply/lasttime/update", r -> {
            JsonObject row = s.update(r, "supply", "sid");
            row.addProperty("last_time", StandInServer.now());
            row.addProperty("expire_time", StandInServer.plusDays(30));
            JsonObject o = ok();
            o.add("expire_time", row.get("expire_time"));
            return o;
        });
        // Supplies are deleted by the record's id, while they are read, updated and favorited by
        // sid.
        s.on("/supply/delete", r -> s.delete(r, "supply", "id"));
        // s.target looks the supply up by sid first; the row it returns is not used.
        s.on("/supply/favorite/create", r -> {
            s.target(r, "supply", "sid");
            return s.toggle(r, "favorite", true, "sid");
        });
        // With sid, the favorite is toggled off by supply. Without it, the favorite row is deleted
        // by id, which is the id /supply/favorites puts on each item.
        s.on("/supply/favorite/delete", r -> r.has("sid") ? s.toggle(r, "favorite", false, "sid") : s.delete(r, "favorite", "id"));
        s.on("/supply/favorites", r -> {
            JsonArray a = new JsonArray();
            // Favorites whose supply no longer exists are skipped after paging, so a page can hold
            // fewer items than its size. Each item is the supply's view with id overwritten by the
            // favorite's id, which is also put in favorite_id.
            for (JsonObject f : StandInServer.page(r, s.rows("favorite", s.mine(r)), Paging.CURSOR)) {
                JsonObject sup = s.find("supply", "sid", str(f, "sid"));
                if (sup == null) continue;
                JsonObject o = s.view(r, "supply", sup);
                o.add("favorite_id", f.get("id"));
                o.add("id", f.get("id"));
                a.add(o);
            }
            return of("favorites", a);
        });
        // filter (MySupplyActivity's tabs): 1 已发布 (days left, not refused in review), 2 已下线; 0 or none all
        s.on("/user/supplys", r -> of("supplys", s.list(r, "supply",
                eq("create_userid", r.has("userid") ? r.s("userid") : str(r.me(), "userid")).and(x -> {
                    // live means a state other than 2 and 4 and an expire_time later than now,
                    // compared as text. With filter 1, (f == 1) == live keeps live rows. Filter 2,
                    // and any other nonzero value, keeps the rows that are not live.
                    boolean live = num(x, "state") != 2 && num(x, "state") != 4 && str(x, "expire_time").compareTo(StandInServer.now()) > 0;
                    long f = r.n("filter", 0);
                    return f == 0 || (f == 1) == live;
                }), Paging.CURSOR)));
    }

    // ------------------------------------------------------------ purchase projects, items and quotes

    static void purchases(StandInServer s) {
        // filter (MyPurchaseProjectActivity's tabs): 1 未推送, 2 已推送 (state 50), both still open; 4 已结束 (closed)
        s.on("/purchase/projects", r -> of("purchase_projects", s.list(r, "project",
                eq("create_userid", r.has("userid") ? r.s("userid") : str(r.me(), "userid")).and(p -> {
                    // closed means a close_time at or before now, compared as text. Filter 4 keeps
                    // closed projects. Any other nonzero filter keeps open ones: 2 asks for state
                    // 50, and 1, 3 and so on ask for any other state.
                    boolean closed = str(p, "close_time").compareTo(StandInServer.now()) <= 0;
                    long f = r.n("filter", 0);
                    return f == 0 || (f == 4 ? closed : !closed && (f == 2) == (num(p, "state") == 50));
                }), Paging.CURSOR)));
        s.on("/purchase/project", r -> of("purchase_project", s.view(r, "project", s.target(r, "project", "pid"))));
        s.on("/purchase/project/create", r -> ok(s.create(r, "project")));
        s.on("/purchase/project/update", r -> ok(s.update(r, "project", "pid")));
        // Deleting a project also removes every purchase item whose pid matches it.
        s.on("/purchase/project/delete", r -> {
            s.delete(r, "project", "pid");
            s.rows("purchase", eq("pid", r.s("pid"))).forEach(p -> s.remove("purchase", p));
            return ok();
        });
        // One handler serves both item-list paths: the items of the project named by pid.
        Route items = r -> of("purchases", s.list(r, "purchase", eq("pid", r.s("pid")), Paging.CURSOR));
        s.on("/purchase/project/purchases", items::handle);
        s.on("/project/purchases", items::handle);
        s.on("/purchase/project/purchase/delete", r -> s.delete(r, "purchase", "id"));
        // sid is first looked up as an item's sid. Failing that, it is taken as a project's pid
        // and that project's first item is answered. With neither, the request fails with the sid
        // message.
        s.on("/purchase", r -> {
            JsonObject row = s.find("purchase", "sid", r.s("sid"));
            if (row == null) row = s.rows("purchase", eq("pid", r.s("sid"))).stream().findFirst().orElseThrow(() -> bad("sid错误"));
            return of("purchase", s.view(r, "purchase", row));
        });
        // Items can be added only to a project found by pid that passes s.own for the caller.
        s.on("/purchase/incomplete/create", r -> {
            JsonObject project = s.target(r, "project", "pid");
            s.own(r, project);
            return ok(s.create(r, "purchase"));
        });
        s.on("/purchase/update", r -> ok(s.update(r, "purchase", "sid")));
        // received purchases: other users' items, with per-viewer unread/star/hidden flags
        s.on("/purchase/user/page/purchases", r -> of("purchases", s.list(r, "purchase", received(s, r, "purchase")
                .and(match(r, "plantid")).and(p -> !r.has("unread") || str(s.flags("purchase", p, r.uid()), "unread").equals(r.s("unread"))), Paging.PAGE)));
        // hidden and the read marks are per viewer, so the items themselves stay. delete and
        // mark/read act on the listed ids. empty and mark/all/read act on every item the caller
        // receives.
        s.on("/purchase/delete", r -> flag(s, r, "purchase", "hidden", true));
        s.on("/purchase/empty", r -> flag(s, r, "purchase", "hidden", false));
        s.on("/purchase/mark/read", r -> flag(s, r, "purchase", "unread", true));
        s.on("/purchase/mark/all/read", r -> flag(s, r, "purchase", "unread", false));

        // Quoting one's own item is refused. The quote takes pid, plantid and plant_name from the
        // item and is addressed to the item's creator through to_userid. It starts unread (1), not
        // starred and not accepted.
        s.on("/purchase/quote/create", r -> {
            JsonObject item = s.target(r, "purchase", "sid");
            if (str(item, "create_userid").equals(str(r.me(), "userid"))) throw bad("不能给自己报价");
            JsonObject q = s.create(r, "quote");
            q.add("pid", item.get("pid"));
            q.add("plantid", item.get("plantid"));
            q.add("plant_name", item.get("plant_name"));
            q.add("to_userid", item.get("create_userid"));
            q.addProperty("unread", 1);
            q.addProperty("star", 0);
            q.addProperty("accept", 0);
            return ok(q);
        });
        s.on("/purchase/quote", r -> of("purchase_quote", s.view(r, "quote", s.target(r, "quote", "id"))));
        // The item's owner sees every quote on it; anyone else sees only the quotes they made.
        s.on("/purchase/quotes", r -> {
            JsonObject item = s.target(r, "purchase", "sid");
            boolean owner = str(item, "create_userid").equals(r.uid());
            return of("purchase_quotes", s.list(r, "quote", eq("sid", r.s("sid"))
                    .and(q -> owner || str(q, "create_userid").equals(r.uid())), Paging.CURSOR));
        });
        // Quotes addressed to the caller within one project. The user variant narrows them to one
        // quoting user.
        s.on("/purchase/project/quotes", r -> of("purchase_quotes", s.list(r, "quote", toMe(r).and(eq("pid", r.s("pid"))), Paging.CURSOR)));
        s.on("/purchase/project/user/quotes", r -> of("purchase_quotes", s.list(r, "quote",
                toMe(r).and(eq("pid", r.s("pid"))).and(eq("create_userid", r.s("userid"))), Paging.CURSOR)));
        s.on("/purchase/project/sort/quotes", r -> {
            List<JsonObject> rows = s.rows("quote", toMe(r).and(eq("pid", r.s("pid")))
                    .and(match(r, "create_userid", "star", "sourceid:sid")));
            // With sortby, the field is read as a number, and order 1 sorts high to low while any
            // other order sorts low to high. Without sortby, the newest id comes first. Paging is
            // by page number: page 3 skips 2 × PAGE rows, and page 0 or below reads as 1.
            if (r.has("sortby")) {
                Comparator<JsonObject> c = Comparator.comparingDouble(q -> sortValue(q, r.s("sortby")));
                rows.sort(r.n("order", 0) == 1 ? c.reversed() : c);
            } else {
                rows.sort(Comparator.comparingLong((JsonObject q) -> num(q, "id")).reversed());
            }
            long page = Math.max(1, r.n("page", 1));
            JsonArray a = new JsonArray();
            rows.stream().skip((page - 1) * StandInServer.PAGE).limit(StandInServer.PAGE).forEach(q -> a.add(s.view(r, "quote", q)));
            return of("purchase_quotes", a);
        });
        s.on("/purchase/project/quote/users", r -> {
            Map<String, JsonObject> byUser = new LinkedHashMap<>();
            // One entry per quoting user, keeping that user's first quote in table order; its id
            // and create_time go with the user.
            for (JsonObject q : s.rows("quote", toMe(r).and(eq("pid", r.s("pid"))))) byUser.putIfAbsent(str(q, "create_userid"), q);
            JsonArray a = new JsonArray();
            for (JsonObject q : StandInServer.page(r, new ArrayList<>(byUser.values()), Paging.CURSOR)) {
                JsonObject o = two("id", q.get("id"), "create_time", q.get("create_time"));
                o.add("user", s.user(r, str(q, "create_userid")));
                a.add(o);
            }
            return of("users", a);
        });
        // The received and sent quote lists share the same param filters, and between adds the
        // begin_time/end_time window on create_time.
        s.on("/purchase/user/quotes", r -> of("purchase_quotes", s.list(r, "quote", toMe(r)
                .and(match(r, "unread", "star", "plantid", "create_userid", "pid", "sid")).and(between(r)), Paging.CURSOR)));
        s.on("/purchase/user/create/quotes", r -> of("purchase_quotes", s.list(r, "quote", s.mine(r)
                .and(match(r, "unread", "star", "plantid", "create_userid", "pid", "sid")).and(between(r)), Paging.CURSOR)));
        // Each listed id is removed only if the caller made or received that quote. Unknown ids
        // and other people's quotes are passed over without an error.
        s.on("/purchase/quote/delete", r -> {
            for (String id : r.all("id")) {
                JsonObject q = s.find("quote", "id", id);
                if (q != null && (str(q, "create_userid").equals(str(r.me(), "userid")) || str(q, "to_userid").equals(r.uid()))) s.remove("quote", q);
            }
            return ok();
        });
        s.on("/purchase/quote/star", r -> quoteFlag(s, r, "star", true));
        s.on("/purchase/quote/id/read", r -> quoteFlag(s, r, "unread", true));
        s.on("/purchase/quote/all/read", r -> quoteFlag(s, r, "unread", false));
    }

    /**
     * Text that Double.parseDouble rejects, empty text included, sorts as 0 instead of failing the
     * request.
     */
    static double sortValue(JsonObject q, String field) {
        try {
            return Double.parseDouble(str(q, field));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Quotes whose to_userid is the caller; the caller's id is read once, when the predicate is
     * built.
     */
    static Predicate<JsonObject> toMe(Req r) {
        String me = StandInServer.str(r.me(), "userid");
        return q -> str(q, "to_userid").equals(me);
    }

    /**
     * Each bound applies only when it is sent. create_time is compared as text and is inclusive at
     * both ends.
     */
    static Predicate<JsonObject> between(Req r) {
        return row -> (!r.has("begin_time") || str(row, "create_time").compareTo(r.s("begin_time")) >= 0)
                && (!r.has("end_time") || str(row, "create_time").compareTo(r.s("end_time")) <= 0);
    }

    /** Other users' records I see (received purchases / entrusts), less those I hid. */
    static Predicate<JsonObject> received(StandInServer s, Req r, String t) {
        // hidden is a flag per viewer, so a row one user hid stays visible to its creator and to
        // other receivers.
        String me = str(r.me(), "userid");
        return row -> !str(row, "create_userid").equals(me) && !s.flags(t, row, me).has("hidden") && between(r).test(row);
    }

    /** Per-viewer flag on the listed ids (or, with byId false, on all received): "unread" takes the star param. */
    static JsonObject flag(StandInServer s, Req r, String t, String field, boolean byId) {
        String me = str(r.me(), "userid");
        // Listed ids that match no row are dropped. With byId false, every received row (not
        // hidden, inside the time window) is marked.
        List<JsonObject> rows = byId ? r.all("id").stream().map(id -> s.find(t, "id", id)).filter(o -> o != null).collect(Collectors.toList())
                : s.rows(t, received(s, r, t));
        for (JsonObject row : rows) {
            // hidden is always set to 1. Any other field takes the star param's value, or "0" when
            // star is absent. So /purchase/mark/read without star stores unread 0.
            if (field.equals("hidden")) s.flags(t, row, me).addProperty("hidden", 1);
            else s.flags(t, row, me).add(field, value(r.has("star") ? r.s("star") : "0"));
        }
        return ok();
    }

    /** Read/star flags of quotes I sent or received: the listed ones, or (byId false) all, as both 我的报价 and 收到的报价 mark all read. */
    static JsonObject quoteFlag(StandInServer s, Req r, String field, boolean byId) {
        // Only quotes the caller sent or received are touched. With byId false, all of them are
        // set in both directions at once.
        Predicate<JsonObject> mine = toMe(r).or(s.mine(r));
        for (JsonObject q : s.rows("quote", mine)) {
            if (!byId || r.all("id").contains(str(q, "id"))) q.add(field, value(r.has("star") ? r.s("star") : "0"));
        }
        return ok();
    }

    // ------------------------------------------------------------ entrusts

    static final String WX_APP_ID = "YOUR_WECHAT_APP_ID", WX_PARTNER_ID = "1900000109", WX_KEY = "standin-merchant-key";

    /** WeChat Pay's APP sign: MD5 (upper-case hex) of appid, noncestr, package, partnerid, prepayid, timestamp as k=v, sorted, then key. */
    static String wxSign(JsonObject data) {
        StringBuilder b = new StringBuilder();
        // The TreeSet orders the six keys by natural String order. That gives
        // appid=…&noncestr=…&package=…&partnerid=…&prepayid=…&timestamp=…& before key= and the
        // merchant key are appended.
        for (String k : new java.util.TreeSet<>(List.of("appid", "noncestr", "package", "partnerid", "prepayid", "timestamp"))) {
            b.append(k).append('=').append(str(data, k)).append('&');
        }
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(b.append("key=").append(WX_KEY).toString()
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02X prints each byte, negative ones included, as two upper-case hex digits (a byte
            // of -1 becomes FF). The 16-byte digest therefore becomes 32 characters.
            for (byte x : md5) hex.append(String.format("%02X", x));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // MD5 is one of the digests every Java platform has to provide, so this branch is not
            // expected to run. It rethrows unchecked.
            throw new IllegalStateException(e);
        }
    }

    static void entrusts(StandInServer s) {
        // Answers the seed's entrust_regional values as stored, renamed to score2cash and
        // entrust_regional_configs.
        s.on("/entrust/regional/configs", r -> {
            JsonObject c = s.seed.getAsJsonObject("entrust_regional");
            return two("score2cash", c.get("score2cash"), "entrust_regional_configs", c.get("configs"));
        });
        s.on("/entrust/incomplete/create", r -> {
            r.me();
            JsonObject e = s.create(r, "entrust");
            // the app's entrust states: 150 waits for its fee to be paid, 200 paid (or nothing to pay), 50 cancelled
            e.addProperty("state", num(e, "amount") > 0 ? 150 : 200);
            // last_time is the end of the entrust's validity: the app counts the days left up to it
            e.addProperty("last_time", StandInServer.plusDays(30));
            return ok(e);
        });
        s.on("/entrust/update", r -> ok(s.update(r, "entrust", "sid")));
        s.on("/entrust/delete", r -> s.delete(r, "entrust", "sid"));
        // Only an entrust that passes s.own can be cancelled. Cancelling changes state only; the
        // record and its accepts stay.
        s.on("/entrust/cancel", r -> {
            JsonObject e = s.target(r, "entrust", "sid");
            s.own(r, e);
            e.addProperty("state", 50);
            return ok();
        });
        // MyAuthorizeActivity's tabs: filter 0 all, 3 not pushed yet, 5 pushed (603), 7 cancelled (50)
        s.on("/user/create/entrusts", r -> of("entrusts", s.list(r, "entrust", s.mine(r).and(e -> {
            long f = r.n("filter", 0), state = num(e, "state");
            // Worked cases: filter 3 keeps anything neither pushed (603) nor cancelled (50), 5
            // keeps 603, and 7 keeps 50. Any other value, 0 included, keeps every row, since f !=
            // 7 is then true.
            return f == 3 ? state != 603 && state != 50 : f == 5 ? state == 603 : f != 7 || state == 50;
        }), Paging.CURSOR)));
        s.on("/user/create/entrust", r -> of("entrust", s.view(r, "entrust", s.target(r, "entrust", "sid"))));
        s.on("/user/entrust", r -> {
            // Opening an entrust clears only the caller's own unread flag on it; other viewers
            // keep theirs.
            JsonObject e = s.target(r, "entrust", "sid");
            s.flags("entrust", e, str(r.me(), "userid")).addProperty("unread", 0);
            return of("entrust", s.view(r, "entrust", e));
        });
        // brokers receive the entrusts the back office pushed (603, StandInServer.pushEntrust); filter 1 the ones
        // I accepted (接受的委托), 0 those I have not, 5 all; close 1 the expired ones, 0 those still open
        s.on("/user/page/entrusts", r -> of("entrusts", s.list(r, "entrust", received(s, r, "entrust")
                .and(e -> num(e, "state") == 603).and(match(r, "plantid"))
                .and(e -> !r.has("unread") || str(s.flags("entrust", e, r.uid()), "unread").equals(r.s("unread")))
                .and(e -> r.n("filter", 5) == 5 || (s.count("accept", x -> str(x, "sid").equals(str(e, "sid"))
                        && str(x, "create_userid").equals(r.uid())) > 0) == (r.n("filter", 5) == 1))
                .and(e -> !r.has("close") || (str(e, "last_time").compareTo(StandInServer.now()) < 0) == r.s("close").equals("1")), Paging.PAGE)));
        // A broker cannot accept their own entrust. Accepting toggles on a row of the accept table
        // keyed by sid, the table that the broker list's filter 1 and entrust_accept_count read.
        s.on("/entrust/accept/create", r -> {
            JsonObject e = s.target(r, "entrust", "sid");
            if (str(e, "create_userid").equals(str(r.me(), "userid"))) throw bad("不能接受自己的委托");
            return s.toggle(r, "accept", true, "sid");
        });
        // Accepts on one entrust, each shown as its id and time plus the accepting user.
        s.on("/entrust/accepts", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject x : StandInServer.page(r, s.rows("accept", eq("sid", r.s("sid"))), Paging.CURSOR)) {
                JsonObject o = two("id", x.get("id"), "create_time", x.get("create_time"));
                o.add("user", s.user(r, str(x, "create_userid")));
                a.add(o);
            }
            return of("accepts", a);
        });
        // An entrust's payments are the pay_log rows whose order_id equals its sid.
        s.on("/entrust/pays", r -> of("pays", s.list(r, "pay_log", eq("order_id", r.s("sid")), Paging.ALL)));
        s.on("/entrust/mark/read", r -> {
            s.flags("entrust", s.target(r, "entrust", "sid"), str(r.me(), "userid")).addProperty("unread", 0);
            return ok();
        });
        s.on("/entrust/mark/id/read", r -> flag(s, r, "entrust", "unread", true));
        s.on("/entrust/mark/all/read", r -> flag(s, r, "entrust", "unread", false));
        s.on("/user/entrust/delete", r -> flag(s, r, "entrust", "hidden", true));
        s.on("/user/entrust/empty", r -> flag(s, r, "entrust", "hidden", false));
    }

    // ------------------------------------------------------------ discovers (moments)

    static void discovers(StandInServer s) {
        // The timeline holds posts by followed users and by the caller, who is added to the newly
        // built set.
        s.on("/discovers", r -> {
            Set<String> who = followed(s, r);
            who.add(r.uid());
            Predicate<JsonObject> timeline = d -> who.contains(str(d, "create_userid"));
            if (r.n("switch", 0) == 1) {
                // The circle shows this reply in place of the page it held (its cached copy of the same
                // request is taken out first), so it is the newest page, and latest_count the posts after id.
                JsonArray all = s.list(r, "discover", timeline, Paging.ALL);
                // The reply takes the first PAGE rows of the full list. latest_count counts
                // timeline posts whose id is above the id param, or above 0 when it is absent.
                JsonArray newest = new JsonArray();
                for (int i = 0; i < Math.min(StandInServer.PAGE, all.size()); i++) newest.add(all.get(i));
                JsonObject o = of("discovers", newest);
                o.addProperty("latest_count", s.count("discover", timeline.and(d -> num(d, "id") > r.n("id", 0))));
                return o;
            }
            return of("discovers", s.list(r, "discover", timeline, Paging.CURSOR));
        });
        s.on("/user/discovers", r -> of("discovers", s.list(r, "discover",
                eq("create_userid", r.has("userid") ? r.s("userid") : str(r.me(), "userid")), Paging.CURSOR)));
        s.on("/discover", r -> of("discover", s.view(r, "discover", s.target(r, "discover", "id"))));
        s.on("/discover/create", r -> {
            r.me();
            return ok(s.create(r, "discover"));
        });
        s.on("/discover/delete", r -> s.delete(r, "discover", "id"));
        // oldest first, after the id sent: DiscoverDetailActivity appends the answer below its last comment
        s.on("/discover/comments", r -> of("comments", s.list(r, "discover_comment", eq("discover_id", r.s("discover_id")), Paging.NEWER)));
        // The comment is created with the spec id:discover_id, and /discover/comments lists
        // comments by discover_id. The post's owner gets a discover_inbox notice with source_type
        // 2 and the post's wmsg.
        s.on("/discover/comment/create", r -> {
            JsonObject d = s.target(r, "discover", "id");
            r.me();
            JsonObject c = s.create(r, "discover_comment", "id:discover_id");
            notify(s, r, "discover_inbox", str(d, "create_userid"), two("source_type", new JsonPrimitive(2), "source_id", d.get("id")), d, "wmsg");
            return ok(c);
        });
        s.on("/discover/comment/delete", r -> {
            JsonObject c = s.target(r, "discover_comment", "id");
            JsonObject d = s.find("discover", "id", str(c, "discover_id"));
            // The post's owner may delete any comment on it; for everyone else s.own on the
            // comment decides. If the post is gone, s.own decides for everyone.
            if (d == null || !str(d, "create_userid").equals(str(r.me(), "userid"))) s.own(r, c);
            s.remove("discover_comment", c);
            return ok();
        });
        s.on("/discover/praise/create", r -> {
            JsonObject d = s.target(r, "discover", "id");
            // A second praise is answered ok with no new row or notice. Only the first praise
            // sends the source_type 1 notice.
            if (s.count("discover_praise", x -> str(x, "discover_id").equals(str(d, "id")) && str(x, "create_userid").equals(r.uid())) > 0) return ok();
            s.toggle(r, "discover_praise", true, "id:discover_id");
            notify(s, r, "discover_inbox", str(d, "create_userid"), two("source_type", new JsonPrimitive(1), "source_id", d.get("id")), d, "wmsg");
            return ok();
        });
        s.on("/discover/praise/delete", r -> s.toggle(r, "discover_praise", false, "id:discover_id"));
        s.on("/discover/praises", r -> of("praises", s.list(r, "discover_praise", eq("discover_id", r.s("discover_id")), Paging.CURSOR)));
        // Listing and deleting notices both deal only with those addressed to the caller.
        s.on("/discover/inboxs", r -> of("inboxs", s.list(r, "discover_inbox", eq("to_userid", str(r.me(), "userid")), Paging.CURSOR)));
        s.on("/discover/inbox/delete", r -> deleteToMe(s, r, "discover_inbox"));
        s.on("/user/group/inboxs", r -> of("inboxs", s.list(r, "group_inbox", eq("to_userid", str(r.me(), "userid")), Paging.CURSOR)));
        s.on("/user/group/inbox/delete", r -> deleteToMe(s, r, "group_inbox"));
    }

    /** A notice to the owner of a post about another user's praise or comment. */
    static void notify(StandInServer s, Req r, String t, String to, JsonObject fields, JsonObject source, String textField) {
        // A user's own praise or comment makes no notice. group_inbox notices store the text as
        // source_content and discover_inbox ones as source_wmsg, read from the source's textField.
        if (to.equals(r.uid())) return;
        fields.addProperty("to_userid", to);
        fields.addProperty("create_userid", r.uid());
        fields.addProperty(t.equals("group_inbox") ? "source_content" : "source_wmsg", str(source, textField));
        s.insert(t, fields);
    }

    static JsonObject deleteToMe(StandInServer s, Req r, String t) {
        JsonObject n = s.target(r, t, "id");
        // Only the notice's recipient may delete it, and it is removed outright.
        if (!str(n, "to_userid").equals(str(r.me(), "userid"))) throw bad("无权操作");
        s.remove(t, n);
        return ok();
    }

    // ------------------------------------------------------------ private messages: sessionid = the peer's userid

    static void messages(StandInServer s) {
        // A message is refused when the recipient has a blacklist row naming the sender. The
        // answer's sessionid is the recipient's id, which is the key the conversation paths take.
        s.on("/inbox/create", r -> {
            String me = str(r.me(), "userid");
            String to = r.s("to_userid");
            if (s.find("users", "userid", to) == null) throw bad("to_userid错误");
            if (s.count("blacklist", b -> str(b, "create_userid").equals(to) && str(b, "block_userid").equals(me)) > 0) throw bad("对方已将你加入黑名单");
            JsonObject m = s.create(r, "inbox");
            m.addProperty("unread", 1);
            JsonObject o = ok(m);
            o.addProperty("sessionid", to);
            return o;
        });
        s.on("/kefu", r -> of("user", s.user(r, str(s.find("users", "account", "kefu"), "userid"))));
        s.on("/inbox/sessions", r -> sessions(s, r, true));
        s.on("/inbox/unfollowed/sessions", r -> sessions(s, r, false));
        // Reading a page of a conversation marks as read the messages in that page that are
        // addressed to the caller; messages outside the page stay unread. The latest path does the
        // same with Paging.NEWER.
        s.on("/session/inboxs", r -> {
            List<JsonObject> rows = StandInServer.page(r, conversation(s, r), Paging.CURSOR);
            rows.stream().filter(m -> str(m, "to_userid").equals(r.uid())).forEach(m -> m.addProperty("unread", 0));
            return of("inboxs", inboxView(s, r, rows));
        });
        s.on("/session/latest/inboxs", r -> {
            List<JsonObject> rows = StandInServer.page(r, conversation(s, r), Paging.NEWER);
            rows.stream().filter(m -> str(m, "to_userid").equals(r.uid())).forEach(m -> m.addProperty("unread", 0));
            return of("inboxs", inboxView(s, r, rows));
        });
        // Deleting is one-sided. The del_ mark with the caller's id hides the message from the
        // caller only, and the other party keeps it.
        s.on("/inbox/delete", r -> {
            JsonObject m = s.target(r, "inbox", "id");
            String me = str(r.me(), "userid");
            if (!str(m, "create_userid").equals(me) && !str(m, "to_userid").equals(me)) throw bad("无权操作");
            m.addProperty("del_" + me, 1);
            return ok();
        });
        // Both session paths mark every message of the conversation as deleted for the caller
        // alone.
        Route clear = r -> {
            String me = str(r.me(), "userid");
            conversation(s, r).forEach(m -> m.addProperty("del_" + me, 1));
            return ok();
        };
        s.on("/inbox/session/delete", clear::handle);
        s.on("/inbox/session/empty", clear::handle);
        // Blocking needs a known userid. The row is toggled with the spec userid:block_userid, and
        // /inbox/create reads block_userid from these rows.
        s.on("/inbox/blacklist/create", r -> {
            if (s.find("users", "userid", r.s("userid")) == null) throw bad("userid错误");
            return s.toggle(r, "blacklist", true, "userid:block_userid");
        });
        s.on("/inbox/blacklists", r -> of("blacklists", s.list(r, "blacklist", s.mine(r), Paging.CURSOR)));
        s.on("/inbox/blacklist/delete", r -> s.delete(r, "blacklist", "id"));
    }

    /** The caller's messages with the peer named by sessionid, less those the caller deleted. */
    static List<JsonObject> conversation(StandInServer s, Req r) {
        String me = str(r.me(), "userid");
        // Messages in either direction between the caller and the peer count, unless the caller
        // has marked them deleted.
        String peer = r.s("sessionid");
        return s.rows("inbox", m -> !m.has("del_" + me) && (str(m, "create_userid").equals(me) && str(m, "to_userid").equals(peer)
                || str(m, "create_userid").equals(peer) && str(m, "to_userid").equals(me)));
    }

    static JsonArray inboxView(StandInServer s, Req r, List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject m : rows) {
            JsonObject o = s.view(r, "inbox", m);
            // sessionid is the other party: the recipient for messages the caller sent, the sender
            // otherwise.
            o.addProperty("sessionid", str(m, "create_userid").equals(r.uid()) ? str(m, "to_userid") : str(m, "create_userid"));
            a.add(o);
        }
        return a;
    }

    /** Conversations grouped by peer; "followed" ones are with users I follow or wrote to, the rest are strangers'. */
    static JsonObject sessions(StandInServer s, Req r, boolean followed) {
        String me = str(r.me(), "userid");
        Set<String> mine = followed(s, r);
        Map<String, JsonObject> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new LinkedHashMap<>();
        Set<String> wrote = new java.util.HashSet<>();
        // Rows neither sent nor received by the caller are skipped. last keeps, for each peer, the
        // last matching row in table order, since put overwrites. unread counts incoming rows
        // still flagged 1.
        for (JsonObject m : s.rows("inbox", m -> !m.has("del_" + me))) {
            boolean out = str(m, "create_userid").equals(me);
            if (!out && !str(m, "to_userid").equals(me)) continue;
            String peer = out ? str(m, "to_userid") : str(m, "create_userid");
            if (out) wrote.add(peer);
            last.put(peer, m);
            if (!out && num(m, "unread") == 1) unread.merge(peer, 1, Integer::sum);
        }
        List<JsonObject> sessions = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : last.entrySet()) {
            // A peer counts as followed when the caller follows them or has written to them. The
            // followed argument picks one side, so each conversation appears in exactly one of the
            // two lists.
            if ((mine.contains(e.getKey()) || wrote.contains(e.getKey())) != followed) continue;
            JsonObject m = e.getValue();
            JsonObject o = two("id", m.get("id"), "sessionid", new JsonPrimitive(e.getKey()));
            for (String k : List.of("type", "state", "wmsg", "media")) o.add(k, m.get(k));
            o.add("update_time", m.get("create_time"));
            o.addProperty("unread_count", unread.getOrDefault(e.getKey(), 0));
            o.add("session_user", s.user(r, e.getKey()));
            sessions.add(o);
        }
        // Sessions are ordered by the id of their last message, highest first.
        sessions.sort(Comparator.comparingLong((JsonObject o) -> num(o, "id")).reversed());
        JsonArray a = new JsonArray();
        if (followed) {
            // The followed list reads id as a page number, not a cursor. id 2 skips PAGE sessions,
            // and 0 or absent gives the first page. The stranger list pages by cursor instead.
            long page = Math.max(1, r.n("id", 1));
            sessions.stream().skip((page - 1) * StandInServer.PAGE).limit(StandInServer.PAGE).forEach(a::add);
        } else {
            StandInServer.page(r, sessions, Paging.CURSOR).forEach(a::add);
        }
        return of("sessions", a);
    }

    // ------------------------------------------------------------ groups, members, topics

    static void groups(StandInServer s) {
        s.on("/group", r -> {
            // member_state and member_type are lifted from the group's view to the top of the
            // answer. count_ban is members in state 2, count_administrator type 52, and
            // count_applicant state 0.
            JsonObject g = s.target(r, "group", "gid");
            JsonObject o = of("group", s.view(r, "group", g));
            String gid = str(g, "id");
            o.add("member_state", o.getAsJsonObject("group").get("member_state"));
            o.add("member_type", o.getAsJsonObject("group").get("member_type"));
            o.addProperty("count_ban", s.count("member", m -> str(m, "gid").equals(gid) && num(m, "state") == 2));
            o.addProperty("count_administrator", s.count("member", m -> str(m, "gid").equals(gid) && num(m, "type") == 52));
            o.addProperty("count_applicant", s.count("member", m -> str(m, "gid").equals(gid) && num(m, "state") == 0));
            o.addProperty("count_emblem", s.count("emblem", eq("gid", gid)));
            o.addProperty("count_award_emblem", s.count("member_emblem", eq("gid", gid)));
            return o;
        });
        s.on("/group/create", r -> {
            r.me();
            // The name must be sent and not already taken. tags defaults to the JSON text [], the
            // text form /group/catalog/tag searches. The creator is inserted as a member of type
            // 55, state 1.
            if (r.s("name").isEmpty()) throw bad("小组名称不能为空");
            if (s.find("group", "name", r.s("name")) != null) throw bad("小组名称已存在");
            JsonObject g = s.create(r, "group");
            if (!g.has("tags")) g.addProperty("tags", "[]");
            JsonObject m = two("gid", g.get("id"), "userid", new JsonPrimitive(r.uid()));
            m.addProperty("type", 55);
            m.addProperty("state", 1);
            m.addProperty("join_time", StandInServer.now());
            s.insert("member", m);
            return ok(g);
        });
        // The three update paths share this handler. After admin passes, params are merged into
        // the group except gid and version, and update_time becomes now.
        Route adminUpdate = r -> {
            JsonObject g = s.target(r, "group", "gid");
            admin(s, r, g);
            StandInServer.merge(r, g, List.of(), Set.of("gid", "version"));
            g.addProperty("update_time", StandInServer.now());
            return ok();
        };
        s.on("/group/update", adminUpdate::handle);
        s.on("/group/privacy/update", adminUpdate::handle);
        s.on("/group/join/update", adminUpdate::handle);
        // Only a group that passes s.own can be deleted, and its member rows are removed with it.
        s.on("/group/delete", r -> {
            JsonObject g = s.target(r, "group", "gid");
            s.own(r, g);
            s.remove("group", g);
            s.rows("member", eq("gid", str(g, "id"))).forEach(m -> s.remove("member", m));
            return ok();
        });
        s.on("/group/member/create", r -> {
            JsonObject g = s.target(r, "group", "gid");
            // State 41 is refused, and a member in any state other than 40 is answered ok with no
            // change. A row in state 40 is removed and replaced. A new member is type 1, in state
            // 0 when the group's join is 2 (an applicant to /group) and state 1 otherwise.
            JsonObject m = s.member(str(g, "id"), str(r.me(), "userid"));
            if (m != null && num(m, "state") == 41) throw bad("你已被该小组拉黑");
            if (m != null && num(m, "state") != 40) return ok();
            if (m != null) s.remove("member", m);
            JsonObject row = new JsonObject();
            row.addProperty("gid", num(g, "id"));
            row.addProperty("userid", r.uid());
            row.addProperty("type", 1);
            row.addProperty("state", num(g, "join") == 2 ? 0 : 1);
            row.addProperty("reason", r.s("reason"));
            row.addProperty("join_time", StandInServer.now());
            s.insert("member", row);
            return ok();
        });
        s.on("/group/member/quit", r -> {
            // Type 55 cannot quit, and a caller with no member row cannot either; both fail with
            // the gid message.
            JsonObject m = s.member(str(s.target(r, "group", "gid"), "id"), str(r.me(), "userid"));
            if (m == null || num(m, "type") == 55) throw bad("gid错误");
            s.remove("member", m);
            return ok();
        });
        s.on("/group/member/review", r -> memberSet(s, r, "state"));
        s.on("/group/member/type/update", r -> memberSet(s, r, "type"));
        s.on("/group/members", r -> {
            // With state absent (-1), members in states 1 and 2 are listed; state -2 lists state
            // 0, and any other value is matched exactly. A type of 0 or absent allows any type.
            long state = r.n("state", -1);
            long type = r.n("type", 0);
            return of("members", members(s, r, m -> str(m, "gid").equals(r.s("gid"))
                    && (state == -1 ? num(m, "state") == 1 || num(m, "state") == 2 : num(m, "state") == (state == -2 ? 0 : state))
                    && (type == 0 || num(m, "type") == type)));
        });
        // Search covers members in states 1 and 2 whose user row matches key in nickname or
        // account.
        s.on("/group/member/search", r -> of("members", members(s, r, m -> str(m, "gid").equals(r.s("gid"))
                && (num(m, "state") == 1 || num(m, "state") == 2)
                && like(r.s("key"), "nickname", "account").test(s.find("users", "userid", str(m, "userid"))))));
        s.on("/group/emblems", r -> of("bbs_emblems", s.list(r, "emblem", eq("gid", r.s("gid")), Paging.ALL)));
        s.on("/group/emblem/create", r -> {
            admin(s, r, s.target(r, "group", "gid"));
            return ok(s.create(r, "emblem"));
        });
        s.on("/group/emblem/delete", r -> {
            JsonObject e = s.target(r, "emblem", "id");
            admin(s, r, s.find("group", "id", str(e, "gid")));
            s.remove("emblem", e);
            return ok();
        });
        // The award row comes from s.create. A deep copy of the emblem, given the award's expires
        // and id, is appended to the user's emblems, so the stored emblem itself stays unchanged.
        s.on("/group/member/emblem/create", r -> {
            admin(s, r, s.target(r, "group", "gid"));
            JsonObject e = s.find("emblem", "id", r.s("emblemid"));
            JsonObject u = s.find("users", "userid", r.s("userid"));
            if (e == null || u == null) throw bad("emblemid错误");
            JsonObject award = s.create(r, "member_emblem");
            JsonObject shown = e.deepCopy();
            shown.add("expires", award.get("expires"));
            shown.add("id", award.get("id"));
            u.getAsJsonArray("emblems").add(shown);
            return ok(award);
        });
        s.on("/group/member/emblem/delete", r -> {
            JsonObject award = s.target(r, "member_emblem", "id");
            admin(s, r, s.find("group", "id", str(award, "gid")));
            s.remove("member_emblem", award);
            JsonObject u = s.find("users", "userid", str(award, "userid"));
            // Gson's JsonArray.asList is a view backed by the array, so removeIf drops the shown
            // emblem whose id is the award's id straight from the user's emblems.
            if (u != null) u.getAsJsonArray("emblems").asList().removeIf(e -> str(e.getAsJsonObject(), "id").equals(str(award, "id")));
            return ok();
        });
        s.on("/group/cer/enterprise", r -> of("cer_enterprise", s.find("group_cer", "gid", r.s("gid"))));
        // The same replace-and-mark steps as user certification, for a group. admin must pass, the
        // earlier record is removed, and both the new record and the group get state 3.
        s.on("/group/cer/enterprise/update", r -> {
            JsonObject g = s.target(r, "group", "gid");
            admin(s, r, g);
            JsonObject old = s.find("group_cer", "gid", r.s("gid"));
            if (old != null) s.remove("group_cer", old);
            JsonObject c = s.create(r, "group_cer");
            c.add("groupid", g.get("id"));
            c.addProperty("state", 3);
            g.addProperty("cer_enterprise", 3);
            return ok();
        });
        // Only groups with privacy 0 are recommended.
        s.on("/group/recommends", r -> of("bbs_recommends", s.list(r, "group", g -> num(g, "privacy") == 0, Paging.SEQ)));
        s.on("/sort/member/groups", r -> {
            // Groups are ranked by count_member from their view, largest first, then paged by page
            // number: page 2 skips PAGE groups.
            List<JsonObject> all = s.rows("group", g -> num(g, "privacy") == 0).stream().map(g -> s.view(r, "group", g))
                    .sorted(Comparator.comparingLong((JsonObject g) -> num(g, "count_member")).reversed()).collect(Collectors.toList());
            long page = Math.max(1, r.n("page", 1));
            JsonArray a = new JsonArray();
            all.stream().skip((page - 1) * StandInServer.PAGE).limit(StandInServer.PAGE).forEach(a::add);
            return of("groups", a);
        });
        s.on("/user/groups", r -> {
            JsonArray a = new JsonArray();
            // Memberships of the caller in state 1 or 2. One whose group is gone is skipped after
            // paging, so a page can come up short.
            for (JsonObject m : StandInServer.page(r, s.rows("member", m -> str(m, "userid").equals(str(r.me(), "userid"))
                    && (num(m, "state") == 1 || num(m, "state") == 2)), Paging.PAGE)) {
                JsonObject g = s.find("group", "id", str(m, "gid"));
                if (g == null) continue;
                JsonObject o = two("group", s.view(r, "group", g), "type", m.get("type"));
                // count_new_topic counts topics in the group created after the caller's join_time
                // by someone else, with times compared as text.
                o.addProperty("count_new_topic", s.count("topic", t -> str(t, "gid").equals(str(g, "id"))
                        && str(t, "create_time").compareTo(str(m, "join_time")) > 0 && !str(t, "create_userid").equals(r.uid())));
                a.add(o);
            }
            return of("join_groups", a);
        });
        // tags is JSON text, so the tag is searched with its quotes: tag A matches ["A","B"] but
        // not ["AB"].
        s.on("/group/catalog/tag", r -> of("groups", s.list(r, "group", g -> str(g, "tags").contains("\"" + r.s("tag") + "\""), Paging.CURSOR)));
        s.on("/search/groups", r -> of("groups", s.list(r, "group", like(r.s("key"), "name", "desc", "tags"), Paging.CURSOR)));

        s.on("/group/topics", r -> {
            Predicate<JsonObject> inGroup = eq("gid", r.s("gid"));
            JsonObject o = of("topics", s.list(r, "topic", inGroup.and(t -> num(t, "sticky") != 1), Paging.CURSOR));
            // The sticky topics come in full only with the first request (id 0 or absent), and the
            // paged list always leaves them out.
            if (r.n("id", 0) <= 0) o.add("sticky_topics", s.list(r, "topic", inGroup.and(t -> num(t, "sticky") == 1), Paging.ALL));
            return o;
        });
        s.on("/group/essence/topics", r -> of("topics", s.list(r, "topic", eq("gid", r.s("gid")).and(t -> num(t, "type") == 100), Paging.CURSOR)));
        s.on("/group/user/topics", r -> of("topics", s.list(r, "topic", eq("gid", r.s("gid")).and(eq("create_userid", r.s("userid"))), Paging.CURSOR)));
        // Topics the caller commented on, optionally narrowed by gid.
        s.on("/user/comment/topics", r -> {
            Set<String> commented = s.rows("topic_comment", s.mine(r)).stream().map(c -> str(c, "tid")).collect(Collectors.toSet());
            return of("topics", s.list(r, "topic", match(r, "gid").and(t -> commented.contains(str(t, "id"))), Paging.CURSOR));
        });
        s.on("/group/search/topics", r -> of("topics", s.list(r, "topic", match(r, "gid").and(like(r.s("key"), "title", "content")), Paging.CURSOR)));
        // A topic is recommended only while its group still exists and has privacy 0.
        s.on("/topic/recommends", r -> of("topic_recommends", s.list(r, "topic",
                t -> s.find("group", "id", str(t, "gid")) != null && num(s.find("group", "id", str(t, "gid")), "privacy") == 0, Paging.SEQ)));
        s.on("/group/topic", r -> {
            JsonObject t = s.target(r, "topic", "tid");
            JsonObject o = of("topic", s.view(r, "topic", t));
            o.add("praises", s.list(r, "topic_praise", eq("tid", str(t, "id")), Paging.ALL));
            // oldest first, after the id sent: TopicDetailActivity appends the answer below its last comment
            o.add("comments", s.list(r, "topic_comment", eq("tid", str(t, "id")), Paging.NEWER));
            return o;
        });
        s.on("/group/topic/create", r -> {
            // Posting needs a member row in state 1, so applicants and members in state 2 are
            // refused.
            JsonObject m = s.member(str(s.target(r, "group", "gid"), "id"), str(r.me(), "userid"));
            if (m == null || num(m, "state") != 1) throw bad("请先加入小组");
            // Worked example: content "Line one\nLine two" with no title gets the title "Line
            // one", and content with no line break becomes the whole title.
            JsonObject t = s.create(r, "topic");
            // the app sends only content; lists and the detail show the title, made from its first line
            if (str(t, "title").isEmpty()) t.addProperty("title", str(t, "content").split("\n", 2)[0]);
            // type and sticky start at 0, so a new topic is neither essence (type 100) nor sticky.
            t.addProperty("type", 0);
            t.addProperty("sticky", 0);
            return ok(t);
        });
        // The author may delete their own topic; anyone else must pass admin for the topic's
        // group.
        s.on("/group/topic/delete", r -> {
            JsonObject t = s.target(r, "topic", "tid");
            if (!str(t, "create_userid").equals(str(r.me(), "userid"))) admin(s, r, s.find("group", "id", str(t, "gid")));
            s.remove("topic", t);
            return ok();
        });
        s.on("/group/topic/comment/create", r -> {
            JsonObject t = s.target(r, "topic", "tid");
            r.me();
            JsonObject c = s.create(r, "topic_comment");
            // topic_id comes from the topic found by tid. The topic's author gets a group_inbox
            // notice carrying the comment's content.
            c.add("topic_id", t.get("id"));
            notify(s, r, "group_inbox", str(t, "create_userid"), two("groupid", t.get("gid"), "topic_id", t.get("id")), c, "content");
            return ok(c);
        });
        s.on("/group/topic/comment/delete", r -> {
            JsonObject c = s.target(r, "topic_comment", "id");
            // Deleting someone else's comment checks admin on the group whose id is stored on the
            // comment row itself.
            if (!str(c, "create_userid").equals(str(r.me(), "userid"))) admin(s, r, s.find("group", "id", str(c, "gid")));
            s.remove("topic_comment", c);
            return ok();
        });
        // The loop registers four paths. The essence create sets type 100 and the sticky create
        // sets sticky 1, while both delete paths set the field back to 0. Each lambda keeps its
        // own array f.
        for (String[] f : new String[][]{{"essence", "type", "100"}, {"sticky", "sticky", "1"}}) {
            s.on("/group/topic/" + f[0] + "/create", r -> topicFlag(s, r, f[1], f[2]));
            s.on("/group/topic/" + f[0] + "/delete", r -> topicFlag(s, r, f[1], "0"));
        }
        s.on("/group/praise/create", r -> {
            JsonObject t = s.target(r, "topic", "tid");
            // A second praise on a topic is answered ok with no new row or notice.
            if (s.count("topic_praise", x -> str(x, "tid").equals(str(t, "id")) && str(x, "create_userid").equals(r.uid())) > 0) return ok();
            s.toggle(r, "topic_praise", true, "gid", "tid");
            notify(s, r, "group_inbox", str(t, "create_userid"), two("groupid", t.get("gid"), "topic_id", t.get("id")), t, "content");
            return ok();
        });
        s.on("/group/praise/delete", r -> s.toggle(r, "topic_praise", false, "gid", "tid"));
        s.on("/group/praises", r -> of("praises", s.list(r, "topic_praise", eq("tid", r.s("tid")), Paging.CURSOR)));
    }

    static JsonObject topicFlag(StandInServer s, Req r, String field, String v) {
        JsonObject t = s.target(r, "topic", "tid");
        admin(s, r, s.find("group", "id", str(t, "gid")));
        t.add(field, value(v));
        return ok();
    }

    /** The caller must own or administer the group (member type 55 or 52). */
    static void admin(StandInServer s, Req r, JsonObject g) {
        // Any member type of 52 or above passes, so both 52 and 55 do. A caller with no member
        // row, or a null group, fails.
        if (g == null) throw bad("gid错误");
        JsonObject m = s.member(str(g, "id"), str(r.me(), "userid"));
        if (m == null || num(m, "type") < 52) throw bad("无权操作");
    }

    static JsonObject memberSet(StandInServer s, Req r, String field) {
        JsonObject g = s.target(r, "group", "gid");
        admin(s, r, g);
        // The owner's row (type 55) cannot be changed through this helper. The field takes the
        // param of the same name, and review is stored only when sent.
        JsonObject m = s.member(str(g, "id"), r.s("userid"));
        if (m == null || num(m, "type") == 55) throw bad("userid错误");
        m.add(field, value(r.s(field)));
        if (r.has("review")) m.addProperty("review", r.s("review"));
        return ok();
    }

    static JsonArray members(StandInServer s, Req r, Predicate<JsonObject> where) {
        JsonArray a = new JsonArray();
        for (JsonObject m : StandInServer.page(r, s.rows("member", where), Paging.CURSOR)) {
            // userid is removed from each member view. The member's state and type are copied into
            // its nested user object when the view has one.
            JsonObject o = s.view(r, "member", m);
            o.remove("userid");
            if (o.has("user")) {
                o.getAsJsonObject("user").add("member_state", m.get("state"));
                o.getAsJsonObject("user").add("member_type", m.get("type"));
            }
            a.add(o);
        }
        return a;
    }

    // ------------------------------------------------------------ events / live

    static void events(StandInServer s) {
        // Public and own event lists share eventList; the own list adds s.mine and also filters on
        // state.
        s.on("/events", r -> of("events", eventList(s, r, match(r, "live_state", "create_userid").and(tag(r)))));
        s.on("/user/events", r -> of("events", eventList(s, r, s.mine(r).and(match(r, "live_state", "state")).and(tag(r)))));
        s.on("/user/event/signs", r -> of("event_signs", s.list(r, "event_sign", eq("userid", str(r.me(), "userid")), Paging.CURSOR)));
        s.on("/event", r -> of("event", s.view(r, "event", s.target(r, "event", "vid"))));
        s.on("/event/create", r -> {
            r.me();
            JsonObject e = s.create(r, "event", "desc:description");
            e.addProperty("state", 0); // waits for the back office's review (StandInServer.reviewEvent)
            e.addProperty("live_state", 0);
            if (num(e, "type") == 200 || num(e, "type") == 300) {
                // a live (200) or recorded (300) video event gets its stream: pushed by the organiser, played by the viewers
                String stream = r.base.replace("http://", "rtmp://") + "/live/v" + str(e, "id");
                e.addProperty("live_push_url", stream);
                e.addProperty("live_url", stream);
            }
            // total_seconds is rewritten with num's reading of it, so the stored field is numeric.
            e.addProperty("total_seconds", num(e, "total_seconds"));
            JsonObject o = ok(e);
            o.add("event", s.view(r, "event", e));
            return o;
        });
        s.on("/event/update", r -> {
            // The update uses the same desc:description spec as creation, and the answer carries
            // the event's view.
            JsonObject e = s.update(r, "event", "vid", "desc:description");
            if (num(e, "state") == 2) e.addProperty("state", 0); // a refused event, edited, waits for the review again
            JsonObject o = ok();
            o.add("event", s.view(r, "event", e));
            return o;
        });
        s.on("/event/delete", r -> {
            JsonObject e = s.target(r, "event", "vid");
            s.own(r, e);
            // Only the owner can delete, and only while live_state is 0; after that, cancel is the
            // owner's only option here.
            if (num(e, "live_state") != 0) throw bad("活动已开始，不能删除");
            s.remove("event", e);
            return ok();
        });
        s.on("/event/cancel", r -> {
            JsonObject e = s.target(r, "event", "vid");
            s.own(r, e);
            e.addProperty("state", 6); // 活动取消 in the organiser's list
            return ok();
        });
        s.on("/event/live", r -> {
            JsonObject e = s.target(r, "event", "vid");
            s.own(r, e);
            // live_state is set to whatever the param holds, and only by the owner.
            e.add("live_state", value(r.s("live_state")));
            return ok();
        });
        s.on("/event/join", r -> {
            JsonObject e = s.target(r, "event", "vid");
            // A second join returns the first join row. A new one starts at state 1, type 1,
            // version 1, and the answer carries its id with the event's view.
            JsonObject j = s.rows("event_join", x -> str(x, "vid").equals(str(e, "id")) && str(x, "userid").equals(str(r.me(), "userid")))
                    .stream().findFirst().orElseGet(() -> {
                        JsonObject row = two("vid", e.get("id"), "userid", new JsonPrimitive(r.uid()));
                        row.addProperty("state", 1);
                        row.addProperty("type", 1);
                        row.addProperty("version", 1);
                        return s.insert("event_join", row);
                    });
            return two("id", j.get("id"), "event", s.view(r, "event", e));
        });
        s.on("/event/sign", r -> {
            JsonObject e = s.target(r, "event", "vid");
            // Events with sign 0 take no sign-ups. A second sign-up returns the first row, and a
            // new one gets its own sid from newKey("v").
            if (num(e, "sign") == 0) throw bad("该活动无需报名");
            JsonObject sign = s.rows("event_sign", x -> str(x, "vid").equals(str(e, "id")) && str(x, "userid").equals(str(r.me(), "userid")))
                    .stream().findFirst().orElseGet(() -> {
                        JsonObject row = two("vid", e.get("id"), "userid", new JsonPrimitive(r.uid()));
                        row.addProperty("sid", s.newKey("v"));
                        // a sign-up to review (sign 2) waits (state 0) for the organiser, a paid one (sign 3) for its payment
                        row.addProperty("state", num(e, "sign") == 2 || num(e, "sign") == 3 ? 0 : 1);
                        row.addProperty("version", 1);
                        return s.insert("event_sign", row);
                    });
            return two("id", sign.get("id"), "sid", sign.get("sid"));
        });
        s.on("/event/join/users", r -> {
            // With userid, that user's single join row is answered, or the userid error. Without
            // it, joins are listed, narrowed to one state only when the state param is above 0.
            if (r.has("userid")) {
                JsonObject j = s.rows("event_join", x -> str(x, "vid").equals(r.s("vid")) && str(x, "userid").equals(r.s("userid")))
                        .stream().findFirst().orElseThrow(() -> bad("userid错误"));
                return of("event_join_user", s.view(r, "event_join", j));
            }
            return of("event_join_users", s.list(r, "event_join", eq("vid", r.s("vid")).and(x -> r.n("state", 0) <= 0 || num(x, "state") == r.n("state", 0)), Paging.CURSOR));
        });
        // Several state params may be sent, and a sign-up is kept when its state text is among
        // them. All are kept when none is sent.
        s.on("/event/sign/users", r -> of("event_sign_users", s.list(r, "event_sign", eq("vid", r.s("vid"))
                .and(x -> r.all("state").isEmpty() || r.all("state").contains(str(x, "state"))).and(match(r, "userid")), Paging.CURSOR)));
        s.on("/event/join/user/review", r -> eventUserSet(s, r, "event_join"));
        s.on("/event/sign/user/review", r -> eventUserSet(s, r, "event_sign"));
        s.on("/event/messages", r -> {
            // the organiser's live room (LiveCameraActivity) loads its chat as its stream starts: the stand-in, standing for
            // the live service, marks an approved, not ended live event live
            JsonObject e = s.target(r, "event", "vid");
            // Callers other than the owner, and other event types, read the messages with no
            // change to the event.
            if (str(e, "create_userid").equals(r.uid()) && num(e, "type") == 200 && num(e, "state") == 1 && num(e, "live_state") != 3) {
                e.addProperty("live_state", 1);
            }
            return eventMessages(s, r, Paging.CURSOR);
        });
        s.on("/event/latest/messages", r -> eventMessages(s, r, Paging.NEWER));
        s.on("/event/message/create", r -> {
            s.target(r, "event", "vid");
            r.me();
            return ok(s.create(r, "event_msg"));
        });
    }

    static Predicate<JsonObject> tag(Req r) {
        // Without a tag param every event passes. Otherwise tags must contain the tag as a
        // substring (so A also matches AB), or tag must equal it exactly.
        return e -> !r.has("tag") || str(e, "tags").contains(r.s("tag")) || str(e, "tag").equals(r.s("tag"));
    }

    static JsonArray eventList(StandInServer s, Req r, Predicate<JsonObject> where) {
        List<JsonObject> rows = s.rows("event", where.and(between(r)));
        // Sorting defaults to id, compared as numbers. Any other sortby compares the field as
        // text, so 10 sorts before 9. order defaults to 1, which sorts descending, and order 0
        // sorts ascending.
        String by = r.has("sortby") ? r.s("sortby") : "id";
        Comparator<JsonObject> c = Comparator.comparing((JsonObject e) -> str(e, by));
        if (by.equals("id")) c = Comparator.comparingLong(e -> num(e, "id"));
        rows.sort(r.n("order", 1) == 0 ? c : c.reversed());
        long page = Math.max(1, r.n("page", 1));
        JsonArray a = new JsonArray();
        rows.stream().skip((page - 1) * StandInServer.PAGE).limit(StandInServer.PAGE).forEach(e -> a.add(s.view(r, "event", e)));
        return a;
    }

    static JsonObject eventUserSet(StandInServer s, Req r, String t) {
        // Only the event's owner may set a join's or sign-up's state, and version rises by one
        // each time.
        JsonObject row = s.target(r, t, "id");
        s.own(r, s.find("event", "id", str(row, "vid")));
        row.add("state", value(r.s("state")));
        row.addProperty("version", num(row, "version") + 1);
        return ok();
    }

    static JsonObject eventMessages(StandInServer s, Req r, Paging paging) {
        JsonObject e = s.target(r, "event", "vid");
        JsonObject o = of("event_msgs", s.list(r, "event_msg", eq("vid", str(e, "id")), paging));
        // The event key here holds only join_count and sign_count for that event, not the event
        // record.
        JsonObject counts = new JsonObject();
        counts.addProperty("join_count", s.count("event_join", eq("vid", str(e, "id"))));
        counts.addProperty("sign_count", s.count("event_sign", eq("vid", str(e, "id"))));
        o.add("event", counts);
        return o;
    }

    // ------------------------------------------------------------ nurseries, albums, content, plant dictionary, payment, upload

    static void misc(StandInServer s) {
        s.on("/user/nurserys", r -> of("nurserys", s.list(r, "nursery", s.mine(r), Paging.CURSOR)));
        s.on("/user/nursery/create", r -> {
            r.me();
            return ok(s.create(r, "nursery"));
        });
        s.on("/user/nursery/update", r -> ok(s.update(r, "nursery", "id")));
        s.on("/user/nursery/delete", r -> s.delete(r, "nursery", "id"));
        s.on("/user/nurserys/search/name", r -> of("nurserys", s.list(r, "nursery", like(r.s("name"), "name"), Paging.CURSOR)));
        // Distance is the plain hypotenuse of the differences in degrees of latitude and
        // longitude, not a distance on the sphere. Unparseable coordinates count as 0. The answer
        // is the PAGE nearest nurseries, with no paging.
        s.on("/user/distance/nurserys", r -> {
            double lat = sortValue(of("v", value(r.s("latitude"))), "v");
            double lng = sortValue(of("v", value(r.s("longitude"))), "v");
            List<JsonObject> rows = s.rows("nursery");
            rows.sort(Comparator.comparingDouble(n -> Math.hypot(sortValue(n, "latitude") - lat, sortValue(n, "longitude") - lng)));
            JsonArray a = new JsonArray();
            rows.stream().limit(StandInServer.PAGE).forEach(n -> a.add(s.view(r, "nursery", n)));
            return of("nurserys", a);
        });
        s.on("/user/albums", r -> of("albums", s.list(r, "album",
                eq("create_userid", r.has("userid") ? r.s("userid") : str(r.me(), "userid")), Paging.CURSOR)));
        s.on("/user/album/create", r -> {
            r.me();
            // An album entry needs a url param.
            if (!r.has("url")) throw bad("url错误");
            return ok(s.create(r, "album"));
        });
        s.on("/user/album/delete", r -> s.delete(r, "album", "id"));
        s.on("/issue/create", r -> {
            r.me();
            return ok(s.create(r, "issue"));
        });

        // Banners and pages are filtered by tag and returned in full.
        s.on("/banners/home", r -> of("banners", s.list(r, "banners", eq("tag", r.s("tag")), Paging.ALL)));
        s.on("/pages", r -> of("pages", s.list(r, "pages", eq("tag", r.s("tag")), Paging.ALL)));
        s.on("/news/tag", r -> of("news", s.list(r, "news", match(r, "tag"), Paging.CURSOR)));
        s.on("/news", r -> of("news", s.view(r, "news", s.target(r, "news", "id"))));
        s.on("/message/tag", r -> of("info", s.list(r, "info", match(r, "tag"), Paging.CURSOR)));
        s.on("/message", r -> {
            JsonObject o = s.view(r, "info", s.target(r, "info", "id"));
            // all supplies of the topic's plant: the request's id names the topic, it is no cursor here
            o.add("relate", s.list(r, "supply", eq("plant_name", str(o, "plant_name")), Paging.ALL));
            return of("info", o);
        });
        s.on("/version/latest", r -> {
            JsonObject v = s.seed.getAsJsonObject("version");
            JsonObject data = two("code", v.get("code"), "notes", v.get("notes"));
            // The download URL is the request's base plus /download/ and the seed's apk name.
            data.addProperty("url", r.base + "/download/" + str(v, "apk"));
            return of("data", data);
        });
        s.on("/plant/logs", r -> {
            JsonArray a = new JsonArray();
            // Logs with ids above the id param (0 when absent), at most 100 per call. With id
            // 12868 the answer is logs 12869 to 12968.
            plantLog(s).stream().filter(l -> num(l, "id") > r.n("id", 0)).limit(100).forEach(a::add);
            return of("logs", a);
        });
        s.on("/plant/types", r -> {
            JsonArray a = new JsonArray();
            // Each seed plant type is answered with typeid as id and type as plant_type, plus
            // media.
            for (JsonElement e : StandInServer.arr(s.seed, "plant_types")) {
                JsonObject t = e.getAsJsonObject();
                JsonObject o = two("id", t.get("typeid"), "plant_type", t.get("type"));
                o.add("media", t.get("media"));
                a.add(o);
            }
            return of("plant_types", a);
        });
        // A type of 0 or absent lists all of the caller's pay logs. A positive type keeps rows of
        // that paytype, such as 300 for the card exchanges below.
        s.on("/user/pay/logs", r -> of("pay_logs", s.list(r, "pay_log", s.mine(r)
                .and(x -> r.n("type", 0) <= 0 || num(x, "paytype") == r.n("type", 0)), Paging.CURSOR)));
        s.on("/card/exchange", r -> {
            // A card works once: used_by marks it with the caller's id. Its score is added to the
            // caller's, and a pay_log of paytype 300 records it.
            JsonObject card = s.find("cards", "cardno", r.s("cardno"));
            if (card == null || card.has("used_by")) throw bad("卡号无效或已使用");
            card.addProperty("used_by", str(r.me(), "userid"));
            r.me().addProperty("score", num(r.me(), "score") + num(card, "score"));
            JsonObject log = two("paytype", new JsonPrimitive(300), "payment", card.get("score"));
            log.addProperty("business", "积分卡充值");
            log.addProperty("handle", 100); // a recharge
            log.addProperty("create_userid", r.uid());
            s.insert("pay_log", log);
            return ok();
        });
        s.on("/PaymentGateway/order", r -> {
            r.me();
            JsonObject res = new JsonObject();
            // Bad input is answered as a code 400 object instead of an exception, in the same form
            // as the code 200 success. The amount must be above 0 and order_id must be present.
            if (r.n("amount", 0) <= 0 || !r.has("order_id")) {
                res.addProperty("code", 400);
                res.addProperty("error", "订单金额或订单号有误");
                return res;
            }
            // The out_trade_no also serves as prepayid. The order is kept under it in the orders
            // object with paid 0, which /PaymentGateway/paid reads. order_str joins out_trade_no,
            // total_amount and subject with &.
            String no = s.newKey("o");
            JsonObject order = new JsonObject();
            for (String k : List.of("order_id", "order_type", "pay_type", "amount", "product", "desc")) order.add(k, value(r.s(k)));
            order.addProperty("user_id", r.uid());
            order.addProperty("out_trade_no", no);
            order.addProperty("paid", 0);
            s.obj("orders").add(no, order);
            JsonObject data = two("out_trade_no", new JsonPrimitive(no), "prepayid", new JsonPrimitive(no));
            data.addProperty("order_str", "out_trade_no=" + no + "&total_amount=" + r.s("amount") + "&subject=" + r.s("product"));
            data.addProperty("package", "Sign=WXPay");
            data.addProperty("noncestr", s.newKey(""));
            // timestamp is whole seconds since the epoch, as text.
            data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            if (r.s("pay_type").equals("wxpay")) {
                // WeChat's pay request (PayReq): the app's id as WeChatHelper registers it, a stand-in merchant, and
                // the sign WeChat checks, MD5 of the sorted fields and the merchant key
                data.addProperty("appid", WX_APP_ID);
                data.addProperty("partnerid", WX_PARTNER_ID);
                // The sign has to be computed after appid and partnerid are added, because wxSign
                // reads them from data. Signed earlier, it would not cover their values.
                data.addProperty("sign", wxSign(data));
            }
            res.addProperty("code", 200);
            res.add("data", data);
            return res;
        });
        // unpaid answers an empty body (the app waits); only StandInServer.markPaid, called by a test, pays
        s.on("/PaymentGateway/paid", r -> {
            JsonObject order = s.obj("orders").getAsJsonObject(r.s("out_trade_no"));
            // Only the user who made the order may poll it; an unknown number fails the same way.
            if (order == null || !str(order, "user_id").equals(str(r.me(), "userid"))) throw bad("out_trade_no错误");
            return num(order, "paid") == 1 ? two("message", new JsonPrimitive("OK"), "order", order) : null;
        });
        s.on("/user/image/upload", r -> {
            r.me();
            if (r.files.isEmpty()) throw bad("file错误");
            Map.Entry<String, byte[]> f = r.files.entrySet().iterator().next();
            // The extension is the text from the last dot, lowercased: photo.PNG gives .png,
            // a.b.jpeg gives .jpeg, and a name with no dot gets .jpg. Only the first file is kept,
            // under a new name, and the answer is its URL under /uploads/.
            String ext = f.getKey().contains(".") ? f.getKey().substring(f.getKey().lastIndexOf('.')).toLowerCase() : ".jpg";
            String name = s.newKey("i") + ext;
            s.files.put(name, f.getValue());
            return of("image", new JsonPrimitive(r.base + "/uploads/" + name));
        });
        s.on("/user/enroll/business", r -> {
            JsonObject o = of("enroll", s.seed.get("enroll"));
            JsonObject e = s.find("enroll_business", "create_userid", str(r.me(), "userid"));
            if (e != null) {
                // items arrive as JSON text and are read back as JSON text (the app's Gson bean reads a string), each with its supply
                e = e.deepCopy();
                // Items are parsed only when their text starts with [; otherwise the answer
                // carries an empty list. Because the copy is edited, the stored record keeps its
                // own items text.
                JsonArray items = str(e, "items").startsWith("[") ? JsonParser.parseString(str(e, "items")).getAsJsonArray() : new JsonArray();
                for (JsonElement item : items) {
                    JsonObject sup = s.find("supply", "sid", str(item.getAsJsonObject(), "supply_sid"));
                    if (sup != null) item.getAsJsonObject().add("supply", s.view(r, "supply", sup));
                }
                e.addProperty("items", items.toString());
            }
            o.add("enroll_business", e);
            return o;
        });
        s.on("/user/enroll/business/create", r -> {
            // One enrollment per user, starting at status 0.
            if (s.find("enroll_business", "create_userid", str(r.me(), "userid")) != null) throw bad("已报名");
            JsonObject e = s.create(r, "enroll_business");
            e.addProperty("status", 0);
            return ok(e);
        });
        s.on("/user/enroll/business/editable", r -> {
            JsonObject e = s.find("enroll_business", "create_userid", str(r.me(), "userid"));
            // Editing is allowed only while review is 0.
            if (e == null || num(e, "review") != 0) throw bad("不可修改");
            return ok();
        });
        s.on("/user/enroll/business/update", r -> {
            JsonObject e = s.find("enroll_business", "create_userid", str(r.me(), "userid"));
            if (e == null) throw bad("id错误");
            // The update merges every param except version and does not check review itself.
            StandInServer.merge(r, e, List.of(), Set.of("version"));
            return ok(e);
        });
    }

    /**
     * The plant dictionary of seed.json as the change log the app syncs: types, plants, relations, all inserts.
     * Numbered after the last log the app's bundled dictionary holds (AppConstants.code, 12868), where its sync starts.
     */
    static List<JsonObject> plantLog(StandInServer s) {
        // The log is built again from the seed on every call. The order is types (obj 2), plants
        // (obj 1), then relations (obj 3), each with flag 1 and the entry's JSON text as msg. With
        // three types, ids 12869 to 12871 go to them and the first plant gets 12872.
        List<JsonObject> logs = new ArrayList<>();
        String[][] parts = {{"plant_types", "2"}, {"plants", "1"}, {"relations", "3"}};
        for (String[] p : parts) {
            for (JsonElement e : StandInServer.arr(s.seed, p[0])) {
                JsonObject l = new JsonObject();
                l.addProperty("id", 12868 + logs.size() + 1);
                l.addProperty("flag", 1);
                l.addProperty("obj", Integer.parseInt(p[1]));
                l.addProperty("msg", e.toString());
                logs.add(l);
            }
        }
        return logs;
    }
}
