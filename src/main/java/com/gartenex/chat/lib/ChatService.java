/*
 * Bound Android service that owns one XMPP TCP connection made with Smack, plus a timer that sends
 * presence. Clients bind, get the service through ChatServiceLocalBinder, call connectToChatServer
 * and then read the connection with getChatConnection. startAutoSendPresence needs
 * connectToChatServer to have run first, because its task reads the connection on every tick.
 * onDestroy frees ChatHandler resources, disconnects and cancels the timer, so neither outlives
 * the service.
 */
package com.gartenex.chat.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.ConnectionException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ChatService extends Service {

    /**
     * One binder is returned to every client; it hands back this service object itself, so only
     * clients in the same process can use it.
     */
    private final IBinder m_binder = new ChatServiceLocalBinder();
    private Timer m_timer;
    private XMPPTCPConnection m_xmppConnection;

    @Override
    public IBinder onBind(Intent arg0) {
        return m_binder;
    }

    @Override
    public int onStartCommand(Intent arg0, int arg1, int arg2) {
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    public class ChatServiceLocalBinder extends Binder {
        public ChatService getService() {
            return ChatService.this;
        }
    }

    @Override
    public void onDestroy() {
        // freeResources runs only when a connection exists and before disconnecting; a failed
        // disconnect is logged and the reference is still cleared.
        if (m_xmppConnection != null) {
            ChatHandler.getInstance().freeResources();
            try {
                m_xmppConnection.disconnect();
            } catch (NotConnectedException e) {
                e.printStackTrace();
            }
        }
        m_xmppConnection = null;
        if (m_timer != null) {
            m_timer.cancel();
        }
        super.onDestroy();
    }

    public XMPPTCPConnection getChatConnection() {
        return m_xmppConnection;
    }
    public void connectToChatServer(String hostUrl) throws ConnectionException, SmackException,
            IOException, XMPPException {
        // A live connection is reused, so repeat calls do nothing while connected; a null or
        // dropped one is replaced by a new connection.
        if (m_xmppConnection == null || (!m_xmppConnection.isConnected())) {
            Log.i("ChatClient", "hosturl: "+hostUrl);
            // Port 5222 is the standard XMPP client port; TLS is required, and Smack may reconnect
            // by itself after a drop.
            ConnectionConfiguration config = new ConnectionConfiguration(hostUrl, 5222);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            config.setReconnectionAllowed(true);
            m_xmppConnection = new XMPPTCPConnection(config);
            // Each failure is logged and rethrown unchanged, and ConnectionException is caught
            // before its superclass SmackException. The unconnected object stays assigned, so the
            // next call builds a fresh one.
            try {
                m_xmppConnection.connect();
            } catch (ConnectionException e2) {
                Log.i("ChatClientconnec", "connection exception");
                e2.printStackTrace();
                throw e2;
            } catch (SmackException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } catch (XMPPException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    public void startAutoSendPresence(int sec) {
        // Converts seconds to milliseconds; for example 30 gives 30000, used as both the first
        // delay and the period.
        int timeDelayInMilies =  sec * 1000;
        // Only the first call creates the timer; later calls keep the original period.
        if (m_timer == null) {
            TimerTask timertask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; while disconnected, presence is skipped
                    // rather than queued.
                    Presence presence = new Presence(Presence.Type.available);
                    if (m_xmppConnection.isConnected()) {
                        try {
                            m_xmppConnection.sendPacket(presence);
                        } catch (NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            m_timer = new Timer();
            m_timer.scheduleAtFixedRate(timertask, timeDelayInMilies, timeDelayInMilies);
        }
    }
}
