// Stand-in server (no Paper, Spigot or Folia can be had here): its one world.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Blocks live in a map, AIR elsewhere, and every chunk is loaded. A change of a block updates it and
 * its six neighbours: a falling-type one whose physics no listener cancels falls when AIR is below.
 */
public class StandInWorld implements World {

    private static final int MIN_Y = -64;

    private final StandInServer server;
    private final UUID uid = UUID.nameUUIDFromBytes("world".getBytes());
    private final Map<String, StandInBlock> blocks = new HashMap<>();

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    public class StandInBlock implements Block {
        private final int x;
        private final int y;
        private final int z;
        private Material type = Material.AIR;
        private final Map<String, MetadataValue> metadata = new TreeMap<>();

        StandInBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Material getType() {
            return type;
        }

        @Override
        public void setType(Material type) {
            this.type = type;
            update(this);
        }

        @Override
        public StandInBlock getRelative(BlockFace face) {
            return getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
        }

        @Override
        public void setMetadata(String key, MetadataValue value) {
            // Bukkit keeps one value per key for each owning plug-in, but this stub keeps a single
            // value per key, so a later value replaces an earlier one.
            metadata.put(key, value);
        }

        @Override
        public void removeMetadata(String key, Plugin owningPlugin) {
            // The owning plug-in is ignored here, so any key is removed whoever set it, unlike
            // Bukkit, which removes only that plug-in's value.
            metadata.remove(key);
        }

        @Override
        public boolean hasMetadata(String key) {
            return metadata.containsKey(key);
        }

        @Override
        public String toString() {
            return x + " " + y + " " + z + ": " + type + " " + metadata.keySet();
        }
    }

    /** A falling block entity: it lands on the first non-AIR block below unless removed. */
    public static class Falling implements FallingBlock {
        private final UUID id = UUID.randomUUID();
        private final Material material;
        private boolean removed;

        Falling(Material material) {
            this.material = material;
        }

        @Override
        public BlockData getBlockData() {
            return () -> material;
        }

        @Override
        public Material getMaterial() {
            return material;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public void remove() {
            removed = true;
        }

        @Override
        public void sendMessage(String message) {
        }
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + " " + y + " " + z, key -> new StandInBlock(x, y, z));
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // Every chunk counts as loaded here, unlike a real world.
        return true;
    }

    /** The block named by the three words from words[from]. */
    public StandInBlock at(String[] words, int from) {
        return getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** The placed block shows its type to the event, and keeps it unless the event is cancelled. */
    public void place(Player player, StandInBlock block, Material type) {
        Material old = block.type;
        block.type = type;
        if (server.call(new BlockPlaceEvent(block, player)).isCancelled()) {
            block.type = old;
        } else {
            update(block);
        }
    }

    public void breakBlock(Player player, StandInBlock block) {
        if (!server.call(new BlockBreakEvent(block, player)).isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    /** The block starts to fall, as a block tick would make it. */
    public void fall(StandInBlock block) {
        Falling entity = new Falling(block.type);
        if (server.call(new EntityChangeBlockEvent(entity, block)).isCancelled()) return;
        block.setType(Material.AIR);
        spawn(entity, block);
    }

    /** A falling block entity spawns at the block's centre. */
    public void summon(StandInBlock block, Material type) {
        spawn(new Falling(type), block);
    }

    /**
     * Extending pushes the line of blocks in front (up to 12) one step along the facing; a sticky
     * retract pulls the block two in front one step back.
     */
    public void piston(StandInBlock piston, BlockFace facing, boolean extend) {
        List<Block> moved = new ArrayList<>();
        BlockFace direction = extend ? facing : facing.getOppositeFace();
        StandInBlock next = piston.getRelative(facing);
        if (!extend) next = next.getRelative(facing);
        while (next.type != Material.AIR && moved.size() < (extend ? 12 : 1)) {
            moved.add(next);
            next = next.getRelative(facing);
        }
        boolean cancelled = extend ? server.call(new BlockPistonExtendEvent(moved, direction)).isCancelled()
                : server.call(new BlockPistonRetractEvent(moved, direction)).isCancelled();
        if (cancelled || moved.isEmpty()) return;
        for (int i = moved.size() - 1; i >= 0; i--) {
            moved.get(i).getRelative(direction).setType(moved.get(i).getType());
        }
        moved.get(0).setType(Material.AIR);
    }

    private void spawn(Falling entity, StandInBlock from) {
        Location centre = new Location(this, from.x + 0.5, from.y, from.z + 0.5);
        if (server.call(new EntitySpawnEvent(entity, centre)).isCancelled()) return;
        StandInBlock landing = from;
        while (landing.getRelative(BlockFace.DOWN).type == Material.AIR) {
            if (landing.y <= MIN_Y) return; // out of the world
            landing = landing.getRelative(BlockFace.DOWN);
        }
        if (!entity.removed && !server.call(new EntityChangeBlockEvent(entity, landing)).isCancelled()) {
            landing.setType(entity.material);
        }
    }

    private void update(StandInBlock changed) {
        List<StandInBlock> around = new ArrayList<>(List.of(changed));
        for (BlockFace face : BlockFace.values()) {
            around.add(changed.getRelative(face));
        }
        for (StandInBlock block : around) {
            if (block.type.hasGravity() && !server.call(new BlockPhysicsEvent(block)).isCancelled()
                    && block.getRelative(BlockFace.DOWN).type == Material.AIR) {
                fall(block);
            }
        }
    }
}
