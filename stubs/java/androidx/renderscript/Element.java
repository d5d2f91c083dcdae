/*
 * Stand-in for AndroidX RenderScript's Element: the pixel element type. Only U8_4 (four unsigned
 * 8-bit channels, an ARGB_8888 pixel) exists in this Java replacement.
 */
package androidx.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
