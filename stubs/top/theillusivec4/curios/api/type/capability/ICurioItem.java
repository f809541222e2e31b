// Stand-in for Curios' ICurioItem (host stand-in, stubs/): only what ArgonMod calls.
package top.theillusivec4.curios.api.type.capability;

// Marks an item Curios can wear; the real interface's hooks all have defaults and none is used.
public interface ICurioItem {
}
