// Stand-in for the crypto library's package-private iaik.tsp.a: the package initializer under its short name.
package iaik.tsp;

final class a {
  private a() { }

  static void a() { Initializer.initialize(); }
}
