// Stand-in for a Sable sub-level (host stand-in, stubs/): only a name, for the host's registrations.
package dev.ryanhcode.sable;

public record SubLevel(String name) {
}
