/*
 * Runs a Paper plugin in which an ender pearl landing on wool turns that block into the anchor of
 * a teleport network. Jumping or starting to sneak on wool of the same colour moves the player to
 * the nearest wool of that colour straight above or below that has two passable blocks on top.
 * Networks live in two maps, one keyed by anchor block and one by owner, and addNetwork and
 * removeNetwork keep them in step. In expiring mode networks run on timers and are never saved.
 * Otherwise a dirty flag drives periodic async saves and a final synchronous save.
 */
package net.raltazo.woolPearl;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * An ender pearl landing on wool anchors a teleport network for that wool colour.
 * Players standing on matching wool can jump or crouch to reach the next safe
 * block of the same colour directly above or below them.
 */
public final class WoolPearlPlugin extends JavaPlugin implements Listener {
    /**
     * Registered as the command name together with the "wp" alias, and shown in every usage line.
     */
    private static final String COMMAND_LABEL = "woolpearl";
    /**
     * Wall-clock gap per player between two "no safe wool" messages; a player who sneaks three
     * times within five seconds sees the message once.
     */
    private static final long NO_SAFE_MESSAGE_COOLDOWN_MS = 5000L;
    /**
     * Period and first delay of the flushAsync timer, in server ticks; at the nominal 20 ticks per
     * second this is 30 seconds.
     */
    private static final long SAVE_INTERVAL_TICKS = 600L;

    /**
     * Offered as completions only when networks can be private; with publicByDefault,
     * suggestCommand offers just list and remove.
     */
    private static final List<String> SUBCOMMANDS = List.of("list", "public", "private", "remove");

    // Keyed by the anchor wool block, so removing one anchor only removes its own network.
    private final Map<BlockKey, Network> networksByAnchor = new HashMap<>();
    /**
     * Each owner's networks in creation order, so enforceLimit can treat the first entry as the
     * oldest. The lists hold the same objects as networksByAnchor, and an empty list is removed
     * rather than kept.
     */
    private final Map<UUID, List<Network>> networksByOwner = new HashMap<>();
    /**
     * Last server tick at which the player's next ENDER_PEARL teleport is cancelled;
     * onPearlTeleport removes the entry on first use.
     */
    private final Map<UUID, Integer> cancelPearlTeleportUntil = new HashMap<>();
    /**
     * Wall-clock millisecond time of the last "no safe wool" message sent to each player.
     */
    private final Map<UUID, Long> noSafeWoolMessageCooldown = new HashMap<>();

    /**
     * When true, networks are timed, removed when their owner quits and never loaded or saved.
     */
    private boolean networksExpire;
    /**
     * At least 1 after loadSettings; multiplied by 20 to give the expiry delay in ticks.
     */
    private long durationSeconds;
    /**
     * Zero means no limit; loadSettings turns negative config values into zero.
     */
    private int maxPerPlayer;
    private boolean publicByDefault;
    private File networksFile;
    private BukkitTask saveTask;
    /**
     * Set only by markDirty in persistent mode, and cleared by each flush just before it takes its
     * snapshot.
     */
    private boolean dirty;
    /**
     * Raised on the main thread for every snapshot; together with writtenSequence it stops an
     * older snapshot from overwriting a newer one.
     */
    private long snapshotSequence;
    /**
     * Guards writtenSequence and the file write, since async writes and flushSync can overlap.
     */
    private final Object fileLock = new Object();
    /**
     * Highest snapshot sequence written successfully; read and changed only while holding
     * fileLock.
     */
    private long writtenSequence;

    @Override
    public void onEnable() {
        // Settings must load before networks, because loadNetworks reads networksExpire and
        // publicByDefault and needs networksFile set.
        saveDefaultConfig();
        loadSettings();
        networksFile = new File(getDataFolder(), "networks.yml");
        getServer().getPluginManager().registerEvents(this, this);

        registerCommand(COMMAND_LABEL, "Manage your WoolPearl teleport networks.",
                List.of("wp"), new BasicCommand() {
                    @Override
                    public void execute(@NotNull CommandSourceStack source, String @NotNull [] args) {
                        handleCommand(source.getSender(), args);
                    }

                    @Override
                    public @NotNull Collection<String> suggest(
                            @NotNull CommandSourceStack source, String @NotNull [] args) {
                        return suggestCommand(source.getSender(), args);
                    }
                });

        loadNetworks();
        // The timer runs only in persistent mode, because markDirty never sets dirty in expiring
        // mode.
        if (!networksExpire) {
            saveTask = getServer().getScheduler().runTaskTimer(this,
                    this::flushAsync, SAVE_INTERVAL_TICKS, SAVE_INTERVAL_TICKS);
        }
        getLogger().info("WoolPearl enabled.");
    }

    @Override
    public void onDisable() {
        // The timer is cancelled before the final save. Because flushSync takes a higher sequence
        // number, an async write that was queued earlier and runs later is skipped.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        flushSync();
        // Expiry tasks are cancelled so none fires after the maps are cleared.
        for (Network network : networksByAnchor.values()) {
            if (network.expiryTask != null) {
                network.expiryTask.cancel();
            }
        }
        networksByAnchor.clear();
        networksByOwner.clear();
        cancelPearlTeleportUntil.clear();
        noSafeWoolMessageCooldown.clear();
        getLogger().info("WoolPearl disabled.");
    }

    private void loadSettings() {
        networksExpire = getConfig().getBoolean("network.expire", false);
        // Values below one are raised to one; a configured 0 gives 1 second, that is 20 ticks.
        durationSeconds = Math.max(1L, getConfig().getLong("network.duration-seconds", 5L));
        // Negative limits become 0, which enforceLimit and listNetworks treat as unlimited.
        maxPerPlayer = Math.max(0, getConfig().getInt("network.max-per-player", 0));
        publicByDefault = getConfig().getBoolean("network.public-by-default", true);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPearlHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof EnderPearl pearl)) {
            return;
        }
        Block hitBlock = event.getHitBlock();
        // Only a pearl that hits a block tagged as wool makes an anchor; pearls that hit entities
        // or other blocks behave normally.
        if (hitBlock == null || !isWool(hitBlock.getType())) {
            return;
        }
        if (!(pearl.getShooter() instanceof Player player)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // The pearl is removed, and any ENDER_PEARL teleport of the thrower up to two ticks later
        // is cancelled, so the throw anchors a network instead of moving the player.
        pearl.remove();
        cancelPearlTeleportUntil.put(playerId, Bukkit.getCurrentTick() + 2);

        BlockKey key = BlockKey.of(hitBlock);
        Network existing = networksByAnchor.get(key);
        // Hitting your own anchor again only restarts its expiry; another player's anchor cannot
        // be taken over.
        if (existing != null) {
            if (!existing.owner.equals(playerId)) {
                player.sendMessage(red("That wool already anchors another player's network."));
                return;
            }
            startExpiry(existing);
            sendActivationMessage(player);
            return;
        }

        // The id is one more than the owner's highest id; with ids 1 and 3 owned, the new network
        // gets 4.
        Network network = new Network(nextId(playerId), playerId, key,
                hitBlock.getWorld(), hitBlock.getType(), publicByDefault);
        addNetwork(network);
        // The limit is enforced after adding, so the new network counts; because the oldest go
        // first, the new one survives whenever the limit is at least one.
        enforceLimit(player);
        startExpiry(network);
        markDirty();
        sendActivationMessage(player);
    }

    /**
     * Runs late and skips events that are already cancelled, so only pearl teleports still going
     * ahead are checked.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPearlTeleport(PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            return;
        }
        // The entry is removed whether or not it still applies. With a hit at tick 100, until is
        // 102; a teleport at tick 101 is cancelled and one at tick 103 is not.
        Integer until = cancelPearlTeleportUntil.remove(event.getPlayer().getUniqueId());
        if (until != null && Bukkit.getCurrentTick() <= until) {
            event.setCancelled(true);
        }
    }

    private void startExpiry(Network network) {
        if (!networksExpire) {
            return;
        }
        // Any earlier timer is cancelled so that hitting the anchor again restarts the full
        // duration.
        if (network.expiryTask != null) {
            network.expiryTask.cancel();
        }
        network.expiryTask = getServer().getScheduler().runTaskLater(this, () -> {
            network.expiryTask = null;
            // Does nothing if this anchor is no longer mapped to this exact network object, so a
            // newer network at the same block is left alone.
            if (networksByAnchor.get(network.anchor) != network) {
                return;
            }
            removeNetwork(network);
            // The expiry delay is durationSeconds times 20 ticks; 5 seconds gives 100 ticks.
            notifyOwner(network, red("Network #" + network.id + " expired."));
        }, durationSeconds * 20L);
    }

    private void enforceLimit(Player player) {
        if (maxPerPlayer <= 0) {
            return;
        }
        List<Network> owned = networksByOwner.get(player.getUniqueId());
        // The list is fetched again after each removal because removeNetwork drops it from the map
        // once it is empty. With a limit of 2 and networks [#1, #2, #3], only #1 is removed.
        while (owned != null && owned.size() > maxPerPlayer) {
            Network oldest = owned.getFirst();
            removeNetwork(oldest);
            player.sendMessage(gray("Network #" + oldest.id + " removed (limit of " + maxPerPlayer + ")."));
            owned = networksByOwner.get(player.getUniqueId());
        }
    }

    private void sendActivationMessage(Player player) {
        String message = "Jump or crouch to teleport.";
        if (networksExpire) {
            // Picks singular or plural; durationSeconds is never below one.
            message += " Expires in " + durationSeconds + (durationSeconds == 1L ? " second." : " seconds.");
        }
        player.sendMessage(Component.text(message, NamedTextColor.GREEN));
    }

    @EventHandler
    public void onJump(PlayerJumpEvent event) {
        // Uses the position from before the jump, so the block under the player's feet is still
        // the wool they jumped from.
        teleportVertically(event.getPlayer(), event.getFrom(), true);
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        // Only the press of sneak triggers a teleport; releasing it does nothing.
        if (!event.isSneaking()) {
            return;
        }
        Player player = event.getPlayer();
        teleportVertically(player, player.getLocation(), false);
    }

    private void teleportVertically(Player player, Location base, boolean upwards) {
        World world = base.getWorld();
        if (world == null) {
            return;
        }
        // Looks 0.01 below the feet because feet resting on a block sit exactly at its top face.
        // At y 64.0 on wool at 63, the probe is at 63.99, which is block 63.
        Block standingBlock = base.clone().subtract(0, 0.01, 0).getBlock();
        Material colour = standingBlock.getType();
        if (!isWool(colour)) {
            return;
        }

        // Any network of this colour in this world that the player may use enables teleporting
        // anywhere in the world; the anchor does not have to be near.
        if (!hasUsableNetwork(player.getUniqueId(), colour, world)) {
            return;
        }

        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight();
        int x = standingBlock.getX();
        int z = standingBlock.getZ();
        int step = upwards ? 1 : -1;

        // Scans the player's column one block at a time, starting just past the standing block and
        // staying within the world's height range; the first match with room above wins.
        for (int y = standingBlock.getY() + step; y >= minY && y < maxY; y += step) {
            if (world.getBlockAt(x, y, z).getType() != colour) {
                continue;
            }
            // Keeps the base x, z, yaw and pitch and puts the feet on top of the found wool. Wool
            // at y 70 gives a destination y of 71.0.
            Location destination = base.clone();
            destination.setY(y + 1.0);
            if (!hasSafeSpace(world, destination)) {
                continue;
            }
            // The PLUGIN cause keeps onPearlTeleport from interfering. Velocity and fall distance
            // are reset so no jump momentum or earlier fall carries over after arriving.
            if (player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                player.setVelocity(new Vector());
                player.setFallDistance(0.0F);
            } else {
                player.sendMessage(red("Teleport failed."));
            }
            // Stops after the first suitable wool whether or not the teleport succeeded.
            return;
        }
        sendNoSafeWoolMessage(player, upwards);
    }

    private boolean hasUsableNetwork(UUID playerId, Material colour, World world) {
        // Iterate over a copy, since anchorIntact may remove broken networks.
        UUID worldId = world.getUID();
        for (Network network : new ArrayList<>(networksByAnchor.values())) {
            // anchorIntact is checked last, so only networks that otherwise qualify are checked
            // and possibly removed.
            if (network.colour == colour && network.anchor.world().equals(worldId)
                    && network.usableBy(playerId) && anchorIntact(network)) {
                return true;
            }
        }
        return false;
    }

    private boolean anchorIntact(Network network) {
        World world = Bukkit.getWorld(network.anchor.world());
        // A world that is not loaded counts as not intact, but the network is kept.
        if (world == null) {
            return false;
        }
        BlockKey anchor = network.anchor;
        // Shifting block coordinates right by four gives chunk coordinates; x 35 is chunk 2 and x
        // -1 is chunk -1.
        if (!world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) {
            // Anchors in unloaded chunks are assumed intact rather than loading the chunk.
            return true;
        }
        // The anchor counts as intact only if its block is still wool of the network's colour; a
        // different colour or any other block removes the network.
        if (world.getBlockAt(anchor.x(), anchor.y(), anchor.z()).getType() == network.colour) {
            return true;
        }
        removeNetwork(network);
        notifyOwner(network, red("Network #" + network.id + " no longer exists."));
        return false;
    }

    private boolean hasSafeSpace(World world, Location destination) {
        int x = destination.getBlockX();
        int y = destination.getBlockY();
        int z = destination.getBlockZ();
        // Both the feet block y and the head block y + 1 must be inside the world's height range.
        if (y < world.getMinHeight() || y + 1 >= world.getMaxHeight()) {
            return false;
        }
        // Passable blocks let the player stand in both the feet and head positions.
        return world.getBlockAt(x, y, z).isPassable()
                && world.getBlockAt(x, y + 1, z).isPassable();
    }

    private void sendNoSafeWoolMessage(Player player, boolean upwards) {
        UUID playerId = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastMessage = noSafeWoolMessageCooldown.get(playerId);
        // With the last message at time 1000 ms, nothing is sent until 6000 ms.
        if (lastMessage != null && now - lastMessage < NO_SAFE_MESSAGE_COOLDOWN_MS) {
            return;
        }
        noSafeWoolMessageCooldown.put(playerId, now);
        player.sendMessage(red(upwards ? "No safe matching wool above you."
                : "No safe matching wool below you."));
    }

    /**
     * MONITOR priority with cancelled events skipped means only block changes that really happen
     * remove anchors.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        handleAnchorsRemoved(List.of(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        handleAnchorsRemoved(List.of(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        handleAnchorsRemoved(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        handleAnchorsRemoved(event.blockList());
    }

    /**
     * Any anchor a piston moves counts as removed, even though the wool still exists at its new
     * position.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        handleAnchorsRemoved(event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        handleAnchorsRemoved(event.getBlocks());
    }

    private void handleAnchorsRemoved(Iterable<Block> blocks) {
        // Cheap exit, since explosions and pistons can report many blocks.
        if (networksByAnchor.isEmpty()) {
            return;
        }
        for (Block block : blocks) {
            // Only blocks at an anchor's exact coordinates in the same world match; other wool of
            // the same colour does not matter.
            Network network = networksByAnchor.get(BlockKey.of(block));
            if (network == null) {
                continue;
            }
            removeNetwork(network);
            notifyOwner(network, red("Network #" + network.id + " has been broken."));
        }
    }

    private void addNetwork(Network network) {
        // Replaces any network already mapped to this anchor without removing it from its owner's
        // list, so callers check the anchor first.
        networksByAnchor.put(network.anchor, network);
        networksByOwner.computeIfAbsent(network.owner, k -> new ArrayList<>()).add(network);
    }

    private void removeNetwork(Network network) {
        // The two-argument remove only deletes the entry if it still maps to this exact network.
        networksByAnchor.remove(network.anchor, network);
        List<Network> owned = networksByOwner.get(network.owner);
        if (owned != null) {
            owned.remove(network);
            // Empty lists are removed so that the null and getOrDefault checks elsewhere treat the
            // owner as having none.
            if (owned.isEmpty()) {
                networksByOwner.remove(network.owner);
            }
        }
        if (network.expiryTask != null) {
            network.expiryTask.cancel();
            network.expiryTask = null;
        }
        // Every removal is marked for saving, including removals found during teleports and block
        // events.
        markDirty();
    }

    private int nextId(UUID owner) {
        int max = 0;
        // Ids can be reused: after removing #3 from [#1, #2, #3], the next network is #3 again.
        for (Network network : networksByOwner.getOrDefault(owner, List.of())) {
            max = Math.max(max, network.id);
        }
        return max + 1;
    }

    private void notifyOwner(Network network, Component message) {
        // Offline owners are not told; the message is dropped.
        Player owner = getServer().getPlayer(network.owner);
        if (owner != null) {
            owner.sendMessage(message);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // In expiring mode, networks are removed as soon as their owner leaves.
        if (networksExpire) {
            List<Network> owned = networksByOwner.get(playerId);
            if (owned != null) {
                // Loops over a copy because removeNetwork changes the owner's list while it is
                // being looped over.
                for (Network network : new ArrayList<>(owned)) {
                    removeNetwork(network);
                }
            }
        }
        // These per-player entries are cleared in both modes so the maps do not grow with players
        // who have left.
        cancelPearlTeleportUntil.remove(playerId);
        noSafeWoolMessageCooldown.remove(playerId);
    }

    private void handleCommand(CommandSender sender, String[] args) {
        // The console and other non-player senders have no networks, since every network is tied
        // to a player id.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can manage teleport networks.");
            return;
        }

        if (args.length == 0) {
            sendUsage(player, COMMAND_LABEL);
            return;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> listNetworks(player);
            case "public", "private" -> {
                if (publicByDefault) { // All networks are public, no need for sub commands
                    player.sendMessage(gray(
                            "All networks are public on this server."));
                    return;
                }
                if (args.length < 2) {
                    sendUsage(player, COMMAND_LABEL);
                    return;
                }

                // Revealing a network needs the woolpearl.public permission; making one private
                // does not.
                boolean makePublic = args[0].equalsIgnoreCase("public");
                if (makePublic && !player.hasPermission("woolpearl.public")) {
                    player.sendMessage(red("You don't have permission to make networks public."));
                    return;
                }
                Network network = findOwned(player, args[1]);
                if (network == null) {
                    return;
                }

                // Only changes who may use the network; its anchor and colour stay the same.
                network.isPublic = makePublic;
                markDirty();
                player.sendMessage(Component.text("Network #" + network.id + " is now "
                        + (makePublic ? "public." : "private."), NamedTextColor.GREEN));
            }
            case "remove" -> {
                if (args.length < 2) {
                    sendUsage(player, COMMAND_LABEL);
                    return;
                }
                if (args[1].equalsIgnoreCase("all")) {
                    List<Network> owned = networksByOwner.get(player.getUniqueId());
                    // The count is taken before removing, because removal empties and then drops
                    // the list.
                    int count = owned == null ? 0 : owned.size();
                    if (owned != null) {
                        for (Network network : new ArrayList<>(owned)) {
                            removeNetwork(network);
                        }
                    }
                    player.sendMessage(Component.text("Removed " + count
                            + (count == 1 ? " network." : " networks."), NamedTextColor.GREEN));
                    return;
                }

                // findOwned already tells the player why it failed, so a null just ends the
                // command.
                Network network = findOwned(player, args[1]);
                if (network == null) {
                    return;
                }

                removeNetwork(network);
                player.sendMessage(Component.text("Removed network #" + network.id + ".", NamedTextColor.GREEN));
            }
            default -> sendUsage(player, COMMAND_LABEL);
        }
    }

    private Collection<String> suggestCommand(CommandSender sender, String[] args) {
        // The first argument completes to subcommands; with no arguments at all, every allowed
        // subcommand matches the empty prefix.
        if (args.length <= 1) {
            List<String> subcommands = publicByDefault ? List.of("list", "remove") : SUBCOMMANDS;
            return filter(subcommands, args.length == 0 ? "" : args[0]);
        }
        if (args.length != 2 || !(sender instanceof Player player)) {
            return List.of();
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        boolean visibilityCommand = sub.equals("public") || sub.equals("private");
        // Ids are suggested only for remove, or for public and private when networks can be
        // private.
        if ((visibilityCommand && publicByDefault) || (!sub.equals("remove") && !visibilityCommand)) {
            return List.of();
        }

        List<String> options = new ArrayList<>();
        for (Network network : networksByOwner.getOrDefault(player.getUniqueId(), List.of())) {
            options.add(String.valueOf(network.id));
        }
        if (sub.equals("remove")) {
            options.add("all");
        }
        return filter(options, args[1]);
    }

    private void listNetworks(Player player) {
        List<Network> owned = networksByOwner.getOrDefault(player.getUniqueId(), List.of());
        if (owned.isEmpty()) {
            player.sendMessage(gray("You have no active networks."));
            return;
        }
        // Shows "2/3" when a limit is set, or just "2" when there is none.
        String count = maxPerPlayer > 0 ? owned.size() + "/" + maxPerPlayer : String.valueOf(owned.size());
        player.sendMessage(Component.text("Your networks (" + count + "):", NamedTextColor.GOLD));
        for (Network network : owned) {
            BlockKey anchor = network.anchor;
            // Shows the world name captured when the network was created, which can differ from
            // the world's current name.
            player.sendMessage(gray("#" + network.id + "  " + colourName(network.colour) + "  "
                    + network.worldName + " " + anchor.x() + ", " + anchor.y() + ", "
                    + anchor.z() + visibilitySuffix(network)));
        }
    }

    private Network findOwned(Player player, String idArgument) {
        final int id;
        try {
            // Non-numbers and ids the player does not own each get their own error message.
            id = Integer.parseInt(idArgument);
        } catch (NumberFormatException exception) {
            player.sendMessage(red("'" + idArgument + "' is not a network number."));
            return null;
        }
        for (Network network : networksByOwner.getOrDefault(player.getUniqueId(), List.of())) {
            if (network.id == id) {
                return network;
            }
        }
        player.sendMessage(red("You have no network #" + id + "."));
        return null;
    }

    private void sendUsage(Player player, String label) {
        player.sendMessage(gray("/" + label + " list"));
        if (!publicByDefault) {
            player.sendMessage(gray("/" + label + " public <id>"));
            player.sendMessage(gray("/" + label + " private <id>"));
        }
        player.sendMessage(gray("/" + label + " remove <id|all>"));
    }

    /**
     * Case-insensitive prefix match that keeps the input order; an empty prefix returns every
     * option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }

    private void markDirty() {
        // In expiring mode nothing is ever marked dirty, so no save happens.
        if (!networksExpire) {
            dirty = true;
        }
    }

    private void flushAsync() {
        if (!dirty) {
            return;
        }
        // dirty is cleared before the snapshot, so changes made while the write is running set it
        // again for the next flush.
        dirty = false;
        // The maps are read on the main thread and only the finished text is passed to the async
        // task.
        String data = serialiseNetworks();
        long sequence = ++snapshotSequence;
        getServer().getScheduler().runTaskAsynchronously(this,
                () -> writeNetworks(data, sequence));
    }

    private void flushSync() {
        if (!dirty) {
            return;
        }
        dirty = false;
        // Writes on the calling thread and waits on fileLock if an async write is in progress.
        writeNetworks(serialiseNetworks(), ++snapshotSequence);
    }

    private String serialiseNetworks() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (List<Network> owned : networksByOwner.values()) {
            for (Network network : owned) {
                // Layout is networks.<owner id>.<network id>.<field>, the layout loadNetworks
                // reads.
                String path = "networks." + network.owner + "." + network.id;
                BlockKey anchor = network.anchor;
                // The world is stored by id, key and name so restoreNetwork can still find it if
                // one of them changes.
                yaml.set(path + ".world-uuid", anchor.world().toString());
                yaml.set(path + ".world-key", network.worldKey.asString());
                yaml.set(path + ".world-name", network.worldName);
                yaml.set(path + ".x", anchor.x());
                yaml.set(path + ".y", anchor.y());
                yaml.set(path + ".z", anchor.z());
                yaml.set(path + ".colour", network.colour.name());
                yaml.set(path + ".public", network.isPublic);
            }
        }
        return yaml.saveToString();
    }

    private void writeNetworks(String data, long sequence) {
        synchronized (fileLock) {
            // A snapshot no newer than the last write is dropped; async task order is not
            // guaranteed.
            if (sequence <= writtenSequence) {
                return;
            }
            try {
                Files.createDirectories(getDataFolder().toPath());
                Path target = networksFile.toPath();
                // Writing to a temporary file and then moving it over the target means the target
                // never holds half-written data.
                Path temp = target.resolveSibling("networks.yml.tmp");
                Files.writeString(temp, data, StandardCharsets.UTF_8);
                try {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException exception) {
                    // Falls back to a plain replace when the file system cannot move atomically.
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // Advanced only after the move succeeds; a failed write is logged and its sequence
                // is not recorded.
                writtenSequence = sequence;
            } catch (IOException exception) {
                getLogger().severe("Could not save networks.yml: " + exception.getMessage());
            }
        }
    }

    private void loadNetworks() {
        // Expiring networks are never restored, even if a file exists from persistent mode.
        if (networksExpire || !networksFile.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(networksFile);
        ConfigurationSection root = yaml.getConfigurationSection("networks");
        if (root == null) {
            return;
        }

        boolean changed = false;
        for (String ownerKey : root.getKeys(false)) {
            final UUID owner;
            try {
                owner = UUID.fromString(ownerKey);
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Discarding networks for invalid player id: " + ownerKey);
                changed = true;
                continue;
            }
            ConfigurationSection ownerSection = root.getConfigurationSection(ownerKey);
            if (ownerSection == null) {
                changed = true;
                continue;
            }
            if (ownerSection.contains("world-uuid")) {
                // A network stored directly under the owner is restored as #1 and rewritten in the per-id layout.
                restoreNetwork(owner, 1, ownerSection);
                changed = true;
                continue;
            }
            for (String idKey : ownerSection.getKeys(false)) {
                ConfigurationSection section = ownerSection.getConfigurationSection(idKey);
                int id;
                try {
                    id = Integer.parseInt(idKey);
                } catch (NumberFormatException exception) {
                    id = -1;
                }
                // Non-numeric or non-positive ids, non-section entries and networks restoreNetwork
                // rejects are logged and dropped.
                if (section == null || id < 1 || !restoreNetwork(owner, id, section)) {
                    getLogger().warning("Discarding invalid network " + ownerKey + "/" + idKey);
                    changed = true;
                }
            }
        }
        // When anything was dropped or converted, the file is rewritten right away so it matches
        // what is in memory.
        if (changed) {
            dirty = true;
            flushSync();
        }
        getLogger().info("Restored " + networksByAnchor.size() + " persistent teleport network(s).");
    }

    private boolean restoreNetwork(UUID owner, int id, ConfigurationSection section) {
        World world = null;
        String worldId = section.getString("world-uuid");
        if (worldId != null) {
            try {
                // Tries the world id first, which stays the same when a world is renamed.
                world = Bukkit.getWorld(UUID.fromString(worldId));
            } catch (IllegalArgumentException ignored) {
                // Corrupt IDs are treated the same as a missing world.
            }
        }

        // Fall back to the world key, then the world name.
        if (world == null) {
            String worldKey = section.getString("world-key");
            NamespacedKey namespacedKey = worldKey == null ? null : NamespacedKey.fromString(worldKey);
            if (namespacedKey != null) {
                world = Bukkit.getWorld(namespacedKey);
            }
        }
        if (world == null) {
            String worldName = section.getString("world-name");
            if (worldName != null) {
                world = Bukkit.getWorld(worldName);
            }
        }
        if (world == null) {
            return false;
        }
        // A missing colour becomes an empty name, which finds no material, so the entry is
        // rejected.
        Material colour = Material.matchMaterial(section.getString("colour", ""));
        if (colour == null || !isWool(colour)) {
            return false;
        }
        BlockKey key = new BlockKey(world.getUID(), section.getInt("x"),
                section.getInt("y"), section.getInt("z"));
        // A second entry for an anchor that is already restored is rejected, so each block anchors
        // at most one network.
        if (networksByAnchor.containsKey(key)) {
            return false;
        }
        addNetwork(new Network(id, owner, key, world, colour,
                publicByDefault || section.getBoolean("public", false)));
        return true;
    }

    private static boolean isWool(Material material) {
        return Tag.WOOL.isTagged(material);
    }

    private String visibilitySuffix(Network network) {
        if (publicByDefault) {
            return "";
        }
        return "  " + (network.isPublic ? "public" : "private");
    }

    private static String colourName(Material wool) {
        // LIGHT_BLUE_WOOL becomes "light blue".
        return wool.name().replace("_WOOL", "").replace('_', ' ').toLowerCase(Locale.ROOT);
    }

    private static Component red(String text) {
        return Component.text(text, NamedTextColor.RED);
    }

    private static Component gray(String text) {
        return Component.text(text, NamedTextColor.GRAY);
    }

    /**
     * Record equality on world id and coordinates makes it a map key; two blocks at the same
     * position in one world are equal.
     */
    private record BlockKey(UUID world, int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getWorld().getUID(), block.getX(),
                    block.getY(), block.getZ());
        }
    }

    /**
     * Holds one network; only isPublic and expiryTask change after creation.
     */
    private static final class Network {
        final int id;
        final UUID owner;
        final BlockKey anchor;
        final String worldName;
        final NamespacedKey worldKey;
        final Material colour;
        boolean isPublic;
        BukkitTask expiryTask;

        Network(int id, UUID owner, BlockKey anchor, World world, Material colour, boolean isPublic) {
            this.id = id;
            this.owner = owner;
            this.anchor = anchor;
            // Name and key are captured once for listing and saving; the anchor itself refers to
            // the world by id.
            this.worldName = world.getName();
            this.worldKey = world.getKey();
            this.colour = colour;
            this.isPublic = isPublic;
        }

        boolean usableBy(UUID playerId) {
            // The owner can always use their own network; other players only when it is public.
            return isPublic || owner.equals(playerId);
        }
    }
}
