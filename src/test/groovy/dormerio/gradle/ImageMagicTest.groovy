/*
 * Builds the free and paid debug APKs of the example app and compares the launcher icon inside
 * each with the source PNG. pixels decodes a PNG into ARGB values, so images are compared by
 * content rather than by file bytes. apkIcon reads the mdpi icon entry from a built APK and closes
 * the zip even when the entry can't be read.
 */
package dormerio.gradle

import java.util.zip.ZipFile
import javax.imageio.ImageIO

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

/** Merges the example app's resources with the version stamped onto the launcher icons of flavor free. */
class ImageMagicTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    static List<Integer> pixels(InputStream png) {
        def image = ImageIO.read(png)
        return image.getRGB(0, 0, image.width, image.height, null, 0, image.width).toList()
    }

    static List<Integer> apkIcon(File dir, String flavor) {
        def apk = new ZipFile(new File(dir, "build/outputs/apk/example-${flavor}-debug.apk"))
        try {
            return pixels(apk.getInputStream(apk.getEntry("res/drawable-mdpi-v4/ic_launcher.png")))
        } finally {
            apk.close()
        }
    }

    @Test
    void stampsTheListedFlavorsIconsAndRestoresTheSources() {
        def dir = GradleRun.example(tmp, "")
        def source = new File(dir, "src/main/res/drawable-mdpi/ic_launcher.png")
        def before = source.bytes
        def run = GradleRun.run(dir, "assembleFreeDebug", "assemblePaidDebug")
        assertEquals(run.output, 0, run.exitCode)
        // The stamp must leave the source icon byte for byte unchanged and remove its
        // build/imagemagic work folder.
        assertArrayEquals(before, source.bytes)
        assertFalse(new File(dir, "build/imagemagic").exists())
        def original = pixels(new ByteArrayInputStream(before))
        // Only free is stamped, so its icon differs from the source while paid's still matches it.
        assertNotEquals(original, apkIcon(dir, "free"))
        assertEquals(original, apkIcon(dir, "paid"))

        // a merge that fails after the stamp leaves the sources as they were too
        def broken = new File(dir, "src/main/res/values/broken.xml")
        broken.parentFile.mkdirs()
        // The unclosed XML makes the resource merge fail.
        broken.text = "<resources><string name="
        run = GradleRun.run(dir, "assembleFreeDebug")
        assertNotEquals(run.output, 0, run.exitCode)
        assertArrayEquals(before, source.bytes)
    }
}
