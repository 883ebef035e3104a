/*
 * Robolectric tests that call the TalmeDor client directly against a CloudServer started from
 * stubs/host/seed.json, with the seeded account's e-mail and password read from the same file.
 * Every client call is given a Reply that records success or failure. await polls a condition
 * while idling the main looper, so callbacks posted there can run, and ok fails on any failure
 * message. setUp points the shared client at the server with a fresh accept-all CookieManager, so
 * the session cookie from login goes with the calls that follow. tearDown closes the socket and
 * stops the server.
 */
package com.talmedor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiDevice;
import com.talmedor.models.TiWiMessage;
import com.talmedor.models.TiWiSocketResponse;
import com.talmedor.models.TiWiTrigger;
import com.talmedor.models.TiWiUser;
import com.talmedor.models.TiwiAttribute;
import com.talmedor.models.TiwiAttributeNotification;
import com.talmedor.network.SocketListener;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class TalmeDorTest {

    /**
     * Read both by CloudServer.start and by setUp, as a path relative to the working directory.
     */
    private static final String SEED = "stubs/host/seed.json";

    private CloudServer cloud;
    /**
     * The same sharedInstance across tests; setUp replaces its cookie manager and API domain every
     * time.
     */
    private TalmeDor client;
    private String email;
    private String password;

    /** Collects one callback's outcome. */
    private static final class Reply<T> implements ResponseObject<T> {
        /**
         * Volatile so the test thread polling in await sees writes made by whichever thread runs
         * the callback.
         */
        volatile T value;
        volatile String failure;
        volatile boolean done;

        @Override
        public void success(T value) {
            this.value = value;
            // done is written after value, so a reader that sees done true also sees the value, as
            // volatile ordering ensures.
            done = true;
        }

        @Override
        public void failed(String message) {
            failure = message;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(SEED);
        JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8))
                .getJSONObject("account");
        email = account.getString("email");
        password = account.getString("password");
        client = TalmeDor.sharedInstance();
        // A CookieManager with a null store falls back to an in-memory one, and ACCEPT_ALL keeps
        // every cookie the server sets, so each test starts with no session.
        client.setCookieManager(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        client.setApiDomain(cloud.apiUrl());
    }

    @After
    public void tearDown() throws Exception {
        client.closeSocketConnection();
        cloud.shutdown();
    }

    /**
     * Fails with "timed out" once 10 s pass; each round idles the main looper and sleeps 10 ms
     * before testing again.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the reply, fails with the failure text as the message if there is one, and returns
     * the value, which may itself be null.
     */
    private static <T> T ok(Reply<T> reply) throws InterruptedException {
        await(() -> reply.done);
        assertNull(reply.failure, reply.failure);
        return reply.value;
    }

    private TiWiUser logIn() throws InterruptedException {
        Reply<TiWiUser> login = new Reply<>();
        client.login(email, password, login, true);
        return ok(login);
    }

    @Test
    public void logInGetsTheUserAndLogOutEndsTheSession() throws Exception {
        TiWiUser user = logIn();
        assertEquals(email, user.getVarName());
        assertNotNull(user.getApiKey());
        assertEquals(user, client.getUser());

        Reply<TiWiUser> fetched = new Reply<>();
        client.getUser(fetched, true);
        assertEquals(email, ok(fetched).email());

        // After logout the client holds no user, and the server answers a fresh fetch with "Not
        // logged in".
        ok(reply(r -> client.logout(r, true)));
        assertNull(client.getUser());
        Reply<TiWiUser> afterLogout = new Reply<>();
        client.getUser(afterLogout, true);
        await(() -> afterLogout.done);
        assertEquals("Not logged in", afterLogout.failure);
    }

    @Test
    public void wrongPasswordReachesFailed() throws Exception {
        Reply<TiWiUser> login = new Reply<>();
        client.login(email, password + "x", login, true);
        await(() -> login.done);
        assertNull(login.value);
        assertEquals("Invalid e-mail or password", login.failure);
    }

    @Test
    public void listsAndGetsDevices() throws Exception {
        logIn();
        Reply<List<TiWiDevice>> list = new Reply<>();
        client.getDevices(list, true);
        List<TiWiDevice> devices = ok(list);
        // The seed gives two openers, with gdo1 listed first.
        assertEquals(2, devices.size());
        assertEquals("gdo1", devices.get(0).getVarName());

        Reply<TiWiDevice> one = new Reply<>();
        client.getDevice("gdo2", one, true);
        TiWiDevice device = ok(one);
        assertEquals("Right Door", device.getName());
        assertEquals("GD200", device.getDeviceType());
    }

    @Test
    public void renamesADeviceAndSetsItsPresetPosition() throws Exception {
        logIn();
        Reply<TiWiDevice> renamed = new Reply<>();
        // The new name is sent nested under metaData in the update body.
        client.updateDevice("gdo2", Collections.singletonMap("metaData", Collections.singletonMap("name", "Shop Door")), renamed, true);
        assertEquals("Shop Door", ok(renamed).getName());

        ok(reply(r -> client.setPresetPosition("gdo1", 40, 1, r)));
        // The cloud stores the preset under garageDoor_1 as the string "40".
        assertEquals("40", cloud.attribute("gdo1", "garageDoor_1", "presetPosition"));
    }

    /**
     * Fetches the whole trigger list on every call and returns the first trigger whose full name
     * matches, or null.
     */
    private TiWiTrigger trigger(String varName) throws InterruptedException {
        Reply<List<TiWiTrigger>> list = new Reply<>();
        client.getTriggers(list, true);
        for (TiWiTrigger t : ok(list)) if (t.getFullVarName().equals(varName)) return t;
        return null;
    }

    @Test
    public void subscribesToATriggerAndSetsItsValue() throws Exception {
        logIn();
        assertFalse(trigger("GDO.DoorOpens.gdo1").isSubscribed());

        ok(reply(r -> client.subscribeToTrigger("GDO.DoorOpens.gdo1", true, r, true)));
        ok(reply(r -> client.putDoorLongerState("gdo1", 300000, r)));

        assertTrue(trigger("GDO.DoorOpens.gdo1").isSubscribed());
        assertEquals(300000, trigger("GDO.DoorOpenLongerThan.gdo1").getValue());
    }

    @Test
    public void anInvitedUserAcceptsAndSeesTheDevice() throws Exception {
        logIn();
        // The invite response lists the guest's address with the value 1.
        String invites = ok(reply(r -> client.inviteUser("gdo1", "guest@example.test", r)));
        assertEquals(1, new JSONObject(invites).getJSONObject("inviteList").getInt("guest@example.test"));

        // A fresh cookie manager drops the owner's session, so the sign up and the calls after it
        // run as the guest.
        client.setCookieManager(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        Reply<TiWiUser> signup = new Reply<>();
        client.signup("guest@example.test", "guest-pass", signup, true);
        ok(signup);
        String mine = ok(reply(r -> client.getUserInvites(r)));
        assertEquals("Left Door", new JSONObject(mine).getJSONObject("inviteList").getJSONObject("gdo1").getString("name"));

        ok(reply(r -> client.acceptUserInvite("gdo1", r)));
        Reply<List<TiWiDevice>> list = new Reply<>();
        client.getDevices(list, true);
        List<TiWiDevice> devices = ok(list);
        // After accepting, the guest sees only the invited opener.
        assertEquals(1, devices.size());
        assertEquals("gdo1", devices.get(0).getVarName());
    }

    @Test
    public void addsListsAndDeletesAnEmailDelivery() throws Exception {
        logIn();
        Map<String, Object> delivery = new java.util.HashMap<>();
        delivery.put("service", "email");
        delivery.put("token", "family@example.test");
        ok(reply(r -> client.addRegistration(delivery, r)));
        assertTrue(ok(reply(r -> client.getNotif(r, true))).contains("family@example.test"));

        ok(reply(r -> client.deleteEmailNotif("family@example.test", r, true)));
        assertEquals("[]", ok(reply(r -> client.getNotif(r, true))));
    }

    @Test
    public void aDoorCommandOverHttpIsLoggedInTheActivityLog() throws Exception {
        logIn();
        ok(reply(r -> client.setDoorState("gdo2", true, 1, 7, r)));
        // Waits until the cloud records doorState "1" so that the log entry exists before it is
        // read.
        await(() -> "1".equals(cloud.attribute("gdo2", "garageDoor_1", "doorState")));

        Reply<List<TiWiMessage>> log = new Reply<>();
        client.getMessages("gdo2", log, true);
        List<TiWiMessage> messages = ok(log);
        assertEquals("Door opened", messages.get(0).getName());
        assertEquals("gdo2", messages.get(0).targetVarName());

        ok(reply(r -> client.deleteMessages("gdo2", r, true)));
        Reply<List<TiWiMessage>> cleared = new Reply<>();
        client.getMessages("gdo2", cleared, true);
        assertTrue(ok(cleared).isEmpty());
    }

    @Test
    public void opensADoorOverTheSocketAndReceivesThePushedState() throws Exception {
        TiWiUser user = logIn();
        // A CopyOnWriteArrayList is used because the listener adds messages from the socket's
        // thread while the test streams the list; open is a one-element array so the listener can
        // set it.
        List<TiWiSocketResponse> messages = new CopyOnWriteArrayList<>();
        boolean[] open = {false};
        client.setSocketAddress(cloud.socketUrl());
        client.addSocketListener(new SocketListener() {
            @Override public void onTiwiSocketOpen(String response) { open[0] = true; }
            @Override public void onTiwiSocketClose(String reason) { }
            @Override public void onTiwiSocketError(String reason) { }
            @Override public void onTiwiSocketMessage(TiWiSocketResponse response) { messages.add(response); }
        });
        client.startSocketConnection();
        await(() -> open[0] && client.isSocketOpen());

        // Authenticates the socket with the user's varName and apiKey, then waits for the reply
        // bearing AUTHORIZATION_ID.
        client.sendMessage("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"srvWebSocketAuth\",\"params\":{\"varName\":\""
                + user.getVarName() + "\",\"apiKey\":\"" + user.getApiKey() + "\"}}");
        await(() -> messages.stream().anyMatch(m -> m.getId() == TiWiSocketResponse.AUTHORIZATION_ID));
        // Subscribes to gdo1's attribute updates and waits until some message names gdo1.
        client.sendMessage("{\"jsonrpc\":\"2.0\",\"method\":\"wskSubscribe\",\"params\":{\"topic\":\"gdo1.wskAttributeUpdateNtfy\"}}");
        await(() -> messages.stream().anyMatch(m -> m.getVarname().equals("gdo1")));

        // Once a push with state 1 has arrived, a push with state 3 must already be in the list as
        // well.
        client.sendMessage("{\"jsonrpc\":\"2.0\",\"method\":\"gdoModuleCommand\",\"params\":{\"msgType\":16,\"moduleType\":7,"
                + "\"portId\":1,\"moduleMsg\":{\"doorCommand\":1},\"topic\":\"gdo1\"}}");
        await(() -> messages.stream().anyMatch(m -> doorState(m) == 1));
        assertTrue(messages.stream().anyMatch(m -> doorState(m) == 3));
    }

    /** The garageDoor_1.doorState a pushed notification carries, or -1. */
    private static int doorState(TiWiSocketResponse message) {
        // Anything other than an attribute update gives -1 before a notification is built from it.
        if (!message.getMethod().equals("wskAttributeUpdateNtfy")) return -1;
        List<TiwiAttribute> door = new TiwiAttributeNotification(message.getVarname(), message)
                .getModuleResponseMap().get("garageDoor_1");
        if (door != null) for (TiwiAttribute a : door) if (a.getAttributeName().equals("doorState")) return a.getIntValue();
        return -1;
    }

    /**
     * Lets a lambda pass a Reply to a client method that takes ResponseObject<String>.
     */
    private interface Call {
        void send(ResponseObject<String> reply);
    }

    /**
     * Starts the call and returns at once without waiting; ok or await does the waiting.
     */
    private static Reply<String> reply(Call call) {
        Reply<String> reply = new Reply<>();
        call.send(reply);
        return reply;
    }
}
