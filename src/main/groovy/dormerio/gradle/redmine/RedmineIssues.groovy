/*
 * Wraps the list of issues returned by the service's issues query.
 */
package dormerio.gradle.redmine

class RedmineIssues {
	List<RedmineIssue> issues
}
