/*
 * Keeps ticket login state for the VPN SDK in a process-wide singleton: the VPN address, the
 * ticket code and an enable flag, backed by a private SharedPreferences file. init loads the
 * stored values and decrypts the code through VpnCommon. saveTicketInfo refreshes them from the
 * SDK and can write them back with the code encrypted, and clearTicketInfo wipes both memory and
 * the file. The mInited flag decides whether ticketAuthAvailable must load from the preferences
 * first.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.SettingManager;

public class TicketAuthManager {

    private static final String TAG = "TicketAuthManager";

    private static final String TICKET_SP_NAME = "ticketInfo";
    private static final String TICKET_CODE = "ticketCode";
    private static final String TICKET_ENABLE = "ticketEnable";
    private static final String TICKET_VPN_ADDRESS = "ticketVpnAddress";
    private static final String SSL_ALGOR = "sslALgor";
    private static final String CIPHER_SUITE = "sslCipherSuite";
    private static final String GM_VERSION = "gmVersion";
    private Context mContext = null;
    /**
     * Set true by init and saveTicketInfo and false by clearTicketInfo, so after a clear the next
     * ticketAuthAvailable reloads from the now-empty file.
     */
    private boolean mInited = false;
    //认证后的VPNAddress
    private String mVpnAddress = null;
    //认证返回的ticketCode
    private String mTicketCode = null;
    //是否使用ticket认证
    private boolean mTicketEnable = false;

    private TicketAuthManager(){

    }

    public static TicketAuthManager getInstance(){
        return SingletonHolder.INSTANCE;
    }


    public void init(Context context){
        mInited = true;
        // Keeps the application context rather than the caller's, so the singleton holds no
        // reference to an Activity.
        mContext = context.getApplicationContext();
        SharedPreferences sp = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
        mVpnAddress = sp.getString(TICKET_VPN_ADDRESS, "");
        mTicketEnable = sp.getBoolean(TICKET_ENABLE, false);
        String encodeStr = sp.getString(TICKET_CODE, "");
        // An empty or missing stored code leaves mTicketCode unchanged (null on first load).
        if(!TextUtils.isEmpty(encodeStr)){
            mTicketCode = VpnCommon.decryptInfo(encodeStr, mContext);
        }
    }


    public void clearTicketInfo(){
        mInited = false;
        mTicketEnable = false;
        mVpnAddress = null;
        mTicketCode = null;
        if(mContext != null){
            SharedPreferences sp = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
            // Uses the synchronous commit, unlike the apply in saveTicketInfo; with no context
            // yet, only the in-memory fields are reset.
            sp.edit().clear().commit();
        }
    }


    /**
     * Always refreshes the in-memory values from the SDK, which ticketAuthAvailable then uses
     * instead of loading the preferences. Ticket auth is enabled only when the
     * value is exactly "1". Disk writes use apply and are asynchronous.
     */
    public void saveTicketInfo(boolean persistent){
        Log.info(TAG, "save ticket info");
        mTicketCode = GarsadexAuthForward.getInstance().getTicketInfo("auth.ticket.key");
        mVpnAddress = (String) SettingManager.getInstance().getGlobalValue("global_url");
        mTicketEnable = "1".equals(GarsadexAuthForward.getInstance().getTicketInfo("auth.ticketEnable.key"));
        mInited = true;
        if(persistent){//需要持久化
            if(mContext == null){
                // Falls back to the SDK's context when init never ran; if that is also null, the
                // values stay in memory only.
                mContext = GarsadexAuthForward.getInstance().getContext();
            }
            if(mContext != null){
                SharedPreferences sp = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sp.edit();
                String enCodeStr = VpnCommon.encryptInfo(mTicketCode, mContext);
                spEditor.putString(TICKET_VPN_ADDRESS, mVpnAddress);
                spEditor.putBoolean(TICKET_ENABLE, mTicketEnable);
                spEditor.putString(TICKET_CODE, enCodeStr);
                spEditor.apply();
            }
        }
    }


    public String getmVpnAddress() {
        return mVpnAddress;
    }

    public String getmTicketCode() {
        return mTicketCode;
    }

    public boolean ismTicketEnable() {
        return mTicketEnable;
    }


    /**
     * Returns true only when the address and ticket code are both non-empty and ticket auth is
     * enabled. Stored values are loaded on the first call if neither init nor saveTicketInfo ran.
     */
    public boolean ticketAuthAvailable(Context context){
        // The context is used only when nothing has been loaded or saved since start or since the
        // last clear.
        if(!mInited){
            init(context);
        }
        if(TextUtils.isEmpty(mVpnAddress)) {
            Log.error(TAG, "VpnAddress is empty");
        }else if(TextUtils.isEmpty(mTicketCode)){
            Log.error(TAG, "mTicketCode is empty");
        }else{
            // Example: address and code both non-empty but the stored flag false gives false.
            return mTicketEnable;
        }
        return false;
    }






    /**
     * Holder-class idiom: INSTANCE is created on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        public static final TicketAuthManager INSTANCE = new TicketAuthManager();
    }
}
