package com.melvania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.webkit.WebViewCompat;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does, and serves harborcopy.example and mapleink.example (mapped to
 * 127.0.0.1 by the hosts file in surefire's argLine) over HTTPS on 127.0.0.1:443, with a test
 * certificate that this JVM trusts. A path that nothing serves answers 404.
 */
final class TestSupport {
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    static final List<String> requested = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    private TestSupport() {}

    /** MainActivity as the launcher intent that the package manager resolves starts it. */
    static ActivityController<MainActivity> launch() throws Exception {
        served.clear();
        requested.clear();
        if (server == null) serve();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melvania.app");
        if (!MainActivity.class.getName().equals(launcher.getComponent().getClassName())) throw new AssertionError(launcher);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Lets the app's io worker finish, then runs what it posted to the main thread. */
    static void settle(MainActivity activity) throws Exception {
        activity.io.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The object that the app's bridge registration gave the page under "RphNative". */
    static WebViewCompat.MessageChannel bridge(MainActivity activity) {
        return (WebViewCompat.MessageChannel) shadowOf(activity.web).getJavascriptInterface("RphNative");
    }

    /** Taps the dialog's positive button and lets its listener run. */
    static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void serve() throws Exception {
        File store = new File("target/test-tls.p12");
        store.delete();
        if (new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "sites", "-dname", "CN=harborcopy.example", "-ext", "SAN=dns:harborcopy.example,dns:mapleink.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {keys.load(in, "changeit".toCharArray());}
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "changeit".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = served.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
