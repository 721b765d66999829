/*
 * Exercises the SDK's three billing calls (product details, approved but unacknowledged purchases,
 * and consume) against the local backend that SdkTestBase starts, along with their failure paths.
 * Each test builds a PrasSDK through create. answer then runs one call and idles the main looper
 * until the handler delivers a single Bundle, whose RESPONSE_CODE and lists are checked. The last
 * test skips the SDK call and sends a ConsumePurchaseHandler request through RequestManager to a
 * throwaway HttpServer, so Volley's own error delivery reaches the handler.
 */
package com.melravo.pras.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.volley.toolbox.JsonObjectRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.ConsumePurchaseHandler;
import app.update.NetworkJsonRequest;
import app.update.RequestManager;
import app.update.ResultCode;

/** Product details, approved purchases, consume, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class BillingCallsTest extends SdkTestBase {

    /**
     * A missing key reads as 0, which is the success code, so the tests also check the payload and
     * not only this value.
     */
    private static int code(Bundle bundle) {
        return bundle.getInt("RESPONSE_CODE");
    }

    @Test
    public void productDetailsOfTheCatalogueSkus() throws Exception {
        PrasSDK sdk = create("test", "user-1");
        // Three SKUs are asked for but only two details come back, so the unknown SKU is dropped
        // rather than failing the call; the test expects coins_100 first and vip_monthly second.
        ArrayList<String> skus = new ArrayList<>(Arrays.asList("coins_100", "vip_monthly", "no_such_sku"));
        Bundle bundle = answer(h -> sdk.getProductDetails(skus, "en", h));
        assertEquals(0, code(bundle));
        List<String> details = bundle.getStringArrayList("DETAILS_LIST");
        assertEquals(2, details.size());
        JSONObject coins = new JSONObject(details.get(0));
        assertEquals("coins_100", coins.getString("productId"));
        assertEquals("inapp", coins.getString("type"));
        assertEquals("20", coins.getJSONArray("prices").getJSONObject(0).getString("taxRate"));
        JSONObject vip = new JSONObject(details.get(1));
        assertEquals("subs", vip.getString("type"));
        assertEquals(2, vip.getJSONArray("prices").length());
    }

    @Test
    public void approvedPurchasesNoneThenTheOneAdded() {
        PrasSDK sdk = create("test", "user-1");
        // With nothing added yet, a null type filter still answers code 0 with an empty list
        // present, not an absent one.
        Bundle none = answer(h -> sdk.getApprovedUnacknowledgedTransactions(null, h));
        assertEquals(0, code(none));
        assertEquals(Collections.emptyList(), none.getStringArrayList("PURCHASE_DATA_LIST"));

        // addApprovedPurchase returns the purchase JSON the backend will serve, so the answer can
        // be compared with it verbatim and its signature with signatureOf.
        String data = standIn.addApprovedPurchase("user-1", "token-1", "coins_100", PKG);
        Bundle one = answer(h -> sdk.getApprovedUnacknowledgedTransactions("inapp", h));
        assertEquals(Collections.singletonList(data), one.getStringArrayList("PURCHASE_DATA_LIST"));
        assertEquals(Collections.singletonList(standIn.signatureOf(data)), one.getStringArrayList("PURCHASE_SIGNATURE_LIST"));
    }

    @Test
    public void consumeRemovesTheApprovedPurchaseAndRejectsAnUnknownToken() {
        PrasSDK sdk = create("test", "user-1");
        standIn.addApprovedPurchase("user-1", "token-1", "coins_100", PKG);
        // Consuming marks the token acknowledged on the backend, after which it no longer appears
        // among the approved unacknowledged purchases.
        assertEquals(ResultCode.RESULT_OK.code, code(answer(h -> sdk.consumePurchase("token-1", h))));
        assertEquals(Collections.singletonList("token-1"), standIn.acknowledgedTokens());
        Bundle after = answer(h -> sdk.getApprovedUnacknowledgedTransactions(null, h));
        assertEquals(Collections.emptyList(), after.getStringArrayList("PURCHASE_DATA_LIST"));

        // A token the backend does not know gives RESULT_DEVELOPER_ERROR rather than the generic
        // error code.
        assertEquals(ResultCode.RESULT_DEVELOPER_ERROR.code, code(answer(h -> sdk.consumePurchase("token-x", h))));
    }

    @Test
    public void stageFailureAnswersErrorWithoutRequest() {
        // The stage name matches no stage config, so each call fails inside the SDK; the
        // requestCount of 0 for /pps/ at the end shows that none of them was sent.
        PrasSDK sdk = create("no-such-stage", "user-1");
        int error = ResultCode.RESULT_ERROR.code;
        assertEquals(error, code(answer(h -> sdk.getProductDetails(new ArrayList<>(Arrays.asList("coins_100")), null, h))));
        assertEquals(error, code(answer(h -> sdk.getApprovedUnacknowledgedTransactions(null, h))));
        assertEquals(error, code(answer(h -> sdk.consumePurchase("token-1", h))));
        assertEquals(0, standIn.requestCount("/pps/"));
    }

    /** Bodies without responseCode, transport errors and a 503, as Volley delivers them, through resolveErrorCode. */
    @Test
    public void errorsResolveToServiceUnavailableOnlyFor503() throws Exception {
        PrasSDK sdk = create("test", "user-1");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path /503 gets status 503; every other path answers 200 with an empty JSON
            // object, which has no responseCode.
            int status = exchange.getRequestURI().getPath().equals("/503") ? 503 : 200;
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(ResultCode.RESULT_SERVICE_UNAVAILABLE.code, code(consumeAt(sdk, base + "/503")));
            assertEquals(ResultCode.RESULT_ERROR.code, code(consumeAt(sdk, base + "/no-response-code")));
        } finally {
            server.stop(0);
        }
        // Loopback port 1 is expected to refuse the connection, giving a transport error with no
        // HTTP status at all.
        assertEquals(ResultCode.RESULT_ERROR.code, code(consumeAt(sdk, "http://127.0.0.1:1/refused")));
    }

    /**
     * Builds the consume request by hand so that its URL can point anywhere; the handler takes the
     * SDK manager's requestContext and reports to the handler that answer supplies.
     */
    private static Bundle consumeAt(PrasSDK sdk, String url) {
        return answer(h -> {
            ConsumePurchaseHandler handler = new ConsumePurchaseHandler(sdk.manager.requestContext, "token-1", h);
            JsonObjectRequest request = new NetworkJsonRequest(url, new JSONObject(), handler, "wifi");
            // Queued on the shared RequestManager singleton, whose queue SdkTestBase stops and
            // clears after each test.
            RequestManager.getInstance().add(request, 5000, 0);
        });
    }
}
