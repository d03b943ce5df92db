/*
 * Checks the hockeyUpload task of the example app against a local HockeyAppServer that records
 * each upload it accepts. Each test copies the example app with an endpoint pointing at that
 * server and runs one task. It then inspects the recorded appId, form fields and files, and the
 * server is stopped after each test.
 */
package dormerio.gradle

import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

/** Runs hockeyUpload<Variant> in the example app against the stand-in upload server of stubs/. */
class HockeyAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    // Port 0 lets the system pick a free port, and endpoint reads it back, so server must be
    // declared before endpoint.
    final HockeyAppServer server = new HockeyAppServer(0, "secret")

    final String endpoint = "hockeyapp { endpoint 'http://127.0.0.1:${server.server.address.port}/api/2/apps' }\n"

    @After
    void stop() {
        server.stop()
    }

    @Test
    void uploadsTheApkAndItsMappingToTheApp() {
        def dir = GradleRun.example(tmp, endpoint)
        new File(dir, "build/outputs").mkdirs()
        // The upload's notes field must equal this file's text, so with no notes set in the
        // extension the task takes them from this changelog.
        new File(dir, "build/outputs/CHANGELOG.md").text = "* [#5](url/issues/5): [Feature] Export\n"
        def run = GradleRun.run(dir, "hockeyUploadFreeRelease", "-PhockeyAppToken=secret", "-PhockeyAppId=app1")
        // The build log is the assertion message, so a failed build shows why.
        assertEquals(run.output, 0, run.exitCode)
        assertEquals(1, server.uploads.size())
        def upload = server.uploads[0]
        assertEquals("app1", upload.appId)
        assertEquals([tags: "test", release_type: "0", notify: "1", notes_type: "1",
                      notes: "* [#5](url/issues/5): [Feature] Export\n", status: "2"], upload.fields)
        assertArrayEquals(new File(dir, "build/outputs/apk/example-free-release-unsigned.apk").bytes, upload.files.ipa)
        assertArrayEquals(new File(dir, "build/outputs/mapping/free/release/mapping.txt").bytes, upload.files.dsym)
    }

    @Test
    void uploadsWithoutAnAppIdTheExtensionsValues() {
        def dir = GradleRun.example(tmp, endpoint + """
hockeyapp {
    token 'secret'
    tags 'beta'
    releaseType 2
    notifyTesters 0
    notes 'Fixes'
    downloadStatus 1
}
""")
        def run = GradleRun.run(dir, "hockeyUploadFreeRelease")
        assertEquals(run.output, 0, run.exitCode)
        def upload = server.uploads[0]
        // Without -PhockeyAppId the request goes to the path without an app id, so the stub
        // records null.
        assertNull(upload.appId)
        assertEquals([tags: "beta", release_type: "2", notify: "0", notes_type: "0", notes: "Fixes", status: "1"],
                upload.fields)
        assertEquals(["ipa", "dsym"] as Set, upload.files.keySet())
    }

    @Test
    void strictModeRefusesAVariantWithoutMapping() {
        def dir = GradleRun.example(tmp, endpoint)
        def run = GradleRun.run(dir, "hockeyUploadFreeDebug", "-PhockeyAppToken=secret")
        // The debug variant has no Proguard mapping, so the task must fail before any request
        // reaches the server.
        assertNotEquals(0, run.exitCode)
        assertTrue(run.output, run.output.contains("Proguard mapping file"))
        assertTrue(server.uploads.isEmpty())
    }
}
