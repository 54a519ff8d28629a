// Stand-in for the Bukkit API: a point in a world.
package org.bukkit;

/**
 * There is no equals or hashCode, so two locations at one point are unequal, unlike Bukkit's
 * Location.
 */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Chunk getChunk() {
        return world.getChunkAt(this);
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        return String.format("Location{world=%s,x=%.2f,y=%.2f,z=%.2f}", world == null ? null : world.getName(), x, y, z);
    }
}
