/*
 * Tests the app update API. checkAppUpdate compares the installed version with the one the local
 * backend offers. downloadAppUpdate fetches the APK into the files directory, checks its size, and
 * announces success or failure with a broadcast. Other tests point the stage at an unreachable
 * address to see the error reported to the event stream, stall a throwaway server to reach the
 * download read timeout, and build BillingManager directly to see which leftover APK it deletes.
 * installBroadcasts filters the recorded broadcasts by action and task type.
 */
package com.melravo.pras.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.melravo.pras.sdk.network.models.AppUpdateDto;
import com.melravo.pras.sdk.network.models.DownloadApkResult;
import com.melravo.pras.sdk.network.models.WebStage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.BillingManager;
import app.update.DownloadManager;
import app.update.ResultCode;
import app.update.WebStageController;

/** The update check and the update download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApiTest extends SdkTestBase {

    @Test
    public void checkFindsTheStandInsVersionOnlyWhenNewer() {
        // Installed version 5 is older than the backend's version 7, so an update is offered with
        // name 1.0.7 and code 7.
        installApp(5);
        PrasSDK sdk = create("test", "user-1");
        Bundle available = answer(sdk::checkAppUpdate);
        assertEquals(0, available.getInt("RESPONSE_CODE"));
        assertEquals(1, available.getInt("UPDATE_AVAILABLE"));
        assertEquals("1.0.7", available.getString("APP_UPDATE_VERSION_NAME"));
        assertEquals(7, available.getInt("APP_UPDATE_VERSION_CODE"));

        installApp(7);
        // A fresh SDK is created after reinstalling at version 7; equal versions give
        // UPDATE_AVAILABLE 0.
        Bundle upToDate = answer(create("test", "user-1")::checkAppUpdate);
        assertEquals(0, upToDate.getInt("RESPONSE_CODE"));
        assertEquals(0, upToDate.getInt("UPDATE_AVAILABLE"));
    }

    @Test
    public void checkTransportErrorAnswersErrorAndReportsIt() throws Exception {
        PrasSDK sdk = create("test", "user-1");
        // The held stage is replaced by one whose prasServiceUrl refuses connections, so the check
        // fails in transport.
        WebStageController.instance.stage = new WebStage(new JSONObject("{prasServiceUrl:'http://127.0.0.1:1'}"));
        assertEquals(6, answer(sdk::checkAppUpdate).getInt("RESPONSE_CODE"));
        // Events are sent in batches, so the looper clock is advanced past the batch timeout
        // before waiting for the batch to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // the batch timeout
        await(() -> standIn.eventBatches().toString().contains("result_update_api_error"));
        String batches = standIn.eventBatches().toString();
        assertTrue(batches.contains("\"category\":\"APP_UPDATE_API_EXCEPTIONS\""));
        assertTrue(batches.contains("\"method_name\":\"checkAppUpdate\""));
    }

    @Test
    public void downloadStoresTheApkOnceAndAnswersOk() {
        installApp(5);
        PrasSDK sdk = create("test", "user-1");
        assertEquals(0, answer(sdk::downloadAppUpdate).getInt("RESPONSE_CODE"));
        // The APK is stored as the package name, an underscore and the version code plus .apk in
        // the files directory, and its length must equal the backend's size of 12345 bytes.
        File apk = new File(app.getFilesDir(), PKG + "_7.apk");
        assertEquals(12345, apk.length());
        assertEquals(apk, installBroadcasts("download_apk_task_success").get(0).getSerializableExtra("download_apk_task_success"));
        // The finished task has been removed from the manager's task collection.
        assertTrue(DownloadManager.instance.tasks.isEmpty());

        // The second download answers OK from the stored file: the backend still counts one /apk/
        // request, yet a second success broadcast is sent.
        assertEquals(0, answer(sdk::downloadAppUpdate).getInt("RESPONSE_CODE"));
        assertEquals(1, standIn.requestCount("/apk/"));
        assertEquals(2, installBroadcasts("download_apk_task_success").size());
    }

    @Test
    public void downloadOfTheWrongSizeFails() {
        installApp(5);
        // The served file differs by one byte from the advertised size, so the size check fails
        // with the message below and no success broadcast is sent.
        standIn.setApkSizeSkew(1);
        PrasSDK sdk = create("test", "user-1");
        assertEquals(6, answer(sdk::downloadAppUpdate).getInt("RESPONSE_CODE"));
        Exception failure = (Exception) installBroadcasts("download_apk_task_failure").get(0)
                .getSerializableExtra("download_apk_task_failure");
        assertEquals("File checksum is invalid", failure.getMessage());
        assertTrue(installBroadcasts("download_apk_task_success").isEmpty());
    }

    @Test
    public void downloadFromAServerThatStopsSendingFailsOnTheReadTimeout() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer stalling = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Announces 12345 bytes but sends only 100, then holds the exchange open until release
        // counts down.
        stalling.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 12345);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        stalling.start();
        try {
            List<DownloadApkResult> results = new ArrayList<>();
            // DownloadManager is used directly with a hand-built AppUpdateDto, so the update check
            // is skipped.
            new DownloadManager(app).download(new AppUpdateDto(new JSONObject().put("responseCode", 1).put("versionCode", 7)
                    .put("apk", "http://127.0.0.1:" + stalling.getAddress().getPort() + "/a.apk")
                    .put("size", 12345).put("package", PKG)), results::add);
            await(() -> !results.isEmpty());   // 15 s without data
            assertEquals(ResultCode.RESULT_ERROR, results.get(0).getResponseCode());
        } finally {
            // Releasing the latch before stop lets the server thread finish its exchange.
            release.countDown();
            stalling.stop(0);
        }
    }

    @Test
    public void constructionDeletesTheApkOfTheInstalledVersionOnly() throws Exception {
        // Prefs record version 7 as the last download and the file for it exists. With version 5
        // installed the file is kept; once version 7 is installed, construction deletes it.
        app.getSharedPreferences("PRAS_SDK", 0).edit().putLong("last_downloaded_app_version_code", 7).commit();
        File apk = new File(app.getFilesDir(), PKG + "_7.apk");
        installApp(5);
        assertTrue(apk.createNewFile());
        new BillingManager(app, "test", "session-1", "user-1", "android", PKG, "ad-id-1", null);
        assertTrue(apk.exists());
        installApp(7);
        new BillingManager(app, "test", "session-1", "user-1", "android", PKG, "ad-id-1", null);
        assertFalse(apk.exists());
    }

    private List<Intent> installBroadcasts(String type) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.melravo.pras.sdk.install_apk".equals(intent.getAction())
                    && type.equals(intent.getStringExtra("download_apk_task_type"))) found.add(intent);
        }
        return found;
    }
}
