/*
 * Runs an external command and returns its standard output as a list of lines, then closes the
 * stream and destroys the process.
 */
package dormerio.gradle.util

import org.apache.commons.io.IOUtils
import org.apache.commons.lang.StringUtils

class SystemUtils {

    static List<String> execCmd(String cmd, String... args) {
        // Arguments are joined with spaces, so an argument containing spaces reaches the command
        // as several tokens.
        Process proc = Runtime.getRuntime().exec(cmd + " " + StringUtils.join(args, " "))
        try {
            InputStream out = proc.getInputStream()
            try {
                // This blocks until the process closes its output; standard error is not read.
                return IOUtils.readLines(out)
            } finally {
                IOUtils.closeQuietly(out)
            }
        } finally {
            proc.destroy()
        }
    }
}
