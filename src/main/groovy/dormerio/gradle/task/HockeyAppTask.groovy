/*
 * Uploads each configured APK to HockeyApp, attaching its ProGuard mapping when one exists. The
 * task action walks the artifacts map and picks an upload overload for each entry. Each overload
 * gets a freshly built Retrofit service whose interceptor adds the API token header to every
 * request. Settings come from the project's hockeyapp extension.
 */
package dormerio.gradle.task

import dormerio.gradle.ext.HockeyAppExt
import dormerio.gradle.hockey.HockeyService
import dormerio.gradle.retrofit.RetrofitLogger
import groovy.transform.PackageScope
import org.apache.commons.lang.StringUtils
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import retrofit.RequestInterceptor
import retrofit.RequestInterceptor.RequestFacade
import retrofit.RestAdapter
import retrofit.mime.TypedFile

class HockeyAppTask extends DefaultTask {

    /**
     * Keys are APK files and values are their mapping files; a null or nonexistent value means the
     * APK is uploaded alone unless strict mode is on.
     */
    Map<File, File> artifacts = [:]

    @TaskAction
    public void hockeyUpload() {
        def hockey = project.hockeyapp as HockeyAppExt
        if (!artifacts.isEmpty()) {
            artifacts.entrySet().each {
                if (it.value == null || !it.value.exists()) { // no proguard mapping
                    // In strict mode a missing mapping throws and stops the task, so entries not
                    // yet visited are never uploaded.
                    if (!hockey.strictMode) {
                        uploadArtifact(hockey, new TypedFile("application/vnd.android.package-archive", it.key))
                    } else {
                        throw new FileNotFoundException("Proguard mapping file: $it.value")
                    }
                    // This return only leaves the closure for this entry, so iteration goes on
                    // with the next one.
                    return
                }
                uploadArtifact(hockey,
                        new TypedFile("application/vnd.android.package-archive", it.key),
                        new TypedFile("text/plain", it.value))
            }
        }
    }

    void uploadArtifact(HockeyAppExt hockey, TypedFile artifact) {
        logger.info("Upload artifact to HockeyApp: " + artifact.file())
        // By Groovy truth a null or empty appId takes the upload call without an app id. Tags are
        // joined with ", ", so ["beta", "qa"] is sent as "beta, qa".
        if (hockey.appId) {
            getService().uploadApp(hockey.appId, StringUtils.join(hockey.tags, ", "), hockey.releaseType, hockey.notify,
                    hockey.notesType, hockey.notes, hockey.status, artifact)
        } else {
            getService().upload(StringUtils.join(hockey.tags, ", "), hockey.releaseType, hockey.notify,
                    hockey.notesType, hockey.notes, hockey.status, artifact)
        }
    }

    void uploadArtifact(HockeyAppExt hockey, TypedFile artifact, TypedFile mapping) {
        logger.info("Upload artifact to HockeyApp: " + artifact.file())
        if (hockey.appId) {
            getService().uploadApp(hockey.appId, StringUtils.join(hockey.tags, ", "), hockey.releaseType, hockey.notify,
                    hockey.notesType, hockey.notes, hockey.status, artifact, mapping)
        } else {
            getService().upload(StringUtils.join(hockey.tags, ", "), hockey.releaseType, hockey.notify,
                    hockey.notesType, hockey.notes, hockey.status, artifact, mapping)
        }
    }

    /**
     * A new adapter and interceptor are built on every call, reading the extension's current
     * values each time.
     */
    HockeyService getService() {
        def hockey = project.hockeyapp as HockeyAppExt
        return new RestAdapter.Builder()
                .setEndpoint(hockey.endpoint)
                .setRequestInterceptor(new RequestInterceptorImpl(hockey))
                .setLog(new RetrofitLogger(logger))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build()
                .create(HockeyService.class)
    }

    @PackageScope
    static class RequestInterceptorImpl implements RequestInterceptor {

        final HockeyAppExt hockey

        RequestInterceptorImpl(HockeyAppExt hockey) {
            this.hockey = hockey
        }

        @Override
        void intercept(RequestFacade request) {
            request.addHeader("X-HockeyAppToken", hockey.token)
        }
    }
}
