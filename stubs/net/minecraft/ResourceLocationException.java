// Stand-in for Minecraft's ResourceLocationException (host stand-in, stubs/): thrown for a malformed id.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
