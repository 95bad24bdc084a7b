/*
 * Runs the GarsadexVpn Cordova plugin under Robolectric the way an app does: plugin entries come
 * from plugin.xml, actions go through PluginManager.exec, and a loopback StandInGateway with the
 * single account alice/secret plays the VPN gateway. A mocked web view collects every PluginResult
 * into results, and awaitResult pumps the main looper until one arrives, taking them oldest first.
 * Each test checks the result status together with the gateway's open sessions and the
 * "ticketInfo" preferences the ticket store writes. Connect only goes on once its permissions are
 * held, either granted up front or answered through answerPermissionRequest.
 */
package com.garmelio.sangforvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.garsadex.ssl.TicketAuthManager;

import gateway.StandInGateway;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/** Runs the plugin in its host as an app does: registered from plugin.xml, called through PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginGarmelioGarsadexVpnTest {

    /**
     * getStatus() returns the status as an int, so the enum ordinals are kept here to compare
     * against.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * The mocked web view appends each result in the order it is sent, and awaitResult removes
     * from the front, so each exec is matched with its own reply.
     */
    final List<PluginResult> results = new ArrayList<>();
    Activity activity;
    CordovaInterfaceImpl cordovaInterface;
    PluginManager pluginManager;
    StandInGateway gateway;

    @Before
    public void startAppAndGateway() throws Exception {
        // setup() takes the activity through create, start and resume, so it is a live activity
        // that permission requests can go through.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordovaInterface = new CordovaInterfaceImpl(activity);
        CordovaWebView webView = mock(CordovaWebView.class);
        // Captures every result whatever its callback id, instead of delivering it to JavaScript.
        doAnswer(call -> results.add(call.getArgument(0))).when(webView).sendPluginResult(any(), anyString());
        ConfigXmlParser config = new ConfigXmlParser();
        // The path is relative, so the tests must run from the directory that holds plugin.xml.
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            config.parse(xml);
        }
        // The plugin is looked up later under the name plugin.xml declares for it, "GarsadexVpn".
        pluginManager = new PluginManager(webView, cordovaInterface, config.getPluginEntries());
        // Port 0 lets the system choose a free port, and true makes every successful login grant
        // ticket login (reply flag 1).
        gateway = new StandInGateway(0, Map.of("alice", "secret"), true);
        // each test is a new app process: the SDK's singleton ticket store starts on this app
        TicketAuthManager.getInstance().init(activity);
    }

    @After
    public void stopGateway() throws Exception {
        // Closing the server ends the gateway's accept loop, and later connects to its port are
        // refused.
        gateway.close();
    }

    String[] permissions() {
        // Reads the plugin's own permission list so that the tests grant or answer exactly what it
        // asks for.
        return ((CordovaPluginGarmelioGarsadexVpn) pluginManager.getPlugin("GarsadexVpn")).permissions;
    }

    void grantPermissions() {
        // With the permissions already held, the plugin's check passes and connect never has to
        // ask.
        shadowOf(activity.getApplication()).grantPermissions(permissions());
    }

    void requestConnect(int port, String password) throws Exception {
        JSONObject options = new JSONObject().put("ip", "127.0.0.1").put("port", port)
            .put("user", "alice").put("password", password);
        // The arguments are a JSON array whose first element is the options object; the callback
        // id is unused because the mock ignores it.
        pluginManager.exec("GarsadexVpn", "connect", "connect", new JSONArray().put(options).toString());
    }

    PluginResult connect(int port, String password) throws Exception {
        requestConnect(port, password);
        return awaitResult();
    }

    PluginResult awaitResult() throws InterruptedException {
        // Returns only once a result has been queued; otherwise await's assertion fails the test.
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about 5 s. Idling the main looper runs runnables
        // posted to it, such as the login answer, so the condition can come true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectWithTheRightPasswordLogsIn() throws Exception {
        grantPermissions();
        assertEquals(OK, connect(gateway.getPort(), "secret").getStatus());
        assertEquals(1, gateway.sessions().size());
    }

    @Test
    public void connectFailuresReachJavaScriptAsErrors() throws Exception {
        grantPermissions();
        PluginResult refused = connect(gateway.getPort(), "wrong");
        assertEquals(ERROR, refused.getStatus());
        // The message is the gateway's DENIED reason, passed through unchanged.
        assertEquals("invalid user name or password", refused.getStrMessage());

        gateway.close();
        // With the server closed, the socket connect is refused, so login fails before any session
        // exists.
        assertEquals(ERROR, connect(gateway.getPort(), "secret").getStatus());
        assertTrue(gateway.sessions().isEmpty());

        // an IPv6 address without brackets makes no URL
        pluginManager.exec("GarsadexVpn", "connect", "connect",
            "[{\"ip\": \"::1\", \"port\": 443, \"user\": \"alice\", \"password\": \"secret\"}]");
        assertEquals(ERROR, awaitResult().getStatus());
    }

    @Test
    public void permissionAnswerDecidesWhetherConnectGoesOn() throws Exception {
        String[] permissions = permissions();
        int[] answers = new int[permissions.length];
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the last permission
        // is denied. With three permissions the answers are {0, 0, -1}.
        answers[answers.length - 1] = PackageManager.PERMISSION_DENIED;
        requestConnect(gateway.getPort(), "secret");
        answerPermissionRequest(permissions, answers);
        // Denying one permission is expected to end connect with ILLEGAL_ACCESS_EXCEPTION and no
        // login.
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), awaitResult().getStatus());
        assertTrue(gateway.sessions().isEmpty());

        answers[answers.length - 1] = PackageManager.PERMISSION_GRANTED;
        requestConnect(gateway.getPort(), "secret");
        answerPermissionRequest(permissions, answers);
        assertEquals(OK, awaitResult().getStatus());
        assertEquals(1, gateway.sessions().size());
    }

    void answerPermissionRequest(String[] permissions, int[] answers) throws Exception {
        // Feeds the answers back through CordovaInterfaceImpl with the request code the activity
        // last asked with, so they reach the plugin's pending request.
        cordovaInterface.onRequestPermissionResult(
            shadowOf(activity).getLastRequestedPermission().requestCode, permissions, answers);
    }

    SharedPreferences ticketPreferences() {
        return activity.getApplication().getSharedPreferences("ticketInfo", Context.MODE_PRIVATE);
    }

    @Test
    public void disconnectEndsTheSessionAndClearsTheTicket() throws Exception {
        grantPermissions();
        connect(gateway.getPort(), "secret");
        pluginManager.exec("GarsadexVpn", "disconnect", "disconnect", "[]");
        assertEquals(OK, awaitResult().getStatus());
        // Logout is sent on a background thread, so this waits for the session to close rather
        // than checking once.
        await(() -> gateway.sessions().isEmpty());
        assertTrue(ticketPreferences().getAll().isEmpty());
        assertFalse(TicketAuthManager.getInstance().ticketAuthAvailable(activity));
    }

    @Test
    public void ticketStoreKeepsTheGatewaysTicketEncrypted() throws Exception {
        grantPermissions();
        connect(gateway.getPort(), "secret");
        // The gateway holds exactly one session here, and its key is the ticket it issued.
        String ticket = gateway.sessions().iterator().next();
        // The stored gateway address is an https URL built from the connect ip and port.
        assertEquals("https://127.0.0.1:" + gateway.getPort(), ticketPreferences().getString("ticketVpnAddress", null));
        // The default is the plain ticket, so a missing key also makes the next assertion fail:
        // the stored code must exist and differ from the ticket.
        String code = ticketPreferences().getString("ticketCode", ticket);
        assertNotEquals(ticket, code);
        TicketAuthManager store = TicketAuthManager.getInstance();
        // Re-initialising reads the stored code back from the preferences and decrypts it.
        store.init(activity);
        assertEquals(ticket, store.getmTicketCode());
        assertTrue(store.ticketAuthAvailable(activity));

        // This gateway replies with flag 0, so after a login there the store reports that ticket
        // login is unavailable.
        try (StandInGateway noTicketLogin = new StandInGateway(0, Map.of("alice", "secret"), false)) {
            connect(noTicketLogin.getPort(), "secret");
            assertFalse(store.ticketAuthAvailable(activity));
        }
    }
}
