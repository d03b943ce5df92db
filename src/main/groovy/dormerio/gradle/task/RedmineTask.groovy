/*
 * Gradle task that writes a Markdown changelog of Redmine issues, filtered from a start date, into
 * the build's outputs directory. The task action reads the issues property, which picks a start
 * date and queries a Retrofit client that is built again on each access. The nested interceptor
 * adds the API key and the project, tracker and status filters to every request.
 */
package dormerio.gradle.task

import dormerio.gradle.ext.RedmineExt
import dormerio.gradle.redmine.RedmineIssue
import dormerio.gradle.redmine.RedmineService
import dormerio.gradle.retrofit.RetrofitLogger
import dormerio.gradle.util.Git

import groovy.transform.PackageScope

import java.text.DateFormat
import java.text.SimpleDateFormat

import org.apache.commons.io.IOUtils
import org.apache.commons.lang.StringUtils
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

import retrofit.RequestInterceptor
import retrofit.RequestInterceptor.RequestFacade
import retrofit.RestAdapter

class RedmineTask extends DefaultTask {

    // one SimpleDateFormat per thread, it is not thread-safe
    static final ThreadLocal<DateFormat> ISSUE_DATE = new ThreadLocal<DateFormat>() {

        @Override
        protected DateFormat initialValue() {
            // The 'Z' is a quoted literal, so the GMT time zone below keeps formatted values in
            // UTC to match it.
            def format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.setTimeZone(TimeZone.getTimeZone('GMT'))
            return format
        }

    }

    @TaskAction
    public void assembleChangelog() {
        RedmineExt redmine = project.redmine
        // FileWriter replaces any existing file; the outputs directory is made first.
        new File(project.buildDir, "outputs").mkdirs()
        def writer = new BufferedWriter(new FileWriter("${project.buildDir}/outputs/CHANGELOG.md"))
        try {
            issues.each {
                logger.info(it.toString())
                // For issue 42 with tracker Bug this writes "* [#42](<url>/issues/42): [Bug]
                // <subject>".
                writer.write("* [#${it.id}](${redmine.url}/issues/${it.id}): [${it.tracker.name}] ${it.subject}\n")
            }
        } finally {
            IOUtils.closeQuietly(writer)
        }
    }

    List<RedmineIssue> getIssues() {
        RedmineExt redmine = project.redmine
        def sinceDate
        // An explicit sinceDate takes precedence over tags; it must match the ISSUE_DATE pattern,
        // or parse throws.
        if (redmine.sinceDate != null) {
            sinceDate = ISSUE_DATE.get().parse(redmine.sinceDate)
        } else {
            sinceDate = (redmine.sinceTag ? Git.lastTag(project.projectDir, redmine.sinceTag) : Git.lastTag(project.projectDir)).date
        }
        // The ">=" prefix makes the formatted date a lower bound, for example
        // ">=2015-01-01T00:00:00Z". Redmine answers a page at a time, so pages are fetched, each
        // from the offset of the issues read so far, until one comes back empty.
        def updatedOn = ">=" + ISSUE_DATE.get().format(sinceDate)
        def redmineService = service
        def issues = []
        def page
        while ((page = redmineService.issues(updatedOn, issues.size()).issues)) {
            issues.addAll(page)
        }
        return issues
    }

    RedmineService getService() {
        RedmineExt redmine = project.redmine
        return new RestAdapter.Builder()
                .setEndpoint(redmine.url)
                .setRequestInterceptor(new IssuesInterceptor(redmine))
                .setLog(new RetrofitLogger(logger))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build().create(RedmineService.class)
    }

    @PackageScope
    static class IssuesInterceptor implements RequestInterceptor {

        final RedmineExt redmine

        public IssuesInterceptor(RedmineExt redmine) {
            this.redmine = redmine
        }

        @Override
        public void intercept(RequestFacade request) {
            request.addQueryParam('key', redmine.apiKey)
            request.addQueryParam('project_id', redmine.projectId)
            // Multiple values are joined with '|', so trackers [1, 2] become "1|2".
            request.addQueryParam('tracker_id', StringUtils.join(redmine.trackers, '|'))
            request.addQueryParam('status_id', StringUtils.join(redmine.statuses, '|'))
        }

    }

}
