/*
 * Set of named colour themes, each holding a display label and six colour ints (background, panel,
 * ink, muted, accent, tint), with read turning a stored constant name back into a theme.
 */
package app.prinero;

enum Palette {
    GRAPHITE("Чёрно-белая", -15987698, -14474456, -328965, -4342332, -986891, -13355971),
    AMETHYST("Аметист", -15594468, -14016967, -330753, -3556393, -2573569, -12176809),
    ICE("Ледяной синий", -16116963, -15062471, -787457, -5060391, -6233089, -14137761),
    FOREST("Хвоя", -16050670, -14863831, -1049613, -5190725, -6166599, -14137032),
    ROSE("Сакура", -14938088, -13032656, -3593, -2639416, -19762, -11326143),
    OLED("OLED", -16777216, -15329768, -328966, -4473921, -1, -14540251);
    
    final int accent;
    final int bg;
    final String label;
    final int muted;
    final int panel;
    final int tint;

    /**
     * Parameter order is label, bg, panel, ink, muted, accent, tint, matching the order of values
     * in each constant.
     */
    Palette(String label, int bg, int panel, int ink, int muted, int accent, int tint) {
        this.label = label;
        this.bg = bg;
        this.panel = panel;
        this.ink = ink;
        this.muted = muted;
        this.accent = accent;
        this.tint = tint;
    }

    final int ink;

    /**
     * Looks up by the constant's exact name, not its label; any unmatched name falls back to
     * GRAPHITE.
     */
    static Palette read(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException unused) {
            return GRAPHITE;
        }
    }
}
