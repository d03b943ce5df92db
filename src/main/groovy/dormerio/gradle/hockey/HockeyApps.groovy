/*
 * Holds the list of HockeyApp entries that HockeyService upload calls return.
 */
package dormerio.gradle.hockey

class HockeyApps {
    List<HockeyApp> apps
}
