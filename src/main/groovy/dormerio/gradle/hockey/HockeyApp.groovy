/*
 * Empty type that HockeyApps holds as the elements of an upload reply.
 */
package dormerio.gradle.hockey

class HockeyApp {
}
