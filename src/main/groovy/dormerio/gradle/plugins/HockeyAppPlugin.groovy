/*
 * Registers an upload task for every application variant of an Android app project, but only
 * variants whose flavor is listed in the hockeyapp extension get their first output file, mapping
 * file and a dependency on assemble. The extension takes its token and appId from project
 * properties when they are set. A CHANGELOG.md in build/outputs fills empty release notes as
 * markdown. Nothing is set up unless the Android application plugin was applied before this one.
 */
package dormerio.gradle.plugins

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant

import dormerio.gradle.ext.HockeyAppExt
import dormerio.gradle.task.HockeyAppTask

import org.apache.commons.lang.StringUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class HockeyAppPlugin implements Plugin<Project> {

    private Project project

    private File outputsDir

    @Override
    void apply(Project target) {
        project = target
        outputsDir = new File(project.buildDir, "outputs")

        // hasPlugin sees only plugins already applied, so this plugin must be applied after the
        // Android application plugin.
        if (project.plugins.hasPlugin(AppPlugin.class)) {
            def hockey = project.extensions.create("hockeyapp", HockeyAppExt.class)
            configureExtension(project, hockey)

            def android = project.android as AppExtension
            android.applicationVariants.all { ApplicationVariant variant ->
                def task = project.tasks.create(
                        "hockeyUpload${variant.name.capitalize()}", HockeyAppTask.class)
                task.group = "DormeRio"
                task.description = "Upload '${variant.flavorName}' artifact to HockeyApp"
                if (hockey.flavors.contains(variant.flavorName)) {
                    task.artifacts.put(variant.outputs.first().outputFile, variant.mappingFile)
                    task.dependsOn variant.assemble
                    // Never being up to date makes the upload run on every invocation.
                    task.outputs.upToDateWhen { false }
                }
            }

            // a changelog in the outputs dir serves as release notes unless notes are set
            def changelog = new File(outputsDir, "CHANGELOG.md")
            // Checked just before an upload runs, after the build script and any changelog task.
            project.gradle.taskGraph.beforeTask { task ->
                if (task instanceof HockeyAppTask && changelog.exists() && StringUtils.isEmpty(hockey.notes)) {
                    hockey.notes = changelog.text
                    hockey.notesType = HockeyAppExt.MARKDOWN
                }
            }
        }
    }

    public static void configureExtension(final Project project, final HockeyAppExt hockey) {
        // token
        if (project.hasProperty("hockeyAppToken")) {
            hockey.token = project.hockeyAppToken
        }

        // appId
        if (project.hasProperty("hockeyAppId")) {
            hockey.appId = project.hockeyAppId
        }

    }
}
