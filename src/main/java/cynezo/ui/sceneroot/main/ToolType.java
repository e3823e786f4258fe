/*
 * Lists the tools the picker can open, each with a localized display name and an icon resource
 * path.
 */
package cynezo.ui.sceneroot.main;

import cynezo.ui.util.i18n.I18n;

public enum ToolType {
    /**
     * Each display name is fetched from I18n once, when the enum is initialized, so toString keeps
     * that text even if the locale changes later.
     */
    KWIC(I18n.getMessage("kwic.toolName")),
    GRAPHCOLL(I18n.getMessage("graphColl.toolName")),
    WORDS(I18n.getMessage("wordsTool.toolName")),
    TEXT(I18n.getMessage("textTool.toolName"));
    
    private final String displayText;
    
    ToolType(String displayText) {
        this.displayText = displayText;
    }
    
    public String getIconPath() {
        // The switch covers every constant with no default, so a new constant will not compile
        // until it gets an icon path.
        return switch (this) {
            case KWIC -> "/images/kwic-icon.png";
            case GRAPHCOLL -> "/images/graphcoll-icon.png";
            case WORDS -> "/images/words-icon.png";
            case TEXT -> "/images/text-icon.png";
        };
    }
    
    @Override
    public String toString() {
        return displayText;
    }
}
