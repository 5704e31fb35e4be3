/*
 * Tracks block positions whose falling-block behaviour is suppressed, along with the set of
 * players who own each one. Positions come from placements and breaks by players who turned the
 * feature on. Keys are "worldUUID:x:y:z" strings built by toKey and split back apart by the
 * metadata and cleanup helpers, so every one of them depends on that format. Physics,
 * falling-block spawn and falling-block change events at a tracked key are cancelled, and the
 * block is put back through the plugin's location-bound scheduler; piston events carry the key
 * along with the moved block. Ownership is released per player by unprotectByPlayer, and a
 * repeating task drops keys whose block is no longer a protectable type.
 */
package elteto.nest.shotcrete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.FixedMetadataValue;

public class ShotcreteListener implements Listener {

    /**
     * Metadata flag written beside the tracking sets; nothing in this class reads it, so
     * protection is decided by protectedKeys alone.
     */
    private static final String META_KEY = "shotcrete_protected";

    /**
     * Supplies each player's enabled and advanced state, the scheduler and the server used to look
     * up worlds by UUID.
     */
    private final ShotcretePlugin plugin;

    /** Blocks marked as protected, keyed by "worldUUID:x:y:z". Thread-safe for Folia. */
    private final Set<String> protectedKeys = ConcurrentHashMap.newKeySet();

    /** Maps each protected block key to the set of player UUIDs who placed it. Thread-safe. */
    private final Map<String, Set<UUID>> ownerMap = new ConcurrentHashMap<>();

    /**
     * The plugin's scheduler must already exist here, because the repeating cleanup task is
     * registered during construction; its first run comes after the same 40-tick delay as its
     * period.
     */
    public ShotcreteListener(ShotcretePlugin plugin) {
        this.plugin = plugin;
        // Cleanup task every 40 ticks (2 seconds)
        plugin.getTaskScheduler().runTaskTimer(new Runnable() {
            @Override
            public void run() {
                cleanupStaleLocations();
            }
        }, 40L, 40L);
    }

    /**
     * Remove a player from all block owner sets.
     * Only unprotects location when no owners remain.
     * Called when the player disables shotcrete or disconnects.
     */
    public void unprotectByPlayer(UUID playerUUID) {
        // An explicit iterator lets emptied entries be removed during the walk. A key owned by A
        // and B keeps its protection when A leaves, because B remains; it is dropped only once its
        // owner set becomes empty.
        Iterator<Map.Entry<String, Set<UUID>>> it = ownerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<UUID>> entry = it.next();
            Set<UUID> owners = entry.getValue();
            owners.remove(playerUUID);
            if (owners.isEmpty()) {
                String key = entry.getKey();
                protectedKeys.remove(key);
                removeMetadataByKeySafely(key);
                it.remove();
            }
        }
    }

    /**
     * The world UUID contains hyphens but no colons, so splitting on ":" always yields exactly
     * four parts; negative coordinates such as "-5" parse back with Integer.parseInt.
     */
    private String toKey(Block block) {
        return block.getWorld().getUID().toString()
                + ":" + block.getX()
                + ":" + block.getY()
                + ":" + block.getZ();
    }

    /**
     * Uses the floored block coordinates, so a falling entity spawned at x = 10.5 maps to the same
     * key as the block at x = 10.
     */
    private String toKey(Location loc) {
        return loc.getWorld().getUID().toString()
                + ":" + loc.getBlockX()
                + ":" + loc.getBlockY()
                + ":" + loc.getBlockZ();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clears the player's enabled and advanced flags first, then releases their ownership of
        // every tracked block.
        UUID uuid = event.getPlayer().getUniqueId();
        plugin.removeEnabledPlayer(uuid);
        unprotectByPlayer(uuid);
    }

    /**
     * With HIGHEST priority and ignoreCancelled, only placements that other listeners left
     * standing are tracked, and only the placed block itself is tracked.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (!plugin.isEnabled(player)) return;

        Block block = event.getBlockPlaced();
        boolean advanced = plugin.isAdvanced(player);
        if (isProtectable(block.getType(), advanced)) {
            protect(block, player.getUniqueId());
        }
    }

    /**
     * The broken block is not tracked; its six neighbours are. Example: breaking the block under a
     * stack of three sand protects the UP neighbour directly, and propagation then protects the
     * two sand blocks above it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!plugin.isEnabled(player)) return;

        boolean advanced = plugin.isAdvanced(player);
        Block broken = event.getBlock();
        for (BlockFace face : ADJACENT_FACES) {
            Block adjacent = broken.getRelative(face);
            if (isProtectable(adjacent.getType(), advanced)) {
                protect(adjacent, player.getUniqueId());
                // Chain propagation: protect the protectable column stacked above as well
                propagateProtectionUpward(adjacent, player.getUniqueId(), advanced);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        // Cheap early exit, because physics events fire very often and nothing needs checking
        // while no key is tracked.
        if (protectedKeys.isEmpty()) return;
        Block block = event.getBlock();
        // Passing advanced = true catches every protectable type, whatever mode the owner is in.
        if (!isProtectable(block.getType(), true)) return;
        if (protectedKeys.contains(toKey(block))) {
            event.setCancelled(true);
            // Restore protection for falling column so upper blocks also get saved
            Set<UUID> owners = ownerMap.get(toKey(block));
            if (owners != null) {
                for (UUID owner : owners) {
                    propagateProtectionUpward(block, owner, true);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Pushes and pulls are both handled by one helper, which shifts each tracked key one step
        // in the event's direction.
        handlePistonMovement(event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        handlePistonMovement(event.getBlocks(), event.getDirection());
    }

    /**
     * Update protectedKeys after piston movement so protection follows the moved blocks.
     */
    private void handlePistonMovement(List<Block> blocks, BlockFace direction) {
        // Collects all moves first and applies them in two passes. Example: tracked blocks at x=1
        // and x=2 pushed east remove keys 1 and 2 and then add keys 2 and 3, so key 2 is not lost
        // after being re-added.
        if (protectedKeys.isEmpty() || blocks.isEmpty()) return;

        Map<String, Set<UUID>> toAdd = new HashMap<>();
        List<String> toRemove = new ArrayList<>();

        for (Block block : blocks) {
            String oldKey = toKey(block);
            if (!protectedKeys.contains(oldKey)) continue;

            Block newBlock = block.getRelative(direction);
            String newKey = toKey(newBlock);

            // Move owner info
            Set<UUID> owners = ownerMap.get(oldKey);
            if (owners != null) {
                // Copies the owner set so the new key gets its own set, separate from the one
                // being removed.
                toAdd.put(newKey, new HashSet<>(owners));
            }
            // The old key is dropped even when it has no owner entry, so only keys with owners
            // reach the new position.
            toRemove.add(oldKey);
        }

        for (String oldKey : toRemove) {
            protectedKeys.remove(oldKey);
            ownerMap.remove(oldKey);
            removeMetadataByKeySafely(oldKey);
        }
        for (Map.Entry<String, Set<UUID>> entry : toAdd.entrySet()) {
            protectedKeys.add(entry.getKey());
            ownerMap.put(entry.getKey(), entry.getValue());
            setMetadataByKeySafely(entry.getKey());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        // Catches a falling entity spawned at a tracked position and cancels it before it can
        // move.
        if (protectedKeys.isEmpty()) return;
        if (!(event.getEntity() instanceof FallingBlock)) return;

        FallingBlock fallingBlock = (FallingBlock) event.getEntity();
        Location spawnLoc = event.getLocation();
        final String key = toKey(spawnLoc);
        if (!protectedKeys.contains(key)) return;

        // Cancel falling immediately
        event.setCancelled(true);

        // The material is read from the entity, because the block at the spawn position may
        // already have changed.
        final Material mat = getFallingBlockMaterial(fallingBlock);
        // Rebuilt from block coordinates, so the restore task targets the exact integer position
        // that the key describes.
        final Location restoreLoc = new Location(spawnLoc.getWorld(),
                spawnLoc.getBlockX(), spawnLoc.getBlockY(), spawnLoc.getBlockZ());

        // Restore the block through the location-bound scheduler (Folia compatible)
        plugin.getTaskScheduler().runTaskAt(restoreLoc, new Runnable() {
            public void run() {
                Block b = restoreLoc.getBlock();
                // The block is restored only if the position is still air, so anything placed
                // there in the meantime is kept.
                if (b.getType() == Material.AIR) {
                    Set<UUID> owners = ownerMap.get(key);
                    b.setType(mat);
                    if (owners != null) {
                        // Iterates a snapshot of the owners while protect re-adds each one, which
                        // writes the key and its metadata back for the restored block.
                        for (UUID owner : new HashSet<>(owners)) {
                            protect(b, owner);
                        }
                    }
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Handles a falling entity changing a tracked block; the change is cancelled and the
        // entity removed so it cannot continue.
        if (protectedKeys.isEmpty()) return;
        if (!(event.getEntity() instanceof FallingBlock)) return;

        final Block block = event.getBlock();
        final String key = toKey(block);
        if (!protectedKeys.contains(key)) return;

        // Cancel the block becoming the falling block entity
        event.setCancelled(true);

        // Remove the falling entity so it doesn't continue falling
        FallingBlock fb = (FallingBlock) event.getEntity();
        // The material is captured before the entity is removed; the block is later restored under
        // the same air-only condition as the spawn handler.
        final Material mat = getFallingBlockMaterial(fb);
        final Location restoreLoc = new Location(block.getWorld(),
                block.getX(), block.getY(), block.getZ());
        fb.remove();

        // Restore the block at its original position
        plugin.getTaskScheduler().runTaskAt(restoreLoc, new Runnable() {
            public void run() {
                Block b = restoreLoc.getBlock();
                if (b.getType() == Material.AIR) {
                    Set<UUID> owners = ownerMap.get(key);
                    b.setType(mat);
                    if (owners != null) {
                        for (UUID owner : new HashSet<>(owners)) {
                            protect(b, owner);
                        }
                    }
                }
            }
        });
    }

    // ---- Internal helpers --------------------------------------------------

    private void protect(Block block, UUID ownerUUID) {
        // Adding the same owner twice changes nothing. computeIfAbsent creates a concurrent owner
        // set for a new key. A metadata failure is swallowed, so the two tracking structures are
        // updated regardless.
        String key = toKey(block);
        protectedKeys.add(key);
        Set<UUID> owners = ownerMap.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        owners.add(ownerUUID);
        try {
            block.setMetadata(META_KEY, new FixedMetadataValue(plugin, true));
        } catch (Exception e) {
            // Ignore metadata errors in edge cases
        }
    }

    /**
     * Walks up from the block above base and stops at the first non-protectable block, at a block
     * this owner already owns, or after 320 steps. Example: sand with three sand blocks above it
     * and then stone protects those three and stops at the stone.
     */
    private void propagateProtectionUpward(Block base, UUID ownerUUID, boolean advanced) {
        Block above = base.getRelative(BlockFace.UP);
        int limit = 320;
        while (limit-- > 0 && isProtectable(above.getType(), advanced)) {
            String key = toKey(above);
            Set<UUID> owners = ownerMap.get(key);
            // Stop if this player already owns it
            if (owners != null && owners.contains(ownerUUID)) break;
            protect(above, ownerUUID);
            above = above.getRelative(BlockFace.UP);
        }
    }

    /**
     * Tries the block-data material first, then getMaterial, and returns SAND if both throw.
     * NoSuchMethodError is an Error, not an Exception, so it is named separately in the catch.
     */
    private Material getFallingBlockMaterial(FallingBlock fallingBlock) {
        try {
            return fallingBlock.getBlockData().getMaterial();
        } catch (NoSuchMethodError | Exception e) {
            try {
                return fallingBlock.getMaterial();
            } catch (NoSuchMethodError | Exception e2) {
                return Material.SAND;
            }
        }
    }

    // ---- Block type helpers ------------------------------------------------

    private static final BlockFace[] ADJACENT_FACES = {
            BlockFace.UP, BlockFace.DOWN,
            BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST
    };

    /**
     * Matches on enum name strings, so a name that the running server's Material lacks simply
     * never matches. Examples: RED_SAND and GRAVEL are true in either mode; SANDSTONE and
     * SOUL_SAND are false; RED_CONCRETE_POWDER is true only when advanced is true.
     */
    static boolean isProtectable(Material material, boolean advanced) {
        if (material == null || material == Material.AIR) return false;
        // Soul variants
        String name = material.name();
        // This test must stay before the substring test below, since "SOUL_SAND" contains "SAND".
        if (name.equals("SOUL_SAND") || name.equals("SOUL_SOIL")) return false;
        // Standard sand & gravel variants
        // Sandstone and its shapes hold "SAND" in their names but do not fall.
        if ((name.contains("SAND") && !name.contains("SANDSTONE")) || name.contains("GRAVEL")) return true;
        // Advanced mode: other falling blocks
        if (advanced) {
            if (name.equals("ANVIL") || name.equals("CHIPPED_ANVIL") || name.equals("DAMAGED_ANVIL")) return true;
            if (name.equals("DRAGON_EGG")) return true;
            // Substring match, so every colour of concrete powder qualifies.
            if (name.contains("CONCRETE_POWDER")) return true;
            if (name.equals("SCAFFOLDING")) return true;
        }
        return false;
    }

    /**
     * Same as {@link #isProtectable(Material, boolean)} with advanced mode off.
     */
    static boolean isSandOrGravel(Material material) {
        // Basic-mode check: sand and gravel variants only.
        return isProtectable(material, false);
    }

    // ---- Metadata & core helpers ---------------------------------------------

    /**
     * Remove the "shotcrete_protected" metadata from the block at the given
     * key location, using the scheduler's runTaskAt for Folia compatibility.
     */
    private void removeMetadataByKeySafely(String key) {
        // Parses the key back into a world and coordinates. A malformed key or an unloaded world
        // does nothing, and the metadata removal itself runs later on the scheduler at that
        // location.
        String[] parts = key.split(":");
        if (parts.length != 4) return;
        try {
            final UUID worldUUID = UUID.fromString(parts[0]);
            final World world = plugin.getServer().getWorld(worldUUID);
            if (world == null) return;
            final int x = Integer.parseInt(parts[1]);
            final int y = Integer.parseInt(parts[2]);
            final int z = Integer.parseInt(parts[3]);

            Location loc = new Location(world, x, y, z);
            plugin.getTaskScheduler().runTaskAt(loc, new Runnable() {
                public void run() {
                    world.getBlockAt(x, y, z).removeMetadata(META_KEY, plugin);
                }
            });
        } catch (Exception e) {
            // Ignore invalid keys or missing worlds
        }
    }

    /**
     * Re-apply the "shotcrete_protected" metadata at the given key location,
     * used after piston movement where the block moves to a new position.
     */
    private void setMetadataByKeySafely(String key) {
        // Mirrors the removal helper; the piston handler uses it to mark a block at its new
        // position.
        String[] parts = key.split(":");
        if (parts.length != 4) return;
        try {
            final UUID worldUUID = UUID.fromString(parts[0]);
            final World world = plugin.getServer().getWorld(worldUUID);
            if (world == null) return;
            final int x = Integer.parseInt(parts[1]);
            final int y = Integer.parseInt(parts[2]);
            final int z = Integer.parseInt(parts[3]);

            Location loc = new Location(world, x, y, z);
            plugin.getTaskScheduler().runTaskAt(loc, new Runnable() {
                public void run() {
                    world.getBlockAt(x, y, z).setMetadata(META_KEY,
                            new FixedMetadataValue(plugin, true));
                }
            });
        } catch (Exception e) {
            // Ignore invalid keys or missing worlds
        }
    }

    /**
     * Periodically clean up stale protected locations where the block
     * has changed to a non-protectable type (e.g. AIR) without
     * triggering a physics/break event we intercepted.
     * Only blocks in loaded chunks are checked.
     */
    private void cleanupStaleLocations() {
        // Iterates a snapshot, so keys added or removed concurrently do not disturb the loop.
        // Malformed keys are dropped at once, while keys in unloaded worlds or chunks are kept for
        // a later pass.
        if (protectedKeys.isEmpty()) return;

        List<String> keys = new ArrayList<>(protectedKeys);
        for (final String key : keys) {
            String[] parts = key.split(":");
            if (parts.length != 4) {
                protectedKeys.remove(key);
                ownerMap.remove(key);
                continue;
            }
            try {
                UUID worldUUID = UUID.fromString(parts[0]);
                World world = plugin.getServer().getWorld(worldUUID);
                if (world == null) continue;

                final int x = Integer.parseInt(parts[1]);
                final int y = Integer.parseInt(parts[2]);
                final int z = Integer.parseInt(parts[3]);

                // Skip unloaded chunks - do not force-load for cleanup
                int chunkX = x >> 4;
                int chunkZ = z >> 4;
                if (!world.isChunkLoaded(chunkX, chunkZ)) continue;

                // Use runTaskAt to safely read block in chunk-owning thread (Folia compatible)
                Location loc = new Location(world, x, y, z);
                plugin.getTaskScheduler().runTaskAt(loc, new Runnable() {
                    public void run() {
                        Block block = world.getBlockAt(x, y, z);
                        Material type = block.getType();

                        // Do NOT remove protection during piston movement
                        if (type.name().equals("MOVING_PISTON")) return;

                        // If block has become non-protectable (e.g. AIR), remove tracking
                        if (!isProtectable(type, true)) {
                            protectedKeys.remove(key);
                            ownerMap.remove(key);
                            try {
                                block.removeMetadata(META_KEY, plugin);
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Any parse or scheduling failure drops the key from both structures.
                protectedKeys.remove(key);
                ownerMap.remove(key);
            }
        }
    }

    /**
     * Clear all protected block data. Called during plugin disable.
     */
    public void clearAllProtected() {
        // Only the in-memory tracking is cleared; metadata already on blocks is left untouched.
        protectedKeys.clear();
        ownerMap.clear();
    }

    /**
     * Counts tracked positions, not owners.
     */
    public int getProtectedCount() {
        return protectedKeys.size();
    }
}
