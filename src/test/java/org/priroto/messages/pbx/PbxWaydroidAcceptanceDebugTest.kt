/*
 * Runs PbxWaydroidAcceptanceDebug.maybeRun twice. With the test's own package it writes nothing;
 * with a package name ending in .debug it starts work that writes slice.json and ui.json under the
 * data directory. The stub listens on the port taken from the fixture endpoint so that run reaches
 * it.
 */
package org.priroto.messages.pbx

import android.content.ContextWrapper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.BuildConfig
import org.priroto.messages.TestSupport
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The debug acceptance slice, two manual syncs against the fixture endpoint. */
@RunWith(RobolectricTestRunner::class)
class PbxWaydroidAcceptanceDebugTest {
    @Test
    fun debugPackageRunsTheSliceAgainstTheFixtureAndWritesItsReports() {
        val app = RuntimeEnvironment.getApplication()
        val stub = TestSupport.startStub(TestSupport.loopbackPort(BuildConfig.PBX_FIXTURE_ENDPOINT))
        val dir = File(app.applicationInfo.dataDir, "pbx-acceptance")
        fun read(name: String): JsonObject? =
            runCatching { JsonParser.parseString(File(dir, name).readText()).asJsonObject }.getOrNull()
        try {
            PbxWaydroidAcceptanceDebug.maybeRun(app)
            assertFalse("a package without .debug runs nothing", dir.exists())

            // Only the package name is overridden.
            PbxWaydroidAcceptanceDebug.maybeRun(object : ContextWrapper(app) {
                override fun getPackageName() = "org.priroto.messages.debug"
            })
            // The report appears asynchronously, so this polls every 200 ms for up to 30 s while
            // it is missing or still starting.
            val deadline = System.currentTimeMillis() + 30_000
            while (read("slice.json")?.get("status")?.asString.let { it == null || it == "starting" } &&
                System.currentTimeMillis() < deadline
            ) Thread.sleep(200)

            val slice = read("slice.json")!!
            assertEquals(slice.toString(), "ok", slice["status"].asString)
            // Each run persists ten rows, yet the database holds ten, so the second run added no
            // duplicates.
            assertEquals(10, slice["run1"].asJsonObject["persistedMessages"].asInt)
            assertEquals(10, slice["run2"].asJsonObject["persistedMessages"].asInt)
            assertEquals(10, slice["dbMessageCount"].asInt)
            assertEquals(4, slice["dbConversationCount"].asInt)
            assertEquals(4, read("ui.json")!!["visibleConversationCount"].asInt)
        } finally {
            stub.stop()
        }
    }
}
