/*
 * Exercises the self-update from the release feed to the installer. offer starts the app with a
 * feed and the release bytes served, then reaches the delayed check. archive sets what the package
 * manager reports for the download and for this app. update accepts the offer and lets the
 * download run. The tests check which feeds are offered, that a download failing its hash, signer
 * or build check is deleted with a toast, and that install waits for the unknown-sources
 * permission before giving UpdateProvider's URI to the installer.
 */
package com.melvania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The self-update: the release feed, the download and its checks, and the hand-over to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The release URL the app accepts; the feed tests vary its host, path and query.
     */
    static final String URL = "https://harborcopy.example/downloads/maple-ink-2.0.4.apk";
    /**
     * Served at the release path and hashed into the feed.
     */
    static final byte[] APK = "PK release 2.0.4".getBytes(StandardCharsets.US_ASCII);
    /**
     * Signature bytes; archive always gives the installed app OWN_SIGNER.
     */
    static final byte[] OWN_SIGNER = {1, 2, 3}, OTHER_SIGNER = {9, 9, 9};
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Test
    public void aNewerTrustedReleaseIsOffered() throws Exception {
        // Schema 1, build 204, the expected URL and the matching hash.
        offer(feed(1, 204, URL, sha256(APK)));
        AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maple Ink Studio 2.0.4", shadowOf(offered).getTitle());
        assertEquals("An update is available. Save unfinished work first.\n\nFaster bills.", shadowOf(offered).getMessage());
    }

    @Test
    public void otherFeedsOfferNothing() throws Exception {
        // The check after launch is the first of the six requests counted below.
        offer(feed(2, 204, URL, sha256(APK)));
        // Each feed breaks one rule: build 203, another host, a query string, a path outside
        // downloads, or a short hash.
        for (String feed : new String[] {feed(1, 203, URL, sha256(APK)), feed(1, 204, "https://mapleink.example/downloads/a.apk", sha256(APK)),
                feed(1, 204, URL + "?v=2", sha256(APK)), feed(1, 204, "https://harborcopy.example/files/a.apk", sha256(APK)), feed(1, 204, URL, "abc123")}) {
            TestSupport.served.put("/api/public/app-releases", feed.getBytes(StandardCharsets.UTF_8));
            // Runs the check directly; settle waits for its fetch.
            app.updater.check();
            TestSupport.settle(app);
        }
        // One fetch per feed shows every feed was read, so the missing dialog means each one was
        // refused.
        assertEquals(6, TestSupport.requested.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDownloadsAndVerifiesTheRelease() throws Exception {
        offer(feed(1, 204, URL, sha256(APK)));
        // Matching build and the app's own signer, so the download passes every check and stays in
        // the cache as ready.
        archive(204, OWN_SIGNER);
        update();
        assertEquals(new File(app.getCacheDir(), "release.apk"), app.updater.ready);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aDownloadThatFailsItsChecksIsDeletedAndTheAppStaysAsItIs() throws Exception {
        // The feed's hash does not match the served bytes.
        offer(feed(1, 204, URL, "0".repeat(64)));
        archive(204, OWN_SIGNER);
        update();
        assertRejected(1);
        // The next two downloads are started directly with this release, so only the archive info
        // changes between them.
        JSONObject release = new JSONObject(feed(1, 204, URL, sha256(APK))).getJSONObject("releases").getJSONObject("android");
        // Right hash, but a different signer.
        archive(204, OTHER_SIGNER);
        app.updater.download(release);
        assertRejected(2);
        // Right hash and signer, but build 205 where the feed says 204.
        archive(205, OWN_SIGNER);
        app.updater.download(release);
        assertRejected(3);
    }

    @Test
    public void installWaitsForThePermissionThenHandsTheInstallerTheVerifiedFile() throws Exception {
        offer(feed(1, 204, URL, sha256(APK)));
        archive(204, OWN_SIGNER);
        update();
        // Without the install permission, the app asks for it first.
        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow this app to install its update", shadowOf(allow).getTitle());
        TestSupport.click(allow);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.melvania.app", settings.getDataString());
        // The permission is granted outside the app; after a pause and resume the app checks again
        // and offers to install.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install the verified Maple Ink Studio update now?", shadowOf(prompt).getMessage());
        TestSupport.click(prompt);
        // The installer gets the provider URI, the archive MIME type and a read grant.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.melvania.app.updates/release.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver goes to UpdateProvider and must return exactly the
        // downloaded bytes.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {assertArrayEquals(APK, in.readAllBytes());}
    }

    /** Starts the app with this feed served and reaches the update check as the app does, after its first page. */
    void offer(String feed) throws Exception {
        // launch clears the served paths, so they are filled in after it.
        controller = TestSupport.launch();
        app = controller.get();
        TestSupport.served.put("/api/public/app-releases", feed.getBytes(StandardCharsets.UTF_8));
        TestSupport.served.put("/downloads/maple-ink-2.0.4.apk", APK);
        // The first finished page leads to the check; two idle seconds reach it, and settle runs
        // the fetch and shows the offer.
        shadowOf(app.web).getWebViewClient().onPageFinished(app.web, "https://harborcopy.example/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.settle(app);
    }

    void update() throws Exception {
        // Accepts the latest dialog, which is the offer, and waits for the download.
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.settle(app);
    }

    void assertRejected(int toasts) throws Exception {
        // Toast counts add up across calls within one test, hence 1, 2 and 3.
        TestSupport.settle(app);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("Update could not be verified or installed. Your current app is unchanged.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getCacheDir(), "release.apk").exists());
        assertNull(app.updater.ready);
    }

    /** What the package manager reads from the downloaded archive, and this app's own signer. */
    void archive(long build, byte[] signer) {
        // Must carry this app's package name.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.melvania.app";
        archive.setLongVersionCode(build);
        archive.signingInfo = signing(signer);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "release.apk").getPath(), archive);
        // The installed app's signer is set again on every call, so only the archive's signer
        // varies.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.melvania.app").signingInfo = signing(OWN_SIGNER);
    }

    static SigningInfo signing(byte[] signer) {
        // Builds a SigningInfo through Robolectric that holds exactly one signature.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    static String feed(int schema, long build, String url, String sha256) {
        // Schema, version 2.0.4, build, URL, hash, and fixed notes that appear in the offer's
        // message.
        return "{\"schemaVersion\":" + schema + ",\"releases\":{\"android\":{\"version\":\"2.0.4\",\"build\":" + build + ",\"url\":\"" + url
                + "\",\"sha256\":\"" + sha256 + "\",\"notes\":\"Faster bills.\"}}}";
    }

    static String sha256(byte[] data) throws Exception {
        // Lower-case hex of 64 characters, the form the feed carries.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
