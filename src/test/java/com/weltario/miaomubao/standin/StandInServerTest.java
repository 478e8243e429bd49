/*
 * Drives StandInServer directly over HTTP, starting a fresh server on a free port for each test.
 * The tests cover login, ownership checks, per-viewer toggles, cursor paging, messaging, the
 * supply filter, payments and uploads. call() posts through ServerCalls, stores the status in a
 * field and parses the body, so a test reads status only after the call it belongs to. login()
 * runs the two-step SMS flow, reading the issued code from the server. It returns the token that
 * later calls pass as their first argument.
 */
package com.weltario.miaomubao.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in backend server's rule groups, over plain HTTP (the app's own request code comes later). */
public class StandInServerTest {

    private StandInServer server;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Status of the most recent call(); each call overwrites it.
     */
    private int status;

    @Before
    public void start() throws Exception {
        server = new StandInServer().start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject call(String token, String path, String... kv) throws Exception {
        HttpResponse<String> res = ServerCalls.post(server, token, path, kv);
        status = res.statusCode();
        // An empty body gives null instead of a parse error, and the payment test relies on this
        // for the unpaid answer.
        return res.body().isEmpty() ? null : JsonParser.parseString(res.body()).getAsJsonObject();
    }

    private String login(String phone) throws Exception {
        call(null, "/sms/login/code", "moblie", phone);
        // The code is read back through smsCode after /sms/login/code issues it, so the second
        // call succeeds.
        return call(null, "/sms/login", "moblie", phone, "code", server.smsCode(phone)).get("token").getAsString();
    }

    @Test
    public void smsLoginGivesATokenForAuthorisedCalls_aBadOrMissingTokenIs403() throws Exception {
        call(null, "/sms/login/code", "moblie", "13800000001");
        // A wrong code is answered with 400, which is checked before the real login.
        call(null, "/sms/login", "moblie", "13800000001", "code", "x");
        assertEquals(400, status);
        String token = login("13800000001");
        assertEquals("13800000001", call(token, "/user").getAsJsonObject("user").get("telephone").getAsString());
        // Setting a password with an empty oldpasswd is accepted for this SMS-created user. After
        // that, /login with "secret" returns a token.
        call(token, "/user/passwd", "oldpasswd", "", "newpasswd", "secret");
        assertTrue(call(null, "/login", "moblie", "13800000001", "passwd", "secret").has("token"));
        call("no-such-token", "/user");
        assertEquals(403, status);
        call(null, "/user/supplys");
        assertEquals(403, status);
    }

    @Test
    public void createThenListDetailUpdateDelete_forTheOwnerOnly() throws Exception {
        String me = login("13800000002");
        String other = login("13800000003");
        JsonObject made = call(me, "/supply/incomplete/create", "plantid", "1", "price", "120", "media", "[]");
        String sid = made.get("sid").getAsString();
        // Only one supply exists on this fresh server, so get(0) is it. Its plantid 1 comes back
        // with plant_name 银杏 and with the creator's user embedded.
        JsonObject listed = call(null, "/supplys").getAsJsonArray("supplys").get(0).getAsJsonObject();
        assertEquals("银杏", listed.get("plant_name").getAsString());
        assertEquals("13800000002", listed.getAsJsonObject("create_user").get("telephone").getAsString());
        // An update by someone other than the owner is answered with an error body rather than
        // applied.
        assertTrue(call(other, "/supply/update", "sid", sid, "price", "1").has("error"));
        // The owner's update carries version 1. The detail afterwards shows version 2, so each
        // accepted update raises the version by one.
        assertEquals("OK", call(me, "/supply/update", "sid", sid, "version", "1", "price", "150").get("message").getAsString());
        JsonObject shown = call(other, "/supply", "sid", sid);
        assertEquals(150, shown.getAsJsonObject("supply").get("price").getAsInt());
        assertEquals(2, shown.getAsJsonObject("supply").get("version").getAsInt());
        assertTrue(shown.has("time"));
        // Delete takes the numeric id from the create answer, not the sid.
        call(me, "/supply/delete", "id", made.get("id").getAsString());
        assertEquals(0, call(null, "/supplys").getAsJsonArray("supplys").size());
    }

    @Test
    public void togglesAreCountedPerViewer_andIdCursorPages() throws Exception {
        String me = login("13800000004");
        String fan = login("13800000005");
        // The test relies on a fresh server numbering these 21 posts 1 to 21, so id 21 is the
        // newest.
        for (int i = 0; i < 21; i++) call(me, "/discover/create", "wmsg", "post " + i, "type", "1", "media", "[]");
        call(fan, "/discover/praise/create", "id", "21");
        // A second praise by the same viewer leaves the count at 1.
        call(fan, "/discover/praise/create", "id", "21");
        assertEquals(1, call(me, "/discover", "id", "21").getAsJsonObject("discover").get("praise_count").getAsInt());
        // praise_state belongs to the viewer: me never praised, so it is 0 while the count is 1.
        assertEquals(0, call(me, "/discover", "id", "21").getAsJsonObject("discover").get("praise_state").getAsInt());
        // The author gets exactly one inbox entry for the praise.
        assertEquals(1, call(me, "/discover/inboxs").getAsJsonArray("inboxs").size());
        call(fan, "/discover/praise/delete", "id", "21");
        assertEquals(0, call(fan, "/discover", "id", "21").getAsJsonObject("discover").get("praise_count").getAsInt());
        // A page holds 20 posts. Without a cursor the newest 20 come back, ids 21 down to 2.
        assertEquals(20, call(me, "/user/discovers").getAsJsonArray("discovers").size());
        // With id 2 as the cursor, only posts older than 2 come back, which is just the one with
        // id 1.
        assertEquals(1, call(me, "/user/discovers", "id", "2").getAsJsonArray("discovers").size());
    }

    @Test
    public void messagesMakeOneSessionPerPeer_readByTheReceiver() throws Exception {
        String a = login("13800000006");
        String b = login("13800000007");
        String bId = call(b, "/user").getAsJsonObject("user").get("userid").getAsString();
        // The sender's session id equals the peer's user id, so a's session with b is named by
        // bId.
        assertEquals(bId, call(a, "/inbox/create", "to_userid", bId, "wmsg", "hi", "type", "1").get("sessionid").getAsString());
        assertEquals(1, call(b, "/user/count").getAsJsonObject("user_count").get("inbox_count").getAsInt());
        // Seen from b, the session with a sits among the unfollowed sessions and is named by a's
        // id.
        String aId = call(b, "/inbox/unfollowed/sessions").getAsJsonArray("sessions").get(0).getAsJsonObject().get("sessionid").getAsString();
        assertEquals("hi", call(b, "/session/inboxs", "sessionid", aId).getAsJsonArray("inboxs").get(0).getAsJsonObject().get("wmsg").getAsString());
        // Reading the session drops b's unread count from 1 to 0.
        assertEquals(0, call(b, "/user/count").getAsJsonObject("user_count").get("inbox_count").getAsInt());
    }

    @Test
    public void supplyFilterParsesClausesOrderAndPage() throws Exception {
        String me = login("13800000008");
        call(me, "/supply/incomplete/create", "plantid", "1", "price", "30", "province", "江苏省");
        call(me, "/supply/incomplete/create", "plantid", "2", "price", "20", "province", "江苏省");
        call(me, "/supply/incomplete/create", "plantid", "1", "price", "10", "province", "浙江省");
        // Placeholders are filled from values in order, and "and" binds before "or". The 30 supply
        // in 江苏省 matches 杏 and the 10 one matches price < 15, giving two results. price desc puts
        // 30 first.
        JsonObject found = call(null, "/supplys/filter", "filter",
                "{\"parameters\":\"province = ? and plant_name like ? or price < ?\",\"values\":[\"江苏省\",\"%杏%\",15],\"orderby\":\"price desc\",\"page\":1}");
        assertEquals(2, found.getAsJsonArray("supplys").size());
        assertEquals(30, found.getAsJsonArray("supplys").get(0).getAsJsonObject().get("price").getAsInt());
        // Clause text containing a semicolon is rejected with 400.
        call(null, "/supplys/filter", "filter", "{\"parameters\":\"price; drop = ?\",\"values\":[1]}");
        assertEquals(400, status);
    }

    @Test
    public void paymentStaysUnpaidUntilTheTestMarksTheOrderPaid() throws Exception {
        String me = login("13800000009");
        // A non-zero amount leaves the entrust waiting for payment, at state 150.
        String sid = call(me, "/entrust/incomplete/create", "plantid", "3", "amount", "500").get("sid").getAsString();
        JsonObject order = call(me, "/PaymentGateway/order", "order_id", sid, "amount", "500", "pay_type", "alipay");
        assertEquals(200, order.get("code").getAsInt());
        String no = order.getAsJsonObject("data").get("out_trade_no").getAsString();
        // Before markPaid, the paid query returns an empty body, which call() turns into null.
        assertEquals(null, call(me, "/PaymentGateway/paid", "out_trade_no", no));
        assertEquals(150, call(me, "/user/create/entrust", "sid", sid).getAsJsonObject("entrust").get("state").getAsInt());
        // markPaid is the only step here that records the order as paid. Afterwards the query
        // answers OK and the entrust moves from 150 to 200.
        server.markPaid(no);
        assertEquals("OK", call(me, "/PaymentGateway/paid", "out_trade_no", no).get("message").getAsString());
        assertEquals(200, call(me, "/user/create/entrust", "sid", sid).getAsJsonObject("entrust").get("state").getAsInt());
        // The pay log records the paid amount, 500.
        assertEquals(500, call(me, "/user/pay/logs").getAsJsonArray("pay_logs").get(0).getAsJsonObject().get("payment").getAsInt());
    }

    @Test
    public void uploadedImageIsServedBack_alsoAsThumbnail() throws Exception {
        String me = login("13800000010");
        // Multipart body built by hand with boundary "b": a vcode field, then the file part,
        // closed by "--b--".
        String body = "--b\r\nContent-Disposition: form-data; name=\"vcode\"\r\n\r\nabc\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA\r\n--b--\r\n";
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(server.url() + "/user/image/upload"))
                .header("X-Miao-Token", me).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        String url = JsonParser.parseString(res.body()).getAsJsonObject().get("image").getAsString();
        assertTrue(url.startsWith("http://"));
        // The thumbnail url inserts "-320" before the extension, and the server answers it with
        // the same bytes as the upload.
        String thumb = url.replace(".jpg", "-320.jpg");
        assertEquals("JPEGDATA", http.send(HttpRequest.newBuilder(URI.create(thumb)).build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}
