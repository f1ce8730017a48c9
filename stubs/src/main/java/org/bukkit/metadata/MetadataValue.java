// Stand-in for Paper's org.bukkit.metadata.MetadataValue: a stored value read as a long.
package org.bukkit.metadata;

@FunctionalInterface
public interface MetadataValue {
    long asLong();
}
