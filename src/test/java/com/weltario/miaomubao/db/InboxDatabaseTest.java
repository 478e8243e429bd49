/*
 * Exercises MyDBHelper's inbox table as the sending path uses it. A message is inserted with a
 * negative local id and found by the pending query. Its id is then replaced with the server's,
 * after which the session's highest id reflects it. The helper is a singleton tied to a per-user
 * database name, so setDbName comes before getInstance, and the instance is released after each
 * test.
 */
package com.weltario.miaomubao.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.weltario.miaomubao.beans.InboxModule;
import com.weltario.miaomubao.beans.XUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat's per-user inbox table: a message waiting to be sent has a negative id until the server's id replaces it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InboxDatabaseTest {

    @After
    public void release() {
        // Dropping the singleton lets the next test open its own database under its new
        // application.
        MyDBHelper.releaseInstance();
    }

    @Test
    public void aPendingMessageIsFoundForSending_andOnceSentCountsForPolling() {
        Application app = RuntimeEnvironment.getApplication();
        MyDBHelper.setDbName(app, "13800000003");
        MyDBHelper db = MyDBHelper.getInstance(app);

        XUser me = new XUser();
        me.setUserid("u1");
        XUser peer = new XUser();
        peer.setUserid("kefu");
        InboxModule inbox = new InboxModule();
        // The negative clock time gives each pending message a distinct negative id. For example,
        // a clock of 5000 ms gives -5000.
        long localId = -System.currentTimeMillis();
        inbox.setId(localId);
        inbox.setWmsg("hello");
        inbox.setSessionid("kefu");
        inbox.setCreate_user(me);
        inbox.setTo_user(peer);
        db.insertInbox(inbox);
        // A pending message does not count for polling: while its id is negative, the session's
        // highest id stays 0.
        assertEquals(0, db.getMaxInboxId("kefu"));

        // SendingService's query for the next message to send
        InboxModule pending = db.queryInboxOne(null, "id < ?", new String[]{"0"}, null, null, "id desc", "1");
        assertEquals(localId, pending.getId());
        assertEquals("hello", pending.getWmsg());
        assertEquals("kefu", pending.getTo_user().getUserid());

        pending.setId(42);
        // updateInbox finds the row by the old local id and writes the new id 42 that pending now
        // carries.
        db.updateInbox(pending, localId);
        assertNull(db.queryInboxOne(null, "id < ?", new String[]{"0"}, null, null, "id desc", "1"));
        // Once sent, the message's id 42 is the highest for the session.
        assertEquals(42, db.getMaxInboxId("kefu"));
    }
}
