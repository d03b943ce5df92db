package dormerio.gradle

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

/** Runs the changelog tasks against Debian's Redmine seeded by redmine/start. */
class RedmineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    static final String DEMO = """
redmine {
    apiKey '${GradleRun.REDMINE_KEY}'
    projectId 'demo'
    trackers '1', '2'
    statuses '*'
}
"""

    static List<String> changelog(File dir) {
        return new File(dir, "build/outputs/CHANGELOG.md").readLines()
    }

    @Test
    void writesTheMatchingIssuesSinceTheDate() {
        // The url ends in a slash here but not elsewhere, and the links still have a single slash
        // before issues, so the trailing slash must be dropped.
        def dir = GradleRun.plain(tmp, DEMO + "redmine { url 'http://127.0.0.1:3000/'; sinceDate '2026-01-01T00:00:00Z' }")
        def run = GradleRun.run(dir, "assembleChangelog")
        assertEquals(run.output, 0, run.exitCode)
        assertEquals([
                "* [#5](http://127.0.0.1:3000/issues/5): [Feature] Export",
                "* [#3](http://127.0.0.1:3000/issues/3): [Bug] Wrong icon",
                "* [#2](http://127.0.0.1:3000/issues/2): [Feature] Dark mode"], changelog(dir))
    }

    @Test
    void fetchesEveryPageOfIssues() {
        def dir = GradleRun.plain(tmp, DEMO + "redmine { url 'http://127.0.0.1:3000'; projectId 'paging'; sinceDate '2000-01-01T00:00:00Z' }")
        def run = GradleRun.run(dir, "assembleChangelog")
        assertEquals(run.output, 0, run.exitCode)
        // Redmine's default page holds 25 issues, so 26 lines need a second request.
        assertEquals(26, changelog(dir).size())
    }

    @Test
    void startsAtTheNewestTag() {
        def dir = GradleRun.plain(tmp, DEMO + "redmine { url 'http://127.0.0.1:3000' }")
        // Runs git in the project with a fixed author, committer and dates, so tag and commit
        // dates are known; any git failure fails the test.
        def git = { String date, String... args ->
            def process = new ProcessBuilder(["git"] + args.toList()).directory(dir).redirectErrorStream(true)
            process.environment().putAll(GIT_COMMITTER_DATE: date, GIT_AUTHOR_DATE: date, GIT_AUTHOR_NAME: "t",
                    GIT_AUTHOR_EMAIL: "t@t", GIT_COMMITTER_NAME: "t", GIT_COMMITTER_EMAIL: "t@t")
            assertEquals(0, process.start().waitFor())
        }
        git("2026-04-15T00:00:00Z", "init", "-q")
        git("2026-04-15T00:00:00Z", "commit", "-q", "--allow-empty", "-m", "first")
        git("2026-04-15T00:00:00Z", "tag", "-a", "v1.0", "-m", "v1.0")
        // x-1 is newer than v1.0 but doesn't start with v.
        git("2026-07-20T00:00:00Z", "tag", "-a", "x-1", "-m", "x-1")

        // With prefix v only v1.0 counts, giving #5 and #3.
        def run = GradleRun.run(dir, "assembleChangelog", "-PredmineSinceTag=v")
        assertEquals(run.output, 0, run.exitCode)
        assertEquals(["* [#5](http://127.0.0.1:3000/issues/5): [Feature] Export",
                      "* [#3](http://127.0.0.1:3000/issues/3): [Bug] Wrong icon"], changelog(dir))

        // Without a prefix the newest tag, x-1, is the start, which is later than v1.0 and leaves
        // only #5.
        run = GradleRun.run(dir, "assembleChangelog")
        assertEquals(run.output, 0, run.exitCode)
        assertEquals(["* [#5](http://127.0.0.1:3000/issues/5): [Feature] Export"], changelog(dir))

        // a lightweight tag has no tagger date; its commit's date counts
        git("2026-06-15T00:00:00Z", "commit", "-q", "--allow-empty", "-m", "second")
        git("2026-06-15T00:00:00Z", "tag", "v2.0")
        // v2.0 is now the newest v tag, and its commit's date drops #3.
        run = GradleRun.run(dir, "assembleChangelog", "-PredmineSinceTag=v")
        assertEquals(run.output, 0, run.exitCode)
        assertEquals(["* [#5](http://127.0.0.1:3000/issues/5): [Feature] Export"], changelog(dir))
    }

    @Test
    void failsWithAWrongApiKey() {
        def dir = GradleRun.plain(tmp, DEMO + "redmine { url 'http://127.0.0.1:3000'; apiKey 'wrong'; sinceDate '2026-01-01T00:00:00Z' }")
        def run = GradleRun.run(dir, "assembleChangelog")
        assertNotEquals(0, run.exitCode)
        // The server's 401 status must appear in the build output.
        assertTrue(run.output, run.output.contains("401"))
    }

    @Test
    void ignoresTheSelfSignedCertificateOnlyWhenAsked() {
        // no daemon: trustAll changes the JVM's defaults for good
        def dir = GradleRun.plain(tmp, DEMO + "redmine { sinceDate '2026-01-01T00:00:00Z' }")
        // Without the ignore flag the self-signed certificate fails Java's certificate path
        // validation.
        def run = GradleRun.run(dir, "--no-daemon", "assembleChangelog", "-PredmineUrl=https://127.0.0.1:3443")
        assertNotEquals(0, run.exitCode)
        assertTrue(run.output, run.output.contains("PKIX path building failed"))

        run = GradleRun.run(dir, "--no-daemon", "assembleChangelog", "-PredmineUrl=https://127.0.0.1:3443",
                "-PredmineIgnoreSslErrors=true")
        assertEquals(run.output, 0, run.exitCode)
        assertEquals("* [#5](https://127.0.0.1:3443/issues/5): [Feature] Export", changelog(dir)[0])
    }

    @Test
    void writesTheChangelogOfAnAndroidVariantAfterItsAssemble() {
        def dir = GradleRun.example(tmp, DEMO + "redmine { url 'http://127.0.0.1:3000'; sinceDate '2026-06-01T00:00:00Z' }")
        def run = GradleRun.run(dir, "assembleChangelogFreeDebug")
        assertEquals(run.output, 0, run.exitCode)
        // The plain assembleFreeDebug task must appear before the changelog task in the log.
        assertTrue(run.output.indexOf(":assembleFreeDebug") < run.output.indexOf(":assembleChangelogFreeDebug"))
        assertEquals(["* [#5](http://127.0.0.1:3000/issues/5): [Feature] Export"], changelog(dir))
    }
}
