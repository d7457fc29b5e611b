/*
 * Holds a flat table of compile-time int constants, one per attribute name, covering font,
 * anchoring, keyline, inset and status-bar attributes; callers read them statically and nothing is
 * instantiated. Each font-related name here carries the same value as its namesake in FontAttrs.
 */
package app.res.attrs;

public final class ComponentAttrs {
    public static final int alpha = 0x7f04002b;
    public static final int coordinatorLayoutStyle = 0x7f0400d3;
    public static final int font = 0x7f040144;
    public static final int fontProviderAuthority = 0x7f040146;
    public static final int fontProviderCerts = 0x7f040147;
    public static final int fontProviderFetchStrategy = 0x7f040148;
    public static final int fontProviderFetchTimeout = 0x7f040149;
    public static final int fontProviderPackage = 0x7f04014a;
    public static final int fontProviderQuery = 0x7f04014b;
    public static final int fontStyle = 0x7f04014c;
    public static final int fontVariationSettings = 0x7f04014d;
    public static final int fontWeight = 0x7f04014e;
    /**
     * Entries are sorted both by name and by ascending value, so a new constant placed out of
     * order breaks that pattern.
     */
    public static final int keylines = 0x7f04018c;
    public static final int layout_anchor = 0x7f040197;
    public static final int layout_anchorGravity = 0x7f040198;
    public static final int layout_behavior = 0x7f040199;
    public static final int layout_dodgeInsetEdges = 0x7f04019c;
    public static final int layout_insetEdge = 0x7f04019d;
    public static final int layout_keyline = 0x7f04019e;
    public static final int statusBarBackground = 0x7f040252;
    public static final int ttcIndex = 0x7f0402bd;
}
