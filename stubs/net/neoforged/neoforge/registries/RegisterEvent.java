// Stand-in for NeoForge's RegisterEvent (host stand-in, stubs/): posted once on the mod bus by the start.
package net.neoforged.neoforge.registries;

// Unlike NeoForge's (one event per registry), one post lets every DeferredRegister add its entries.
public class RegisterEvent extends net.neoforged.bus.api.Event {
    public RegisterEvent() {
    }
}
