/*
 * Retrofit GET of /issues.json, sending the given text as the updated_on query parameter and the
 * number of issues to skip as offset, and returning one page of RedmineIssues.
 */
package dormerio.gradle.redmine

import retrofit.http.GET
import retrofit.http.Query

public interface RedmineService {
	@GET("/issues.json")
	RedmineIssues issues(@Query("updated_on") String updatedOn, @Query("offset") int offset)
}
