// Stand-in for Fabric Loader: MappingResolver. The stand-in game declares the intermediary names
// itself, so the runtime namespace is "intermediary" and every name maps to itself.
package net.fabricmc.loader.api;

public final class MappingResolver {
    public String mapClassName(String namespace, String className) {
        return className;
    }
}
