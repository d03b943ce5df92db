/*
 * Declares Retrofit multipart POST calls that upload a build to HockeyApp and convert the reply
 * into HockeyApps. Every call sends the same form parts: tags, release type, notify, notes type,
 * notes, status and the build file under part name "ipa". The upload variants post to /upload with
 * no app id. The uploadApp variants put the app id into the path. Each has a second overload that
 * adds a dsym file part.
 */
package dormerio.gradle.hockey

import retrofit.http.Multipart
import retrofit.http.POST
import retrofit.http.Part
import retrofit.http.Path
import retrofit.mime.TypedFile

interface HockeyService {
    /**
     * Leading-slash paths are resolved against the endpoint of the RestAdapter that creates this
     * service.
     */
    @Multipart
    @POST("/upload")
    HockeyApps upload(@Part("tags") String tags,
                      @Part("release_type") int releaseType,
                      @Part("notify") int notify,
                      @Part("notes_type") int notesType,
                      @Part("notes") String notes,
                      @Part("status") int status,
                      @Part("ipa") TypedFile apk)

    /**
     * Retrofit substitutes appId into the {appId} path segment.
     */
    @Multipart
    @POST("/{appId}/app_versions/upload")
    HockeyApps uploadApp(@Path("appId") String appId,
                         @Part("tags") String tags,
                         @Part("release_type") int releaseType,
                         @Part("notify") int notify,
                         @Part("notes_type") int notesType,
                         @Part("notes") String notes,
                         @Part("status") int status,
                         @Part("ipa") TypedFile apk)

    /**
     * Callers reach this overload instead of the first by passing the extra dsym file.
     */
    @Multipart
    @POST("/upload")
    HockeyApps upload(@Part("tags") String tags,
                      @Part("release_type") int releaseType,
                      @Part("notify") int notify,
                      @Part("notes_type") int notesType,
                      @Part("notes") String notes,
                      @Part("status") int status,
                      @Part("ipa") TypedFile apk,
                      @Part("dsym") TypedFile dsym)

    /**
     * App-specific upload with the dsym part; the build file still goes under the "ipa" part name.
     */
    @Multipart
    @POST("/{appId}/app_versions/upload")
    HockeyApps uploadApp(@Path("appId") String appId,
                         @Part("tags") String tags,
                         @Part("release_type") int releaseType,
                         @Part("notify") int notify,
                         @Part("notes_type") int notesType,
                         @Part("notes") String notes,
                         @Part("status") int status,
                         @Part("ipa") TypedFile apk,
                         @Part("dsym") TypedFile dsym)
}
