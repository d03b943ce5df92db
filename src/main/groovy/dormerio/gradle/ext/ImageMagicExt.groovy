/*
 * Stamps a version label onto an icon image in place by running a convert command. The short
 * doConvert picks label size, outline width and corner offset from the icon's density folder name,
 * and the full doConvert builds and runs the command, printing I/O failures instead of throwing
 * them.
 */
package dormerio.gradle.ext

import dormerio.gradle.util.SystemUtils

class ImageMagicExt extends BaseExt {

  // label settings per drawable density folder
  private static final Map<String, String> POINT_SIZE = new HashMap<>()
  private static final Map<String, String> STROKE_WIDTH = new HashMap<>()
  private static final Map<String, String> ANNOTATE = new HashMap<>()

  static {
    POINT_SIZE.put("drawable-mdpi", "12")
    POINT_SIZE.put("drawable-hdpi", "16")
    POINT_SIZE.put("drawable-xhdpi", "24")
    POINT_SIZE.put("drawable-xxhdpi", "32")

    STROKE_WIDTH.put("drawable-mdpi", "4")
    STROKE_WIDTH.put("drawable-hdpi", "4")
    STROKE_WIDTH.put("drawable-xhdpi", "6")
    STROKE_WIDTH.put("drawable-xxhdpi", "8")

    ANNOTATE.put("drawable-mdpi", "+2+0")
    ANNOTATE.put("drawable-hdpi", "+2+0")
    ANNOTATE.put("drawable-xhdpi", "+4+0")
    ANNOTATE.put("drawable-xxhdpi", "+4+0")
  }

  String executable = "convert"

  String versionName

  public void executable(final String executable) {
    this.executable = executable
  }

  public void versionName(final String versionName) {
    this.versionName = versionName
  }

  public void doConvert(final File iconFile, final String version) {
    // For res/drawable-xhdpi/icon.png this gives drawable-xhdpi, which selects 24, 6 and +4+0. An
    // unlisted folder gets 40, 10 and +6+0, and Groovy's get with a default also stores it in the
    // shared map.
    def name = iconFile.parentFile.name
    doConvert(iconFile,
        version,
        POINT_SIZE.get(name, "40"),
        STROKE_WIDTH.get(name, "10"),
        ANNOTATE.get(name, "+6+0")
    )
  }

  public void doConvert(
      final File iconFile, final String version,
      final String pointSize, final String strokeWidth, final String annotate) {
    try {
      // The input and output paths match, so the icon is overwritten. The first annotate draws a
      // dark outline and the second, after -stroke none, fills the text on top.
      SystemUtils.execCmd(executable,
          iconFile.absolutePath,
          "-pointsize ${pointSize}",
          "-fill yellow -gravity SouthEast",
          "-stroke #000A -strokewidth ${strokeWidth}",
          "-annotate ${annotate} ${version}",
          "-stroke none",
          "-annotate ${annotate} ${version}",
          iconFile.absolutePath)
    } catch (IOException e) {
      // The exception is swallowed, so the caller carries on as if the icon was stamped.
      e.printStackTrace()
    }
  }
}
