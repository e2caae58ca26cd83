package com.taltavel.luckbaby.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.taltavel.luckbaby.BabyApplication;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ClientSockThreadTest {

    @Test
    public void connectsToTheAddressItIsGivenOffTheCallersThreadAndLogsIn() throws Exception {
        StandIn.ensureRunning();
        StandIn.setUser("13800000471", "pwd", "123456");
        BabyApplication.uid = "13800000471";
        BabyApplication.pwd = "123456";
        JSONObject address = new JSONObject(new JSONObject(StandIn.call("appVersion/getRealIp.do", null, null))
                .getString("data"));
        // an address kept from another session must not be the one used
        IPList._ip = "0.0.0.0";
        IPList._Port = 9;

        final LinkedBlockingQueue<Thread> connectedOn = new LinkedBlockingQueue<>();
        ClientSockThread socket = new ClientSockThread(RuntimeEnvironment.getApplication());
        socket.SetInterface(new MasCtrlcmdHandler() {
            @Override
            public int LoginSuccess(int loginFail) {
                return 0;
            }

            @Override
            public int ResetToco() {
                return 0;
            }

            @Override
            public void FhrDataLoss(String lossIndex) {
            }

            @Override
            public void SetNetstat(int nStat) {
                if (nStat == 200) {
                    connectedOn.add(Thread.currentThread());
                }
            }
        });
        socket.setIpAndPort(address.getString("realIp"), Integer.parseInt(address.getString("realPort")));

        Thread connector = connectedOn.poll(10, TimeUnit.SECONDS);
        assertNotNull("not connected", connector);
        assertNotSame(Thread.currentThread(), connector);
        byte[] reply = new byte[1024];
        int n = socket.MyRecv(reply);
        String login = new String(reply, 0, n, "UTF-8");
        assertTrue(login, login.startsWith("@L$login "));
        assertEquals("0", new JSONObject(login.substring(9, login.indexOf("*$&#"))).getString("errmsg"));
        socket.UnInit();
    }
}
