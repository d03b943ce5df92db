/*
 * Holds upload settings as mutable properties with defaults, where each DSL-style method
 * overwrites one property and tags(...) replaces the whole tag set.
 */
package dormerio.gradle.ext

public class HockeyAppExt extends BaseExt {

  public static final int TEXT = 0
  public static final int MARKDOWN = 1

  String token
  String appId
  int releaseType = 0
  int notify = 1
  /**
   * Starts as TEXT, and the TEXT and MARKDOWN constants are the named values for this field.
   */
  int notesType = TEXT
  String notes = ""
  int status = 2
  Set<String> tags = ["test"]

  boolean strictMode = true

  String endpoint = "https://rink.hockeyapp.net/api/2/apps"

  def void token(final String token) {
    this.token = token
  }

  def void appId(final String appId) {
    this.appId = appId
  }

  def void releaseType(final int releaseType) {
    this.releaseType = releaseType
  }

  /**
   * Writes to the notify property, so anything reading this setting must read notify.
   */
  def void notifyTesters(final int notifyTesters) {
    this.notify = notifyTesters
  }

  def void notesType(final int notesType) {
    this.notesType = notesType
  }

  def void notes(final String notes) {
    this.notes = notes
  }

  /**
   * Writes to the status property.
   */
  def void downloadStatus(final int downloadStatus) {
    this.status = downloadStatus
  }

  /**
   * Replaces the default ["test"] set instead of adding to it, and duplicate arguments collapse
   * into one entry.
   */
  def void tags(final String... tags) {
    this.tags = Arrays.asList(tags).toSet()
  }

  def void strictMode(final boolean strictMode) {
    this.strictMode = strictMode
  }

  def void endpoint(final String endpoint) {
    this.endpoint = endpoint
  }
}
