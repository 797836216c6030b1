package unnamed;

/**
 * The launcher's entries: this program holds one game.
 */
final class MenuEntries {

    static String[] getAll() {
        return new String[] { "GameCanvas" };
    }

    /** The MIDlet's name, or the entry itself when the name is not set. */
    static String getLabel(String id) {
        String name = RepeatingKey.readProperty("MIDlet-Name");
        return name != null ? name : id;
    }
}
