/*
 * Holds only the font-related subset of the attribute constants, each value equal to its namesake
 * in ComponentAttrs; changing one copy without the other would make lookups through the two
 * classes disagree.
 */
package app.res.fontattrs;

public final class FontAttrs {
    public static final int alpha = 0x7f04002b;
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
    public static final int ttcIndex = 0x7f0402bd;
}
