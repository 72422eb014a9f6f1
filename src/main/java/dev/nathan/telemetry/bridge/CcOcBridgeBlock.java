/*
 * Defines the bridge block and the block entity that holds its state. Right-clicking the block on
 * the server either sends the player a probe packet or, when sneaking, prints a status message.
 * The entity owns a job queue and a set of attached computers: jobs aimed at CC raise a bridge_job
 * event on those computers, while jobs aimed at OC wait until pollOcJob takes them. A static
 * registry of loaded server-side entities keeps device names unique; onLoad adds an entity, and
 * removal or chunk unload drops it. A server-only ticker expires timed-out jobs, and the device
 * name is saved to NBT and synced to clients.
 */
package dev.nathan.telemetry.bridge;

import com.mojang.serialization.MapCodec;

import dan200.computercraft.api.peripheral.AttachedComputerSet;
import dan200.computercraft.api.peripheral.IComputerAccess;

import dev.nathan.telemetry.net.EndpointIds;
import dev.nathan.telemetry.net.ModPayloads;
import dev.nathan.telemetry.net.OpenOcProbeS2C;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public final class CcOcBridgeBlock extends BaseEntityBlock {
  /**
   * simpleCodec rebuilds the block from its properties alone.
   */
  public static final MapCodec<CcOcBridgeBlock> CODEC = simpleCodec(CcOcBridgeBlock::new);

  public CcOcBridgeBlock(BlockBehaviour.Properties properties) {
    super(properties);
  }

  @Override
  protected MapCodec<? extends BaseEntityBlock> codec() {
    return CODEC;
  }

  @Override
  protected RenderShape getRenderShape(BlockState state) {
    return RenderShape.MODEL;
  }

  @Override
  protected InteractionResult useWithoutItem(
      BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    // On the client the interaction only reports success; all the real work happens on the server.
    if (level.isClientSide) {
      return InteractionResult.SUCCESS;
    }
    // When the entity is not a bridge or the player is not a server player, the click is consumed
    // and nothing is sent.
    if (!(level.getBlockEntity(pos) instanceof CcOcBridgeBlockEntity be)
        || !(player instanceof ServerPlayer serverPlayer)) {
      return InteractionResult.CONSUME;
    }
    // Sneaking shows the status text in chat instead of opening the probe.
    if (player.isShiftKeyDown()) {
      player.sendSystemMessage(Component.literal(be.statusChat()));
      return InteractionResult.CONSUME;
    }
    // The probe carries the block position, the device name and a sample line. For a device named
    // "lab" that line is d:find("lab"):callCc("double", "[21]").
    ModPayloads.sendOpenOc(
        serverPlayer,
        new OpenOcProbeS2C(
            pos,
            be.deviceName(),
            "d:find(\"" + be.deviceName() + "\"):callCc(\"double\", \"[21]\")"));
    return InteractionResult.CONSUME;
  }

  @Nullable
  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new CcOcBridgeBlockEntity(pos, state);
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
      Level level, BlockState state, BlockEntityType<T> type) {
    // The client gets no ticker, so job expiry runs only on the server.
    if (level.isClientSide) {
      return null;
    }
    // createTickerHelper returns a ticker only when the given type is the bridge's block entity
    // type.
    return createTickerHelper(
        type,
        BridgeIntegration.blockEntityType(),
        (lvl, pos, blockState, blockEntity) ->
            CcOcBridgeBlockEntity.serverTick(lvl, pos, blockState, blockEntity));
  }

  public static final class CcOcBridgeBlockEntity extends BlockEntity {
    /**
     * This holds the server-side entities whose onLoad has run. nameTaken scans it to keep device
     * names unique.
     */
    private static final Set<CcOcBridgeBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    private final BridgeJobQueue jobs = new BridgeJobQueue();
    private final AttachedComputerSet computers = new AttachedComputerSet();
    /**
     * The name stays an empty string until loadAdditional or ensureName sets it.
     */
    private String deviceName = "";
    private int tickCounter;

    public CcOcBridgeBlockEntity(BlockPos pos, BlockState state) {
      super(BridgeIntegration.blockEntityType(), pos, state);
    }

    public static Set<CcOcBridgeBlockEntity> loaded() {
      return Collections.unmodifiableSet(LOADED);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CcOcBridgeBlockEntity be) {
      // The counter advances every tick, but work happens only on multiples of 20. For example,
      // tick 40 runs the check and tick 41 returns early.
      be.tickCounter++;
      if (be.tickCounter % 20 != 0) {
        return;
      }
      // The entity is marked dirty only when at least one job actually expired.
      if (be.jobs.expireTimedOut() > 0) {
        be.setChanged();
      }
    }

    public BridgeJobQueue jobs() {
      return jobs;
    }

    public void attachComputer(IComputerAccess computer) {
      computers.add(computer);
    }

    public void detachComputer(IComputerAccess computer) {
      computers.remove(computer);
    }

    public boolean hasCcPeers() {
      return computers.hasComputers();
    }

    public void notifyCcJob(String jobId) {
      // The event carries the job id as its only argument.
      computers.queueEvent("bridge_job", new Object[] { jobId });
    }

    public String deviceName() {
      return deviceName == null ? "" : deviceName;
    }

    /**
     * A fresh list is built on each call. A device named "lab" gives [cc_oc_bridge, bridge, lab],
     * while a blank name gives only the two base names.
     */
    public Collection<String> deviceTypeNames() {
      List<String> names = new ArrayList<>(3);
      names.add("cc_oc_bridge");
      names.add("bridge");
      if (!deviceName().isBlank()) {
        names.add(deviceName());
      }
      return names;
    }

    /**
     * The requested name is made unique first. If the result equals the current name, nothing is
     * marked dirty or resent.
     */
    public void configureName(String name) {
      String fixed = uniqueName(name);
      if (fixed.equals(deviceName())) {
        return;
      }
      deviceName = fixed;
      setChanged();
      // Without a level, only the field and the dirty flag change.
      if (level != null) {
        var state = getBlockState();
        // UPDATE_ALL notifies neighbours and clients; capabilities are invalidated so buses
        // re-query and see the new name in find().
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        invalidateCapabilities();
        level.invalidateCapabilities(worldPosition);
      }
    }

    /** OC → CC: free Lua executed by the CC daemon. */
    public String submitCc(String code, int timeoutMs) {
      // Jobs aimed at CC also raise the bridge_job event so that attached computers learn the id.
      return enqueueAndNotifyCc(() -> jobs.enqueueRun(BridgeJobQueue.Target.CC, code, timeoutMs));
    }

    public String registerCc(String name, String code, int timeoutMs) {
      return enqueueAndNotifyCc(() -> jobs.enqueueRegister(BridgeJobQueue.Target.CC, name, code, timeoutMs));
    }

    public String callCc(String name, String argsJson, int timeoutMs) {
      return enqueueAndNotifyCc(() -> jobs.enqueueCall(BridgeJobQueue.Target.CC, name, argsJson, timeoutMs));
    }

    /** CC → OC: free Lua executed by the OpenComputers daemon. */
    public String submitOc(String code, int timeoutMs) {
      // Jobs aimed at OC raise no event; they stay queued until the OC side calls pollJob.
      return enqueueSilent(() -> jobs.enqueueRun(BridgeJobQueue.Target.OC, code, timeoutMs));
    }

    public String registerOc(String name, String code, int timeoutMs) {
      return enqueueSilent(() -> jobs.enqueueRegister(BridgeJobQueue.Target.OC, name, code, timeoutMs));
    }

    public String callOc(String name, String argsJson, int timeoutMs) {
      return enqueueSilent(() -> jobs.enqueueCall(BridgeJobQueue.Target.OC, name, argsJson, timeoutMs));
    }

    /**
     * An IllegalArgumentException from the factory becomes an empty id instead of propagating.
     * setChanged and the event happen only after a successful create.
     */
    private String enqueueAndNotifyCc(JobFactory factory) {
      try {
        BridgeJobQueue.Job job = factory.create();
        setChanged();
        notifyCcJob(job.id);
        return job.id;
      } catch (IllegalArgumentException e) {
        return "";
      }
    }

    private String enqueueSilent(JobFactory factory) {
      try {
        BridgeJobQueue.Job job = factory.create();
        setChanged();
        return job.id;
      } catch (IllegalArgumentException e) {
        return "";
      }
    }

    @FunctionalInterface
    private interface JobFactory {
      BridgeJobQueue.Job create();
    }

    public String pollCcJob() {
      String json = jobs.pollJobJson(BridgeJobQueue.Target.CC);
      // The entity is marked dirty only when a job was handed out.
      if (!json.isEmpty()) {
        setChanged();
      }
      return json;
    }

    public String pollOcJob() {
      String json = jobs.pollJobJson(BridgeJobQueue.Target.OC);
      if (!json.isEmpty()) {
        setChanged();
      }
      return json;
    }

    public boolean completeJob(String jobId, boolean ok, String result) {
      boolean done = jobs.complete(jobId, ok, result);
      if (done) {
        setChanged();
      }
      return done;
    }

    public boolean cancelJob(String jobId) {
      boolean done = jobs.cancel(jobId);
      if (done) {
        setChanged();
      }
      return done;
    }

    public String statusJson(String jobId) {
      return jobs.statusJson(jobId);
    }

    public String peersJson() {
      StringBuilder ids = new StringBuilder("[");
      // A one-element array lets the lambda flip the first-element flag.
      boolean[] first = { true };
      computers.forEach(c -> {
        if (!first[0]) {
          ids.append(',');
        }
        first[0] = false;
        ids.append(c.getID());
      });
      ids.append(']');
      // With computers 3 and 7 attached and one CC job pending, this yields
      // {"cc":[3,7],"ccAttached":true,"pendingCc":1,"pendingOc":0}.
      return "{\"cc\":" + ids + ",\"ccAttached\":" + computers.hasComputers()
          + ",\"pendingCc\":" + jobs.pendingCount(BridgeJobQueue.Target.CC)
          + ",\"pendingOc\":" + jobs.pendingCount(BridgeJobQueue.Target.OC) + "}";
    }

    public String statusChat() {
      return "[CC↔OC Bridge] find(\"" + deviceName() + "\") / peripheral.find(\"cc_oc_bridge\")\n"
          + "OC: submitCc / registerCc / callCc / poll / cancel / pollJob\n"
          + "CC: submitOc / registerOc / callOc / poll / cancel / pollJob\n"
          + "timeout default 30000ms\n" + peersJson();
    }

    private void ensureName() {
      if (deviceName().isBlank()) {
        deviceName = uniqueName("");
        setChanged();
      }
    }

    /**
     * The request is sanitized, a blank result is replaced by a generated id, and numeric suffixes
     * from -2 upward are tried. For example, if "lab" and "lab-2" are both taken, the result is
     * "lab-3".
     */
    private String uniqueName(String requested) {
      String clean = EndpointIds.sanitize(requested);
      if (clean.isBlank()) {
        clean = EndpointIds.generate();
      }
      if (!nameTaken(clean)) {
        return clean;
      }
      String base = clean;
      int n = 2;
      while (nameTaken(base + "-" + n)) {
        n++;
      }
      return base + "-" + n;
    }

    /**
     * This is a linear scan over loaded entities. It skips this entity itself, so keeping its own
     * current name never counts as a clash.
     */
    private boolean nameTaken(String name) {
      for (CcOcBridgeBlockEntity other : LOADED) {
        if (other != this && name.equals(other.deviceName())) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void onLoad() {
      super.onLoad();
      // Only server-side entities get a name and join the registry. ensureName runs before add,
      // and nameTaken skips this entity anyway.
      if (level != null && !level.isClientSide) {
        ensureName();
        LOADED.add(this);
      }
    }

    @Override
    public void setRemoved() {
      // Leaving the registry frees the name for other bridges.
      LOADED.remove(this);
      super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
      // Unloaded chunks drop out of the registry the same way removed blocks do.
      LOADED.remove(this);
      super.onChunkUnloaded();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.saveAdditional(tag, registries);
      tag.putString("DeviceName", deviceName());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.loadAdditional(tag, registries);
      // An absent key reads as an empty string. ensureName then replaces it when onLoad runs on
      // the server.
      deviceName = EndpointIds.sanitize(tag.getString("DeviceName"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
      // The name is added to the update tag so that clients receive it.
      CompoundTag tag = super.getUpdateTag(registries);
      saveAdditional(tag, registries);
      return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
      // ClientboundBlockEntityDataPacket.create fills the packet from getUpdateTag, so the same
      // name data reaches clients on block updates.
      return ClientboundBlockEntityDataPacket.create(this);
    }
  }
}
