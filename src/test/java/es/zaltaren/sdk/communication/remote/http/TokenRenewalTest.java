/*
 * Shows that a token the server refuses is replaced and the request still succeeds. The steps must
 * run in order: start the stub cloud server, init the SDK, store the API key, overwrite the
 * session's token with one whose signature segment the server will not accept, then fetch
 * buildings. The test passes only if the fetch returns the stub's building and the session ends up
 * holding a different token.
 */
package es.zaltaren.sdk.communication.remote.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.model.cartography.Building;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.zaltaren.sdk.ZaltarenSdkCloudTest;
import stubs.sdkcloud.SdkCloudServer;

/** A token the server refuses (401) is replaced by a fresh login and the request goes through. */
@RunWith(RobolectricTestRunner.class)
public class TokenRenewalTest {

    @Test
    public void refusedTokenIsRenewedWithTheStoredKey() throws Exception {
        SdkCloudServer.start();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        AuthSession session = ZaltarenSdkInternal.getHttpClient().authSession;
        String payload = Base64.encodeToString("{\"sub\":\"konya-hospital\",\"org\":\"7\",\"exp\":4102444800}"
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The expiration is far off, so the final assertion can tell this token from its
        // replacement: any token the stub issues expires earlier.
        session.setBearerToken("e30." + payload + ".Zm9yZ2Vk");

        ZaltarenSdkCloudTest.Answer<Collection<Building>> buildings = new ZaltarenSdkCloudTest.Answer<>();
        // Server-first with the cache disabled sends the fetch over HTTP, where the forged token
        // meets the server's refusal.
        ZaltarenSdk.communicationManager().fetchBuildings(new CommunicationConfigImpl(new NetworkOptionsImpl.Builder()
                .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).setCacheEnabled(false).build()), buildings);
        // The answer blocks until the callback delivers, so a failed renewal shows up here as an
        // error or an empty collection.
        assertEquals("7169", buildings.await().iterator().next().getIdentifier());
        // A lower expiration proves the session now holds the token from the new login.
        assertTrue(session.token.expiration < 4102444800L);
    }
}
