/*
 * Holds a tag name and its date, both final, and renders them as {name='v1', date=...}.
 */
package dormerio.gradle.util

class GitTag {

    final String name

    final Date date

    GitTag(String name, Date date) {
        this.name = name
        this.date = date
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", date=" + date +
                '}'
    }
}
