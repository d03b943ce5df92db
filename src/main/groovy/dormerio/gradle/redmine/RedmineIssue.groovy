/*
 * Holds one issue's id and subject, plus its project, tracker and status as id-name pairs with
 * short string forms.
 */
package dormerio.gradle.redmine

class RedmineIssue {
	long id
	IdName project
	IdName tracker
	IdName status
	String subject

	@Override
	String toString() {
		return "{id=$id, subject='$subject'}"
	}

	public static class IdName {
		long id
		String name

		@Override
		String toString() {
			return "#$id $name"
		}
	}
}
