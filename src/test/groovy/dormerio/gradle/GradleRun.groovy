/*
 * Sets up throwaway Gradle projects in a JUnit temporary folder and runs the system gradle there,
 * keeping its merged output and exit code. plain and example each write a build.gradle that ends
 * in the test's own script and return the folder, which run then uses as gradle's working
 * directory.
 */
package dormerio.gradle

import org.junit.rules.TemporaryFolder

/**
 * Runs Debian's gradle, as a user does, in a plain project or in a copy of the example Android app,
 * with the plugins built into target/ on the buildscript classpath.
 */
class GradleRun {

    static final File ROOT = new File(".").absoluteFile
    static final String CLASSPATH = """
        classpath files('${ROOT}/target/classes')
        classpath fileTree('${ROOT}/target/lib')"""
    static final String REDMINE_KEY = System.getenv("REDMINE_API_KEY") ?: "0123456789abcdef0123456789abcdef01234567"

    int exitCode
    String output

    static File plain(TemporaryFolder tmp, String script) {
        def dir = tmp.newFolder()
        new File(dir, "build.gradle").text = """
buildscript {
    repositories { maven { url 'file:///usr/share/maven-repo' } }
    dependencies {
        classpath 'com.android.tools.build:gradle:debian'${CLASSPATH}
    }
}
apply plugin: 'dormerio.redmine'
${script}
"""
        return dir
    }

    static File example(TemporaryFolder tmp, String script) {
        def dir = tmp.newFolder()
        new AntBuilder().copy(todir: dir) { fileset(dir: new File(ROOT, "example"), excludes: "build/**,sdk/**,.gradle/**") }
        // The searched text must match example/build.gradle exactly, indentation included;
        // otherwise nothing is replaced and the relative ../target paths no longer reach target/
        // from the temporary folder.
        new File(dir, "build.gradle").text = new File(ROOT, "example/build.gradle").text
                .replace("""
        classpath files('../target/classes')
        classpath fileTree('../target/lib')""", CLASSPATH) + script
        return dir
    }

    static GradleRun run(File dir, String... args) {
        def command = ["gradle", "--stacktrace"]
        if (new File(dir, "local.properties").exists()) {
            command += ["-I", "/usr/share/android-sdk-helper/init.gradle"]
        }
        def process = new ProcessBuilder(command + args.toList()).directory(dir).redirectErrorStream(true).start()
        // Reading the output to its end before waitFor keeps a full pipe from stalling gradle.
        def run = new GradleRun(output: process.inputStream.text)
        run.exitCode = process.waitFor()
        return run
    }
}
