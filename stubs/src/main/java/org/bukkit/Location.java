// Stand-in for Paper's org.bukkit.Location: a world position with pitch and yaw.
package org.bukkit;

/**
 * Unlike Bukkit's mutable Location, each field here is final and has no setter.
 */
public class Location {
    private final World world;
    private final double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    @Override public String toString() { return "Location{" + x + "," + y + "," + z + " yaw=" + yaw + " pitch=" + pitch + "}"; }
}
