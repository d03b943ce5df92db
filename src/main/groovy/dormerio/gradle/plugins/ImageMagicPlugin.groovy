/*
 * For Android application projects, registers an 'imagemagic' extension and, for each variant
 * whose flavor it lists, temporarily stamps a version label onto every ic_launcher.png among the
 * resource-merge inputs. Before mergeResources runs, each icon is copied into build/imagemagic and
 * then converted in place. After the task, or at the end of a build that stopped before that, the
 * copies are written back over the icons and the backup folder is deleted. The backup map links
 * the two phases.
 */
package dormerio.gradle.plugins

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant
import com.android.ide.common.res2.ResourceSet

import dormerio.gradle.ext.ImageMagicExt

import groovy.io.FileType

import org.apache.commons.io.FileUtils
import org.apache.commons.lang.StringUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class ImageMagicPlugin implements Plugin<Project> {

    // backup copy -> original launcher icon
    private final Map<File, File> backup = [:]

    private Project project

    private File backupDir

    @Override
    void apply(Project target) {
        project = target
        backupDir = new File("${project.buildDir}/imagemagic")
        // Checked only when this plugin is applied, so the Android application plugin must be
        // applied before it.
        if (project.plugins.hasPlugin(AppPlugin)) {
            def android = project.android as AppExtension
            def imagemagic = project.extensions.create('imagemagic', ImageMagicExt)
            android.applicationVariants.all { ApplicationVariant variant ->
                if (imagemagic.flavors.contains(variant.flavorName)) {
                    variant.mergeResources.doFirst {
                        // An empty or null versionName falls back to the version code, so code 42
                        // yields the label "42".
                        def versionName = StringUtils.isEmpty(imagemagic.versionName) ?
                                String.valueOf(variant.versionCode) :
                                imagemagic.versionName
                        drawVersionName(imagemagic, inputResourceSets, versionName)
                    }
                    variant.mergeResources.doLast {
                        rollbackLauncherIcon()
                    }
                }
            }
            // A failed or cancelled merge skips doLast, so the icons are also restored when the
            // build finishes.
            project.gradle.buildFinished { rollbackLauncherIcon() }
        } else {
            // Only logs; the build is not failed.
            project.logger.error("ImageMagic plugin not support non-Android projects")
        }
    }

    void drawVersionName(ImageMagicExt imagemagic, List<ResourceSet> res, String versionName) {
        res.each { rs ->
            rs.sourceFiles.each { rsFile ->
                if (rsFile.exists()) {
                    rsFile.eachFileRecurse(FileType.FILES) { file ->
                        if (StringUtils.equals("ic_launcher.png", file.name)) {
                            project.logger.info("Draw '${versionName}' on launcher icon: " + file)
                            // Keeps just the parent folder name, e.g.
                            // build/imagemagic/mipmap-hdpi/ic_launcher.png.
                            File backupFile = new File(backupDir, file.getParentFile().name + File.separatorChar + file.name)
                            // Copied before conversion so the unmodified icon survives; the file
                            // date is preserved.
                            FileUtils.copyFile(file, backupFile, true)
                            backup.put(backupFile, file)
                            imagemagic.doConvert(file, versionName)
                        }
                    }
                }
            }
        }
    }

    void rollbackLauncherIcon() {
        backup.entrySet().each {
            project.logger.info("Rollback launcher icon: " + it.value)
            FileUtils.copyFile(it.key, it.value, true)
        }
        // Emptied so the next variant's run starts with no stale entries.
        backup.clear()
        FileUtils.deleteDirectory(backupDir)
    }

}
