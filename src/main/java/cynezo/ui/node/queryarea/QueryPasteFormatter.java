package cynezo.ui.node.queryarea;

public class QueryPasteFormatter {
    // Modifies the pasted string in the following ways:
    //  · Removes trailing null characters
    //  · Replaces curly quotes with straight quotes
    public static String formatClipboardString(String str) {
        // Remove null characters at the end
        str = str.replaceAll("[\0]+\\Z", "");

        // Character ranges for the curly single quotes are U+2018 to U+201B (‘ ’ ‚ ‛)
        // Character ranges for the curly double quotes are U+201C to U+201F (“ ” „ ‟)
        if (str.length() > 1) {
            str = str
                    .replaceAll("[‘-‛]", "'")
                    .replaceAll("[“-‟]", "\"");
        }

        return str;
    }
}
