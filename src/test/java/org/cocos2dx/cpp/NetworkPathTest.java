/*
 * Simulates default-network changes through Robolectric's ShadowConnectivityManager and checks two
 * effects of AppActivity's network handling. The first is the path state sent to the native side,
 * recorded by ShadowAppActivity as "path:true" or "path:false". The second is the network bound
 * for the process. The main looper is advanced in measured steps with idle, so posted and delayed
 * re-checks run at known times. switchTo installs an active network with capabilities, which also
 * fires onCapabilitiesChanged on the registered callbacks.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 2: changes of the default network reach the process binding and the C++ side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class NetworkPathTest {
    private ConnectivityManager cm;
    private ShadowConnectivityManager shadowCm;

    @Before
    public void start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowCm = shadowOf(cm);
        // Runs the start-up reports first, so the cleared list holds only what each test causes.
        idle(40);
        ShadowAppActivity.calls.clear();
    }

    @Test
    public void lostThenGainedPathIsReportedAndBound() {
        Network old = cm.getActiveNetwork();
        // Clearing the active network info makes any later re-check find no network.
        shadowCm.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : shadowCm.getNetworkCallbacks()) cb.onLost(old);
        idle(40);
        // Within 40 ms the loss is reported once and the process binding is released.
        assertEquals(List.of("path:false"), ShadowAppActivity.calls);
        assertEquals(null, cm.getBoundNetworkForProcess());
        // After another 500 ms a delayed re-check reports the still-missing path a second time.
        idle(500);
        assertEquals(List.of("path:false", "path:false"), ShadowAppActivity.calls);

        Network wifi = switchTo(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, true);
        idle(40);
        // Index 2 follows the two "path:false" entries, so a network gain is reported and bound.
        assertEquals("path:true", ShadowAppActivity.calls.get(2));
        assertEquals(wifi, cm.getBoundNetworkForProcess());

        // Unbinding by hand and then calling bindToDefaultNetwork shows the binding can be
        // restored on demand.
        cm.bindProcessToNetwork(null);
        AppActivity.bindToDefaultNetwork();
        assertEquals(wifi, cm.getBoundNetworkForProcess());
    }

    @Test
    public void unvalidatedCellularIsEvaluatedAgain() {
        switchTo(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, true);
        idle(40);
        ShadowAppActivity.calls.clear();

        Network cell = switchTo(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, false);
        idle(40);
        // An unvalidated cellular network is still reported as a path and is bound at once.
        assertEquals(List.of("path:true"), ShadowAppActivity.calls);
        assertEquals(cell, cm.getBoundNetworkForProcess());

        shadowCm.setNetworkCallbacksEnabled(false); // validated with no callback: only the retry sees it
        shadowCm.setNetworkCapabilities(cell, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, true));
        // 450 ms plus 40 ms of slack lets the timed re-check for the unvalidated network run and
        // report the path again.
        idle(450 + 40);
        assertEquals(List.of("path:true", "path:true"), ShadowAppActivity.calls);
    }

    private Network switchTo(int type, int transport, boolean validated) {
        shadowCm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        Network net = cm.getActiveNetwork();
        shadowCm.setNetworkCapabilities(net, capabilities(transport, validated)); // calls onCapabilitiesChanged
        return net;
    }

    /**
     * Every network built here has INTERNET; VALIDATED is added only when asked for.
     */
    private static NetworkCapabilities capabilities(int transport, boolean validated) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }

    private static void idle(long ms) {
        // idleFor advances the looper clock, running every task posted with a delay up to that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
