/** Made once while GameCanvas initialises; it holds no state of its own. */
final class Dialogue {
}
