// Stand-in for Paper's org.bukkit.Tag: the two block tags the plug-in checks.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> LOGS = m -> m == Material.OAK_LOG || m == Material.BIRCH_LOG;
    Tag<Material> LEAVES = m -> m == Material.OAK_LEAVES;

    boolean isTagged(T item);
}
