package org.bukkit;

/** Stand-in for Bukkit's ChatColor: the colours the plug-in uses, as Minecraft colour codes. */
public enum ChatColor {
    RED('c'), GREEN('a'), GRAY('7'), YELLOW('e');

    /** Minecraft's formatting prefix. */
    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    /** Turns {@code altChar} followed by a colour or format code (as "&a") into a real code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
