/*
 * Holds the Redmine settings a Gradle build script configures, offering a setter-style method per
 * property so both `url 'x'` and `url = 'x'` work. The url is stored without one trailing slash.
 * Enabling ignoreSslErrors also calls X509Manager.trustAll() as a side effect. trackers and
 * statuses replace their whole set on each call.
 */
package dormerio.gradle.ext

import dormerio.gradle.ssl.X509Manager
import org.apache.commons.lang.StringUtils

/**
 * Redmine configuration
 */
class RedmineExt {
    /**
     * Redmine url
     */
    String url
    /**
     * Access key
     */
    String apiKey
    /**
     * Project id
     */
    String projectId
    /**
     * Include issue trackers
     */
    Set<String> trackers = []
    /**
     * Include issue statuses
     */
    Set<String> statuses = []
    /**
     * Date since which changes will be included
     */
    String sinceDate
    /**
     * Tag since which changes will be included
     */
    String sinceTag
    /**
     * Skip SSL errors
     */
    boolean ignoreSslErrors

    /**
     * Routes through setUrl so the method form gets the same trailing-slash trim as assignment.
     */
    void url(final String url) {
        setUrl(url)
    }

    void setUrl(final String url) {
        if (StringUtils.endsWith(url, '/')) {
            this.url = StringUtils.removeEnd(url, '/')
        } else {
            this.url = url
        }
    }

    void apiKey(final String apiKey) {
        this.apiKey = apiKey
    }

    void projectId(final String projectId) {
        this.projectId = projectId
    }

    /**
     * Replaces rather than extends the existing set, and duplicates such as 'Bug', 'Bug' collapse
     * into one entry.
     */
    void trackers(final String... trackers) {
        this.trackers = Arrays.asList(trackers).toSet()
    }

    void statuses(final String... statuses) {
        this.statuses = Arrays.asList(statuses).toSet()
    }

    void sinceDate(final String sinceDate) {
        this.sinceDate = sinceDate
    }

    void sinceTag(final String sinceTag) {
        this.sinceTag = sinceTag
    }

    void ignoreSslErrors(final boolean ignoreSslErrors) {
        // Goes through the setter so the method form also triggers trustAll.
        setIgnoreSslErrors(ignoreSslErrors)
    }

    void setIgnoreSslErrors(final boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors
        // Only true calls trustAll; passing false just records the flag.
        if (ignoreSslErrors) {
            X509Manager.trustAll()
        }
    }
}
