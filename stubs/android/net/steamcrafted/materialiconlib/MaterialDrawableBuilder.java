// Stand-in for materialiconlib's MaterialDrawableBuilder (net.steamcrafted.materialiconlib), not served: only the icon names the code uses.
package net.steamcrafted.materialiconlib;

public class MaterialDrawableBuilder {
    public enum IconValue { CHEVRON_DOUBLE_DOWN, CHEVRON_DOUBLE_UP }
}
