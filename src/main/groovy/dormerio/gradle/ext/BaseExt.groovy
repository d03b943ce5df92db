/*
 * Stores a set of flavor names, which flavors(...) replaces wholesale.
 */
package dormerio.gradle.ext

public class BaseExt {

  Set<String> flavors = []

  public void flavors(final String... flavors) {
    this.flavors = Arrays.asList(flavors).toSet()
  }
}
