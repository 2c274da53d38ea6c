/*
 * Exercises PbxAuthClient.login against the shared stub and a CaptureServer: input checks,
 * trimming, the configured login path, response fallbacks and error text. failure reduces any
 * throw to "Type: message" so each case compares as one string.
 */
package org.priroto.messages.pbx

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.TestSupport.endpoint
import org.priroto.messages.TestSupport.startStub
import org.priroto.messages.extensions.config
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PbxAuthClientTest {
    private val auth = PbxAuthClient(RuntimeEnvironment.getApplication())

    private fun failure(block: () -> Unit): String =
        runCatching(block).exceptionOrNull()?.let { "${it.javaClass.simpleName}: ${it.message}" } ?: "no failure"

    @Test
    fun loginWithTheServersUserGivesItsSessionAndBadInputOrPasswordFails() {
        val stub = startStub()
        try {
            // A URL of spaces and a slash counts as empty; each blank input throws before any
            // request, as the empty request list confirms.
            assertEquals("IllegalArgumentException: PBX server URL is required", failure { auth.login(" / ", "alice", "alice-pass") })
            assertEquals("IllegalArgumentException: PBX username is required", failure { auth.login(stub.endpoint(), " ", "alice-pass") })
            assertEquals("IllegalArgumentException: PBX password is required", failure { auth.login(stub.endpoint(), "alice", " ") })
            assertEquals(emptyList<String>(), stub.requests)

            // URL and username are trimmed and the URL's trailing slash dropped.
            assertEquals(
                PbxLoginResult(stub.endpoint(), "alice-token", "/messages/inbox", "+15555550101", listOf("+15555550101", "+15555550102"), "Alice Example", "user"),
                auth.login(" ${stub.endpoint()}/ ", " alice ", "alice-pass"),
            )
            // The password is sent as typed, so its trailing space gets a 401; the message names
            // the default /auth/login path and quotes the body.
            assertEquals(
                "IllegalStateException: PBX login failed (401) at ${stub.endpoint()}/auth/login: {\"error\":\"invalid username or password\"}",
                failure { auth.login(stub.endpoint(), "alice", "alice-pass ") },
            )
        } finally {
            stub.stop()
        }
    }

    @Test
    fun loginPathResponseFieldsAccountLabelFallbackAndFailureMessages() {
        val server = CaptureServer()
        try {
            RuntimeEnvironment.getApplication().config.pbxAuthLoginPath = "/api/login/"
            server.body = """{"token":" t1 ","endpoint":" http://127.0.0.1:9/ ","inbox_path":" /v2/messages/inbox ","available_senders":["+15555550102"],"user":{"username":"bob"},"session_source":" demo "}"""
            // The configured path loses its trailing slash, returned fields are trimmed,
            // user.username labels the account and " pw " is posted untouched.
            assertEquals(PbxLoginResult("http://127.0.0.1:9", "t1", "/v2/messages/inbox", "", listOf("+15555550102"), "bob", "demo"), auth.login(server.url, "carol", " pw "))
            assertEquals(listOf("""POST /api/login {"username":"carol","password":" pw "}"""), server.seen)

            // Label order: non-blank account_label, then display_name, then user.display_name; if
            // all are blank, the trimmed typed username.
            val labels = listOf(
                """{"token":"t","account_label":" ","display_name":" Dee ","user":{"display_name":"Ed"}}""",
                """{"token":"t","account_label":"","user":{"display_name":"Ed","username":"ed1"}}""",
                """{"token":"t","user":{"display_name":" ","username":" "}}""",
            ).map { server.body = it; auth.login(server.url, " carol ", "pw") }
            assertEquals(listOf("Dee", "Ed", "carol"), labels.map { it.accountLabel })
            // With no endpoint returned, the base URL the login was sent to is kept.
            assertEquals(server.url, labels.last().endpoint)

            server.body = """{"token":" ","endpoint":"x"}"""
            assertEquals("IllegalArgumentException: PBX login response did not include a token", failure { auth.login(server.url, "carol", "pw") })
            server.body = ""
            assertEquals("IllegalStateException: PBX login returned an empty response", failure { auth.login(server.url, "carol", "pw") })
            server.status = 503
            // Newlines become spaces and the body is cut at 320 characters: "line " is 5, leaving
            // 315 y's, then an ellipsis.
            server.body = "line\n" + "y".repeat(400)
            assertEquals(
                "IllegalStateException: PBX login failed (503) at ${server.url}/api/login: line " + "y".repeat(315) + "…",
                failure { auth.login(server.url, "carol", "pw") },
            )

            // Both parts are trimmed and stripped of trailing slashes; a bare "/" path falls back
            // to /auth/login.
            assertEquals("h/api/login", buildPbxLoginUrl("h/", " /api/login/ "))
            assertEquals("h/auth/login", buildPbxLoginUrl(" h ", "/"))
        } finally {
            server.stop()
        }
    }
}
