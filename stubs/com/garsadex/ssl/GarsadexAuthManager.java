// Replacement written for this project: the vendor VPN SDK's login, which no registry serves. It
// talks to the gateway at the URL's host and port (see gateway.StandInGateway for the exchange) on a
// background thread and answers the listener on the main looper.
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.SettingManager;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GarsadexAuthManager {

    private static final GarsadexAuthManager INSTANCE = new GarsadexAuthManager();

    private LoginResultListener listener;
    int timeoutMillis = 10000;

    public static GarsadexAuthManager getInstance() {
        return INSTANCE;
    }

    public void setLoginResultListener(LoginResultListener listener) throws SFException {
        if (listener == null) {
            throw new SFException("login result listener is null");
        }
        this.listener = listener;
    }

    public void setAuthConnectTimeOut(int seconds) {
        timeoutMillis = seconds * 1000;
    }

    public void startPasswordAuthLogin(Application application, Activity activity,
        IConstants.VPNMode mode, URL url, String user, String password) {
        LoginResultListener resultListener = listener;
        int timeout = timeoutMillis;
        new Thread(() -> {
            Runnable answer;
            try {
                String[] reply = request(url, timeout, "LOGIN", user, password);
                if ("OK".equals(reply[0]) && reply.length == 3) {
                    answer = () -> {
                        GarsadexAuthForward forward = GarsadexAuthForward.getInstance();
                        forward.setContext(application);
                        forward.setTicketInfo("auth.ticket.key", reply[1]);
                        forward.setTicketInfo("auth.ticketEnable.key", reply[2]);
                        SettingManager.getInstance().setGlobalValue("global_url", url.toString());
                        TicketAuthManager.getInstance().saveTicketInfo(true);
                        resultListener.onLoginSuccess();
                    };
                } else {
                    answer = () -> resultListener.onLoginFailed(ErrorCode.AUTH_REFUSED, reply[reply.length - 1]);
                }
            } catch (IOException e) {
                answer = () -> resultListener.onLoginFailed(ErrorCode.GATEWAY_UNREACHABLE,
                    "gateway unreachable: " + e.getMessage());
            }
            new Handler(Looper.getMainLooper()).post(answer);
        }, "vpn-login").start();
    }

    /** Sends one tab-separated request line to the gateway and returns the fields of its reply line. */
    static String[] request(URL url, int timeoutMillis, String... fields) throws IOException {
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.getHost(), port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(String.join("\t", fields) + "\n");
            out.flush();
            String reply = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (reply == null) {
                throw new EOFException("the gateway closed the connection");
            }
            return reply.split("\t", -1);
        }
    }
}
