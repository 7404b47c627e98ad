package mobi.callavex.discover.ui.models;

/**
 * Shortcut node
 */
public class ShortcutNode extends Node {
    /**
     * uid
     */
    private static final long serialVersionUID = 2465906219576718499L;

    // the shortcut type
    public int shortcutType = 0;

}
