/** Text-wrap settings of GameCanvas.wrapText. */
final class Config {
    /** One count, then three shorts a line: room for 85 lines. */
    static int wrapBufferSize = 256;
    /** Enables the \^ (bold), \_ (underline) and \digit (palette) escapes. */
    static boolean escapesEnabled = true;
}
