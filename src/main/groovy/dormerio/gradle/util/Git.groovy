/*
 * Runs git in a directory to list tag names with their creator dates (the tagger's for an annotated
 * tag, the commit's for a lightweight one), sorted by that date, and parses each output line into
 * a GitTag. An IOException is printed and leaves the list empty. lastTag picks the newest tag,
 * optionally only among names with a given prefix.
 */
package dormerio.gradle.util

import java.text.DateFormat
import java.text.SimpleDateFormat

import org.apache.commons.lang.StringUtils

class Git {

    // One formatter per thread, since SimpleDateFormat is not thread-safe
    static final ThreadLocal<DateFormat> TAG_DATE = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z", Locale.US)
        }
    }

    static List<GitTag> tags(File dir) {
        List result = []
        try {
            // -C runs git in the given directory, not in the process's own (Gradle's daemon's)
            List tags = SystemUtils.execCmd(
                    "git",
                    "-C ${dir.absolutePath}",
                    "for-each-ref",
                    "--format %(refname:short)|%(creatordate) refs/tags",
                    "--sort=creatordate"
            )
            tags.each {
                // The pipe comes from the format string: token 0 is the short tag name, token 1
                // the creator date.
                String[] tokens = StringUtils.split(it, '|')
                result.add(
                        new GitTag(
                                tokens[0],
                                TAG_DATE.get().parse(tokens[1])
                        )
                )
            }
        } catch (IOException e) {
            e.printStackTrace()
        }
        return result
    }

    static GitTag lastTag(File dir) {
        def tags = tags(dir)
        // The list is in ascending date order, so last() is the newest; with no tags a nameless
        // tag dated at epoch zero is returned instead of null.
        return !tags.empty ? tags.last() : new GitTag(null, new Date(0))
    }

    static GitTag lastTag(File dir, String since) {
        def tags = tags(dir).findAll {
            // Case-insensitive prefix match, e.g. since "v1" keeps both "V1.2" and "v1.0".
            StringUtils.startsWithIgnoreCase(it.name, since)
        }
        return !tags.empty ? tags.last() : new GitTag(null, new Date(0))
    }
}
