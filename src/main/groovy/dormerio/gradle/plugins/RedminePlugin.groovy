/*
 * Registers a 'redmine' extension, fills it from project properties, and creates changelog tasks
 * of type RedmineTask. For Android application projects it adds one task per application variant,
 * each running after that variant's assemble task. Other projects get a single task. Properties
 * are copied at apply time, so a later redmine block in the build script can overwrite them.
 */
package dormerio.gradle.plugins

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant

import dormerio.gradle.ext.RedmineExt
import dormerio.gradle.task.RedmineTask

import org.apache.commons.lang.StringUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class RedminePlugin implements Plugin<Project> {


    private Project project

    @Override
    void apply(final Project target) {
        project = target
        def redmine = project.extensions.create('redmine', RedmineExt)
        configureExtension(project, redmine)

        // The Android application plugin must be applied before this one, or this check fails and
        // the single-task branch is taken.
        if (project.plugins.hasPlugin(AppPlugin)) {
            def android = project.android as AppExtension
            // all runs for variants that already exist and for ones added later; variant
            // "freeDebug" yields assembleChangelogFreeDebug.
            android.applicationVariants.all { final ApplicationVariant variant ->
                def task = project.tasks.create("assembleChangelog${variant.name.capitalize()}", RedmineTask)
                task.group = 'DormeRio'
                task.description = "Assemble CHANGELOG.md file from Redmine for '${variant.flavorName}' artifact"
                task.dependsOn(variant.assemble)
                // never considered up to date, the changelog is rebuilt on every run
                task.outputs.upToDateWhen { false }
            }
        } else {
            def task = project.tasks.create("assembleChangelog", RedmineTask)
            task.group = 'DormeRio'
            task.description = 'Assemble CHANGELOG.md file from Redmine'
        }
    }

    /**
     * Only properties that are present are copied; absent ones leave the extension's defaults
     * untouched.
     */
    static void configureExtension(final Project project, final RedmineExt redmine) {
        if (project.hasProperty('redmineUrl')) {
            redmine.url = project.redmineUrl
        }
        if (project.hasProperty('redmineApiKey')) {
            redmine.apiKey = project.redmineApiKey
        }
        if (project.hasProperty('redmineProjectId')) {
            redmine.projectId = project.redmineProjectId
        }
        if (project.hasProperty('redmineTrackers')) {
            // Adjacent commas count as one separator, so "Bug,,Feature" gives two entries; spaces
            // around names are kept.
            redmine.trackers = StringUtils.split(project.redmineTrackers, ',')
        }
        if (project.hasProperty('redmineStatuses')) {
            redmine.statuses = StringUtils.split(project.redmineStatuses, ',')
        }
        if (project.hasProperty('redmineSinceDate')) {
            redmine.sinceDate = project.redmineSinceDate
        }
        if (project.hasProperty('redmineSinceTag')) {
            redmine.sinceTag = project.redmineSinceTag
        }
        if (project.hasProperty('redmineIgnoreSslErrors')) {
            // Only "true", in any letter case, gives true; any other text gives false.
            redmine.ignoreSslErrors = Boolean.parseBoolean(project.redmineIgnoreSslErrors)
        }
    }
}
