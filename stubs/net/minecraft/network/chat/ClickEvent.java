// Stand-in for Minecraft's ClickEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && e.action == action && java.util.Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{" + action + ", " + value + "}";
    }

    /**
     * Only two actions here; Minecraft also has suggest-command, change-page and
     * copy-to-clipboard.
     */
    public enum Action {
        OPEN_URL,
        RUN_COMMAND
    }
}
