/*
 * Checks that each bridge object forwards its callbacks to native under the id it was built with,
 * in order, and releases that id when finalized. The test makes its calls first and records the
 * matching expectations with expect. It then compares them as a whole against the
 * sendNativeCallback lines that NativeCalls collected after launch(), and looks for the
 * nativeFinalize lines separately.
 */
package com.ea.nimble.bridge;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;


import com.ea.gp.simsmobile.NativeCalls;
import com.ea.nimble.friends.NimbleFriendsList;
import com.ea.nimble.friends.NimbleFriendsRangeRefreshResult;
import com.ea.nimble.friends.NimbleFriendsRefreshIdentityInfo;
import com.ea.nimble.friends.NimbleFriendsServerCodeError;
import com.ea.nimble.friends.NimbleUser;
import com.ea.nimble.identity.INimbleIdentityAuthenticator;
import com.ea.nimble.identity.INimbleIdentityGenericLoginResolver;
import com.ea.nimble.identity.INimbleIdentityGenericLogoutResolver;
import com.ea.nimble.identity.INimbleIdentityMigrationLoginResolver;
import com.ea.nimble.identity.INimbleIdentityPendingMigrationResolver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeCallbacksTest
{
    /**
     * Expected native lines in call order; the final assertEquals compares this list as a whole,
     * so order and count both matter.
     */
    private final List<String> expected = new ArrayList<String>();

    /** What native is to receive: the id, then each argument as its class's simple name and its text. */
    private void expect(int id, Object... args)
    {
        // Each argument becomes "SimpleName text", so expect(1, 0, 0, "down") yields
        // "BaseNativeCallback.sendNativeCallback(1, [Integer 0, Integer 0, String down])".
        List<String> shapes = new ArrayList<String>();
        for (Object arg : args)
            shapes.add(arg == null ? "null" : arg.getClass().getSimpleName() + " " + arg);
        // The list's toString supplies the brackets and commas; with no arguments, as in
        // expect(5), the line ends in "[]".
        expected.add("BaseNativeCallback.sendNativeCallback(" + id + ", " + shapes + ")");
    }

    @Test
    @SuppressWarnings("deprecation")
    public void eachBridgeObjectSendsItsCallbacksToNativeUnderItsId() throws Exception
    {
        launch();
        NativeCalls calls = new NativeCalls();

        PushTNGNativeCallback push = new PushTNGNativeCallback(1);
        push.onConnectionError(0, "down");
        push.onGetInAppSuccess(200, "[]");
        push.onRegistrationSuccess(201, "{}");
        push.onTrackingSuccess(202, "ok");
        // The second value is the code the push object adds per method: 0 for a connection error,
        // 1 for in-app, 2 for registration and 3 for tracking, followed by the status and body.
        expect(1, 0, 0, "down");
        expect(1, 1, 200, "[]");
        expect(1, 2, 201, "{}");
        expect(1, 3, 202, "ok");

        FriendsNativeCallback friends = new FriendsNativeCallback(2);
        NimbleFriendsList list = new NimbleFriendsList();
        NimbleFriendsRefreshIdentityInfo scope = new NimbleFriendsRefreshIdentityInfo(new ArrayList<String>(Arrays.asList("u1")));
        NimbleFriendsRangeRefreshResult result = new NimbleFriendsRangeRefreshResult();
        ArrayList<NimbleUser> users = new ArrayList<NimbleUser>();
        NimbleFriendsServerCodeError error = new NimbleFriendsServerCodeError(503, "busy");
        friends.onCallback(list, scope, result);
        friends.onCallback(users, error);
        friends.onCallback(true, null);
        expect(2, list, scope, result);
        expect(2, users, error);
        // A null argument is forwarded as an argument of its own, so the native line still has two
        // entries.
        expect(2, true, null);

        IdentityNativeCallback identity = new IdentityNativeCallback(3);
        INimbleIdentityAuthenticator authenticator = new INimbleIdentityAuthenticator() {};
        JSONObject info = new JSONObject().put("id", "u1");
        identity.onCallback(authenticator, null);
        identity.onCallback(authenticator, "u1", "code", "client", null);
        identity.onCallback(authenticator, info, error);
        identity.AccessTokenCallback(authenticator, "token", "Bearer", null);
        expect(3, authenticator, null);
        expect(3, authenticator, "u1", "code", "client", null);
        expect(3, authenticator, info, error);
        expect(3, authenticator, "token", "Bearer", null);

        IdentityGenericAuthenticationConductor generic = new IdentityGenericAuthenticationConductor(4);
        INimbleIdentityGenericLoginResolver login = new INimbleIdentityGenericLoginResolver() {};
        INimbleIdentityGenericLogoutResolver logout = new INimbleIdentityGenericLogoutResolver() {};
        generic.handleLogin(login);
        generic.handleLogout(logout);
        expect(4, login);
        // handleLogout sends the resolver followed by a null, while handleLogin sends only the
        // resolver.
        expect(4, logout, null);

        IdentityMigrationAuthenticationConductor migration = new IdentityMigrationAuthenticationConductor(5);
        INimbleIdentityMigrationLoginResolver migrationLogin = new INimbleIdentityMigrationLoginResolver() {};
        INimbleIdentityPendingMigrationResolver pending = new INimbleIdentityPendingMigrationResolver() {};
        migration.handleLogin(migrationLogin);
        migration.handleLogout();
        migration.handlePendingMigration(pending);
        expect(5, migrationLogin);
        // The migration conductor's handleLogout sends the id with no arguments at all.
        expect(5);
        expect(5, pending, null);

        IdentityPlainAuthenticationConductor plain = new IdentityPlainAuthenticationConductor(6);
        plain.handleLogin();
        plain.handleLogout();
        expect(6);
        // The cast makes the varargs call pass one null element instead of a null array, so the
        // expected line is "[null]".
        expect(6, (Object) null);

        // finalize is called directly, which the deprecation suppression allows, so that the
        // release happens now and not at the collector's discretion.
        push.finalize();
        plain.finalize();

        // The collector may finalize the objects too, so releases are looked for, not counted.
        List<String> sent = new ArrayList<String>();
        // Only sendNativeCallback lines are compared, because NativeCalls also records other calls
        // such as nativeFinalize.
        for (String line : calls.lines())
            if (line.startsWith("BaseNativeCallback.sendNativeCallback("))
                sent.add(line);
        assertEquals(expected, sent);
        assertTrue(calls.has("BaseNativeCallback.nativeFinalize(1)"));
        assertTrue(calls.has("BaseNativeCallback.nativeFinalize(6)"));
    }
}
