package it.albetec.mvp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import it.albetec.stubs.DiagnosticHubStub;
import it.albetec.stubs.GeocodingStub;
import it.albetec.stubs.TeamServerStub;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the launcher and the tests: the stand-ins from stubs/ on free local ports,
 * the settings pointed at them, WorkManager's startup provider and a working network.
 */
final class StandIns {
    static final String HUB_TOKEN = "local-hub-token-0123456789abcdef";
    static TeamServerStub teamServer;
    static DiagnosticHubStub hub;
    static GeocodingStub geocoding;

    private StandIns() {
    }

    /** Starts them once per class loader (Robolectric sandbox); the settings always point here. */
    static synchronized void start() throws Exception {
        if (teamServer == null) {
            teamServer = TeamServerStub.start(0, Paths.get("stubs/data/team-seed.json"));
            hub = DiagnosticHubStub.start(0, HUB_TOKEN, Paths.get("target/tls/localhost.p12"), "changeit".toCharArray());
            geocoding = GeocodingStub.start(0, Paths.get("stubs/data/places.json"));
        }
        System.setProperty("albetec.api.url", teamServer.baseUrl());
        System.setProperty("albetec.diagnostics.url", hub.baseUrl());
        System.setProperty("albetec.diagnostics.token", HUB_TOKEN);
        System.setProperty("albetec.geocoding.url", geocoding.searchUrl());
    }

    /** What Android does for the app at start: WorkManager's startup provider runs. */
    static void startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider.class, "it.albetec.mvp.androidx-startup");
    }

    /** Gives the active network INTERNET and VALIDATED, and tells the registered callbacks. */
    static void connectNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(manager);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadowCapabilities = shadowOf(capabilities);
        shadowCapabilities.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadow.setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /** Lets the app's network threads answer and runs what they post to the main thread. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** The view and all its descendants, depth first. */
    static List<View> views(View root) {
        List<View> result = new ArrayList<>();
        result.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) result.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return result;
    }

    /** Clicks the first clickable view that shows exactly this text or holds it; false if none. */
    static boolean tap(Activity activity, String label) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (!(view instanceof TextView) || !view.isShown() || !label.contentEquals(((TextView) view).getText())) continue;
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.isClickable()) {
                    target.performClick();
                    return true;
                }
            }
        }
        return false;
    }
}
