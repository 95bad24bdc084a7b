/*
 * Bridges the JavaScript actions "connect" and "disconnect" to a VPN SDK's password login and
 * logout. execute stores the action, arguments and callback in fields, then runs doAction at once
 * if every listed permission is granted, or requests them and resumes in
 * onRequestPermissionResult. On connect, setArgs copies host, port, user and password into static
 * fields, and initVpn starts the SDK login on the UI thread. The SDK reports back through the
 * LoginResultListener methods, which complete whichever callback the latest execute stored.
 * Permission checks and requests go through reflection on CordovaInterface, and a missing method
 * counts as granted.
 */
package com.garmelio.sangforvpn;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.BaseMessage;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.LoginResultListener;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.GarsadexAuth;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.common.ErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CordovaPluginGarmelioGarsadexVpn extends CordovaPlugin implements LoginResultListener {

    /**
     * Matched with a case-sensitive equals against the action string from JavaScript; any other
     * action is accepted but does nothing.
     */
    private static final String CONNECT = "connect";
    private static final String DISCONNECT = "disconnect";

    /**
     * Static, so these connection values are shared by every instance of the plugin and hold
     * whatever the last successful setArgs wrote until initVpn reads them on the UI thread.
     */
    private static String VPN_IP = "";          //VPN地址
    private static int VPN_PORT = 443;//VPN端口
    private static String USER_NAME = "";   //用户登录名
    private static String USER_PASSWD = "";    //用户登录密码
    private static String HTTP_RES = "";
    private static String TAG = "GarsadexVpn";

    private int AUTH_MODULE = 1;
    /**
     * Every entry must be granted before doAction runs; if any one is missing, the whole array is
     * requested again.
     */
    String permissions[] = {Manifest.permission.INTERNET,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_PHONE_STATE};

        /**
         * Set on each execute and read later by doAction, setArgs, initVpn and the listener
         * callbacks, so a new call replaces the callback that a pending login will complete.
         */
        Activity activity;
        protected String action;
        protected JSONArray args;
        protected CallbackContext callbackContext;

        @Override
        public void initialize(CordovaInterface cordova, CordovaWebView webView) {
            super.initialize(cordova, webView);
        }

        /**
         * 检查是否已获得所有权限
         */
        @Override
        public boolean hasPermisssion() {
            // Stops at the first permission not granted; because ret starts false, an empty array
            // would also yield false.
            boolean ret = false;

            // Check all required permissions
            for (String p : permissions) {
                ret = hasPermission(this, p);
                if (!ret) {
                    break;
                }
            }

            return ret;
        }

        @Override
        public void onRequestPermissionResult(int idx, String[] perms, int[] results)
            throws JSONException {

            // Stays silent when no execute has stored a callback yet; a single denied result fails
            // the whole call and drops the stored action.
            if (callbackContext != null) {
                for (int r : results) {
                    if (r == PackageManager.PERMISSION_DENIED) {
                        LOG.d(TAG, "Permission Denied!");
                        callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION));
                        return;
                    }
                }
                doAction();
            }
        }

        @Override
        public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
            // Captured on every call because initVpn and logout post their work through this
            // activity.
            this.activity = this.cordova.getActivity();
            this.action = action;
            this.args = args;
            this.callbackContext = callbackContext;

            if (this.hasPermisssion()) {
                doAction();
            } else {
                // Uses request code 0; the answer comes back through onRequestPermissionResult,
                // either later from the host or at once from deliverPermissionResult when the
                // reflective method is missing.
                requestPermissions(this, 0, permissions);
            }

            // Always reports the action as handled; the real result reaches JavaScript later
            // through callbackContext.
            return true;
        }

        /**
         * 根据传进来的action执行相应的动作
         */
        private void doAction() {

            // The login starts only when setArgs parsed every field; otherwise setArgs has already
            // sent the error.
            if (this.action.equals(CONNECT)) {
                if (setArgs(this.args)) {
                    this.initVpnModule();
                }
            } else if (this.action.equals(DISCONNECT)) {
                this.logout();
            }
        }

        /**
         * 设置参数
         */
        private boolean setArgs(JSONArray args) {
            // Keys are read in order (ip, port, user, password), so a missing later key leaves
            // earlier static fields already overwritten; getInt also accepts a numeric string,
            // e.g. "8443" becomes 8443.
            try {
                // Expects the first argument to be an object with ip, port, user and password. If
                // a key is missing, JavaScript gets the error and no login starts.
                JSONObject obj = args.optJSONObject(0);
                VPN_IP = obj.getString("ip");
                VPN_PORT = obj.getInt("port");
                USER_NAME = obj.getString("user");
                USER_PASSWD = obj.getString("password");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                return false;
            }
        }

        /**
         * Only posts the work, so execute returns before the SDK login begins.
         */
        public void initVpnModule() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initVpn();
                }
            });
        }

        public void logout() {
            // Kept here, as a later execute replaces callbackContext before this runs.
            final CallbackContext disconnectCallback = callbackContext;
            // The success callback is sent right after vpnLogout returns without throwing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GarsadexAuth.getInstance().vpnLogout();
                    disconnectCallback.success();
                }
            });
        }

        /**
         * 初始化深信服VPN SDK
         *
         */

        public void initVpn() {
            // Catches, among others, a MalformedURLException from building the URL and any SDK
            // exception, and reports the message to the current callback.
            try {
                activity.getIntent();
                //初始化VPN连接管理对象
                GarsadexAuthManager mSFManager = GarsadexAuthManager.getInstance();

                // 设置VPN登录结果监听器
                try {
                    // A failure to register the listener is only logged; the login still proceeds.
                    mSFManager.setLoginResultListener(this);
                } catch (SFException e) {
                    Log.info(TAG, "SFException:%s", e);
                }
                //设置超时时间,单位秒
                mSFManager.setAuthConnectTimeOut(8);
                //启动密码认证流程
                mSFManager.startPasswordAuthLogin(activity.getApplication(),
                    activity,
                    //VPN工作模式，EASYAPP:易应用模式
                    IConstants.VPNMode.EASYAPP,
                    //VPN设备地址
                    new URL("https://" + VPN_IP + ":" + VPN_PORT),
                    //用户名
                    USER_NAME,
                    //密码
                    USER_PASSWD
                );

            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        }

        @Override
        public void onLoginFailed(ErrorCode errorCode, String message) {
            // Both this and onLoginSuccess complete the callback field, i.e. the one from the most
            // recent execute.
            callbackContext.error(message);
        }

        @Override
        public void onLoginProcess(int e, BaseMessage b) {

        }

        @Override
        public void onLoginSuccess() {
            callbackContext.success();
        }

        /**
         * Convenience wrapper that wraps one permission in an array.
         */
        public static void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
            requestPermissions(plugin, requestCode, new String[]{permission});
        }

        /**
         * Looks up requestPermissions on CordovaInterface by reflection; if access or invocation
         * fails, it only logs, and onRequestPermissionResult is not called for that request.
         */
        public static void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
            try {
                Method requestPermission = CordovaInterface.class
                    .getDeclaredMethod("requestPermissions", CordovaPlugin.class, int.class, String[].class);

                // The plugin's cordova field is the receiver; the plugin itself is passed so the
                // host routes the result back to it.
                requestPermission.invoke(plugin.cordova, plugin, requestCode, permissions);
            } catch (NoSuchMethodException noSuchMethodException) {
                //The method is missing, so all permissions are reported as granted
                LOG.d(TAG, "No need to request permissions " + Arrays.toString(permissions));
                deliverPermissionResult(plugin, requestCode, permissions);
            } catch (IllegalAccessException illegalAccessException) {
                LOG.e(TAG, "IllegalAccessException when requesting permissions " + Arrays.toString(permissions), illegalAccessException);
            } catch (InvocationTargetException invocationTargetException) {
                LOG.e(TAG, "invocationTargetException when requesting permissions " + Arrays.toString(permissions), invocationTargetException);
            }
        }

        /**
         * Returns the host's answer unboxed; a missing method means granted (true), while access
         * or invocation failures return false.
         */
        public static boolean hasPermission(CordovaPlugin plugin, String permission) {
            try {
                Method hasPermission = CordovaInterface.class
                    .getDeclaredMethod("hasPermission", String.class);

                return (boolean) hasPermission.invoke(plugin.cordova, permission);
            } catch (NoSuchMethodException noSuchMethodException) {
                //The method is missing, so the permission is treated as granted
                LOG.d(TAG, "No need to check for permission " + permission);
                return true;
            } catch (IllegalAccessException illegalAccessException) {
                LOG.e(TAG, "IllegalAccessException when checking permission " + permission, illegalAccessException);
            } catch (InvocationTargetException invocationTargetException) {
                LOG.e(TAG, "invocationTargetException when checking permission " + permission, invocationTargetException);
            }
            return false;
        }

        /**
         * Stands in for the host's permission answer by reporting every requested permission as
         * granted under the same request code.
         */
        private static void deliverPermissionResult(CordovaPlugin plugin, int requestCode, String[] permissions) {
            //Create a int[] of granted permissions
            int[] requestResults = new int[permissions.length];
            //Fill the array with granted -> 0 is granted
            Arrays.fill(requestResults, PackageManager.PERMISSION_GRANTED);
            try {
                // The lookup is on CordovaPlugin, but invoke dispatches to the plugin's own
                // override, so the stored action runs through the normal result path.
                Method onRequestPermissionResult = CordovaPlugin.class.getDeclaredMethod("onRequestPermissionResult", new Class[]{int.class, String[].class, int[].class});
                onRequestPermissionResult.invoke(plugin, requestCode, permissions, requestResults);
            } catch (NoSuchMethodException e) {
                LOG.e(TAG, "NoSuchMethodException when delivering permissions results", e);
            } catch (IllegalAccessException e) {
                LOG.e(TAG, "IllegalAccessException when delivering permissions results", e);
            } catch (InvocationTargetException e) {
                LOG.e(TAG, "InvocationTargetException when delivering permissions results", e);
            }
        }

}
