/*
 * Keeps one scheduling state and one rate limiter per connection handle, and uses them to hold
 * back outgoing packets and release them later in traffic-class order under per-tick budgets. A
 * send hook asks shouldQueueClientSend or shouldQueueServerSend; on true the packet sits in that
 * connection's queues until drainClient or drainServer sends it in the order immediate, relay,
 * normal, bulk. The same per-handle state also backs flood limits, timeout grace, one-time
 * compression setup, relay-peer marking and diagnostic summaries. The config field is replaced as
 * a whole on reload, and every decision reads whichever config is current at the time.
 */
package main.relaynm.common.runtime;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Method;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.net.BulkGovernor;
import main.relaynm.common.net.PacketClassifier;
import main.relaynm.common.net.TrafficClass;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.security.ChannelRateLimiter;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class RelayRuntime {
    /**
     * One tick of 50 ms in nanoseconds, used to turn a stale-after setting in ticks into a
     * nanoTime span; for example, 3 ticks gives 150,000,000 ns.
     */
    private static final long NANOS_PER_TICK = 50_000_000L;

    // Weak keys compared by identity: each live handle has its own entry, even where two share an
    // identity hash, and a closed connection's entry goes once its handle is collected.
    private final Map<Object, RelayConnectionState> states = new MapMaker().weakKeys().makeMap();
    /**
     * A limiter is built from the config that is current when it is created, so a reload must
     * clear this map for new limits to apply.
     */
    private final Map<Object, ChannelRateLimiter> limiters = new MapMaker().weakKeys().makeMap();
    /**
     * Volatile so that a config swapped in by reloadConfig is seen by threads that send and drain
     * packets without locking.
     */
    private volatile RelayConfig config;
    /**
     * When true, server drains ignore the bulk governor and use unlimited budgets; it is
     * recomputed whenever the config changes.
     */
    private volatile boolean bulkGovernorCompatDisabled;

    public RelayRuntime(RelayConfig config) {
        this.config = config;
        this.bulkGovernorCompatDisabled = detectBulkGovernorCompatDisabled(config);
    }

    public RelayConfig config() {
        return config;
    }

    /**
     * Connection states survive a reload. Limiters are discarded, so each connection gets a fresh
     * limiter built from the new config on its next check.
     */
    public synchronized void reloadConfig(RelayConfig next) {
        this.config = next;
        this.bulkGovernorCompatDisabled = detectBulkGovernorCompatDisabled(next);
        this.limiters.clear();
    }

    public int connectionCount() {
        return states.size();
    }

    /**
     * Walks every tracked state on each call; snapshot calls it again after its own pass over the
     * map.
     */
    public long relayPeerCount() {
        return states.values().stream().filter(RelayConnectionState::relayPeerDetected).count();
    }

    public List<String> connections() {
        // A copy first: the map's size can still count a collected handle that its iteration
        // skips, and a sorted stream sized from the map would fail on the difference.
        return List.copyOf(states.values()).stream().map(RelayConnectionState::summary).sorted().toList();
    }

    /**
     * The state of the source player's play listener, the handle the mixins key it by; null for a
     * source without a player.
     */
    public RelayConnectionState findBySource(class_2168 source) {
        class_3222 player = source.method_44023();
        return player == null ? null : stateFor(player.field_13987);
    }

    /**
     * Totals are summed one state at a time while traffic may continue, so they are a running sum
     * rather than one frozen instant.
     */
    public RuntimeSnapshot snapshot() {
        long totalQueued = 0;
        long totalSent = 0;
        long totalDropped = 0;
        long totalStaleBulk = 0;
        long totalSupersededRelay = 0;
        for (RelayConnectionState state : states.values()) {
            totalQueued += state.totalQueuedPackets();
            totalSent += state.totalSentPackets();
            totalDropped += state.totalDroppedPackets();
            totalStaleBulk += state.staleBulkDrops();
            totalSupersededRelay += state.supersededRelayControlPackets();
        }
        return new RuntimeSnapshot(
                states.size(),
                relayPeerCount(),
                totalQueued,
                totalSent,
                totalDropped,
                totalStaleBulk,
                totalSupersededRelay
        );
    }

    /**
     * Any lookup creates a state, so even read-only calls such as relayPeerDetected register a
     * handle and raise connectionCount.
     */
    public RelayConnectionState stateFor(Object handle) {
        int identityHash = System.identityHashCode(handle);
        // Entries are keyed by identity, not equals(). The id is the simple class name plus the
        // hex identity hash, so a hash of 255 gives a name ending in "@ff".
        return states.computeIfAbsent(handle, ignored -> new RelayConnectionState(handle.getClass().getSimpleName() + "@" + Integer.toHexString(identityHash)));
    }

    public ChannelRateLimiter limiterFor(Object handle) {
        // Created on first use for each handle; the lambda reads config at creation time, so later
        // limiters follow the newest config.
        return limiters.computeIfAbsent(handle, ignored -> new ChannelRateLimiter(config));
    }

    /**
     * True means the runtime now owns the packet and the caller must not send it itself; false
     * means send as usual. Queuing needs all three client scheduler switches on, no bypass-channel
     * match and a class other than IMMEDIATE. Client packets carry no listener, and setting the
     * flag is what lets drainClient act.
     */
    public boolean shouldQueueClientSend(Object connection, Object packet, boolean flush) {
        if (!config.scheduler().enabled() || !config.scheduler().clientEnabled() || !config.scheduler().sameTickFlushCoalescing()) {
            return false;
        }
        if (RelayPacketIntrospector.matchesBypassChannel(config.compat().bypassChannels(), packet)) {
            return false;
        }
        TrafficClass trafficClass = PacketClassifier.classify(packet);
        if (trafficClass == TrafficClass.IMMEDIATE) {
            return false;
        }
        RelayConnectionState state = stateFor(connection);
        enqueuePacket(state, QueuedPacket.of(packet, null, trafficClass, flush));
        state.setClientFlushQueued(true);
        return true;
    }

    /**
     * Latency is stored before the passthrough check, so the breaker and governor still see fresh
     * latency while the scheduler is bypassed. Server packets always carry their listener and
     * request a flush.
     */
    public <L> boolean shouldQueueServerSend(Object connection, Object packet, L listener, int latencyMs) {
        if (!config.scheduler().enabled() || !config.scheduler().serverEnabled()) {
            return false;
        }
        if (RelayPacketIntrospector.matchesBypassChannel(config.compat().bypassChannels(), packet)) {
            return false;
        }
        TrafficClass trafficClass = PacketClassifier.classify(packet);
        if (trafficClass == TrafficClass.IMMEDIATE) {
            return false;
        }
        RelayConnectionState state = stateFor(connection);
        state.setLastKnownLatencyMs(latencyMs);
        if (state.breaker().vanillaPassthrough()) {
            return false;
        }
        enqueuePacket(state, QueuedPacket.of(packet, listener, trafficClass, true));
        return true;
    }

    /**
     * Does nothing until a queued client send has set the flush flag, so connections with nothing
     * queued do no draining work.
     */
    public void drainClient(Object connection, ClientDrainAdapter adapter) {
        RelayConnectionState state = stateFor(connection);
        if (!state.clientFlushQueued()) {
            return;
        }
        // The flag is cleared before draining and set again while the budgets leave packets behind,
        // so the next tick drains them. If the drain throws, the packets left behind wait until a
        // later queued send sets the flag again.
        state.setClientFlushQueued(false);
        try {
            drainQueues(state, adapter::send, adapter::flush);
            state.setClientFlushQueued(!state.isEmpty());
        } catch (Throwable t) {
            state.breaker().recordSchedulerFailure();
            RelayNmCommon.LOGGER.error("[RelayNM] Client drain failed for {}", state.connectionId(), t);
        }
    }

    /**
     * Latency is refreshed on every call, even when the early return skips draining.
     */
    public void drainServer(Object connection, ServerDrainAdapter adapter) {
        RelayConnectionState state = stateFor(connection);
        state.setLastKnownLatencyMs(adapter.latencyMs());
        if (state.isEmpty() || state.breaker().vanillaPassthrough()) {
            return;
        }

        // With the compat switch on, every budget is Integer.MAX_VALUE, so each queue drains
        // completely in one call.
        BulkGovernor.DrainBudget budget = bulkGovernorCompatDisabled
                ? new BulkGovernor.DrainBudget(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)
                : BulkGovernor.compute(config, state);
        try {
            adapter.beginBatch();
            // Immediate packets always go first and without limit; a budget that runs out stops
            // only its own queue, and later queues still get their turn.
            drain(state.immediate(), Integer.MAX_VALUE, Integer.MAX_VALUE, state, adapter::send);
            drain(state.relay(), budget.maxRelayPackets(), Integer.MAX_VALUE, state, adapter::send);
            drain(state.normal(), budget.maxNormalPackets(), Integer.MAX_VALUE, state, adapter::send);
            drain(state.bulk(), budget.maxBulkPackets(), budget.maxBulkBytes(), state, adapter::send);
        } catch (Throwable t) {
            state.breaker().recordSchedulerFailure();
            RelayNmCommon.LOGGER.error("[RelayNM] Server drain failed for {}", state.connectionId(), t);
        } finally {
            // Runs after a failure as well, so every beginBatch that was reached is matched by
            // endBatch.
            adapter.endBatch();
        }
    }

    /**
     * With flood protection off, every relay payload is allowed; otherwise the per-connection
     * limiter decides.
     */
    public boolean allowRelayPayload(Object connection) {
        if (!config.flood().enabled()) {
            return true;
        }
        return limiterFor(connection).allowRelayPacket();
    }

    public boolean allowUnknownCustomPayload(Object connection) {
        if (!config.flood().enabled()) {
            return true;
        }
        return limiterFor(connection).allowUnknownCustomPayload();
    }

    /**
     * Grants at most maxConsecutiveMisses uses per connection. With a maximum of 3, uses 0, 1 and
     * 2 pass and are raised to 3, after which 3 >= 3 refuses; a maximum of 0 never grants.
     */
    public boolean tryUseTimeoutGrace(Object connection) {
        if (!config.timeouts().enabled()) {
            return false;
        }
        RelayConnectionState state = stateFor(connection);
        if (state.timeoutGraceUses() >= config.timeouts().maxConsecutiveMisses()) {
            return false;
        }
        state.incrementTimeoutGraceUses();
        RelayNmCommon.LOGGER.info("[RelayNM] Timeout grace activated for {} ({}/{})",
                state.connectionId(),
                state.timeoutGraceUses(),
                config.timeouts().maxConsecutiveMisses());
        return true;
    }

    /**
     * The breaker is told about the disconnect in every case; only the summary log depends on the
     * logging switch.
     */
    public void recordOptimizedDisconnect(Object connection) {
        RelayConnectionState state = stateFor(connection);
        state.breaker().recordDisconnectAfterOptimize();
        if (config.logging().summaryOnDisconnect()) {
            RelayNmCommon.LOGGER.info("[RelayNM] Disconnect summary: {}", state.summary());
        }
    }

    public void markRelayPeerDetected(Object connection) {
        stateFor(connection).setRelayPeerDetected(true);
    }

    public boolean relayPeerDetected(Object connection) {
        return stateFor(connection).relayPeerDetected();
    }

    /**
     * Runs at most once per connection, because every outcome below sets compressionConfigured.
     * Disabled compression, a threshold of 0 or less, or a null connection skips the call without
     * marking the state, so a later call can still apply it.
     */
    public void maybeApplyCompression(Object connection, Object bareConnection) {
        if (!config.compression().enabled()
                || config.compression().loginThreshold() <= 0
                || bareConnection == null) {
            return;
        }

        RelayConnectionState state = stateFor(connection);
        if (state.compressionConfigured()) {
            return;
        }

        try {
            Method setup;
            try {
                // getMethod finds only public methods, including inherited ones, with exactly the
                // parameter types (int, boolean).
                setup = bareConnection.getClass().getMethod("setupCompression", int.class, boolean.class);
            } catch (NoSuchMethodException mojangNameMissing) {
                // Fabric's 1.21 names the same method method_10760.
                setup = bareConnection.getClass().getMethod("method_10760", int.class, boolean.class);
            }
            // Passes the configured threshold and the reject-bad-packets switch in the order of
            // the parameter list looked up above.
            setup.invoke(bareConnection, config.compression().loginThreshold(), config.compression().rejectBadPackets());
            state.setCompressionConfigured(true);
            RelayNmCommon.LOGGER.info("[RelayNM] Applied compression threshold {} to {}",
                    config.compression().loginThreshold(),
                    state.connectionId());
        } catch (NoSuchMethodException ignored) {
            // A connection with neither name is marked configured, so the lookup is tried only once
            // and is not counted as a failure.
            state.setCompressionConfigured(true);
        } catch (ReflectiveOperationException e) {
            // Covers access errors and exceptions thrown by the invoked method; these count as a
            // scheduler failure, and the state is marked so that the call is not retried.
            state.breaker().recordSchedulerFailure();
            RelayNmCommon.LOGGER.warn("[RelayNM] Failed to apply compression policy to {}", state.connectionId(), e);
            state.setCompressionConfigured(true);
        }
    }

    /**
     * The hook thread reads config when the JVM shuts down, not when installed, and each call
     * registers one more hook.
     */
    public void installShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!config.logging().summaryOnDisconnect()) {
                return;
            }
            RelayNmCommon.LOGGER.info("[RelayNM] Closing with {} tracked connection state objects", states.size());
            for (RelayConnectionState state : states.values()) {
                RelayNmCommon.LOGGER.info("[RelayNM] Final summary: {}", state.summary());
            }
        }, "RelayNM-ShutdownHook"));
    }

    /**
     * Client budgets come from a fixed relay limit and the configured bulk per-tick limits, and
     * normal packets are unlimited. The flusher runs once after all four queues, even when nothing
     * was sent.
     */
    private void drainQueues(RelayConnectionState state, PacketSender sender, Flusher flusher) {
        drain(state.immediate(), Integer.MAX_VALUE, Integer.MAX_VALUE, state, sender);
        drain(state.relay(), BulkGovernor.MAX_RELAY_PACKETS, Integer.MAX_VALUE, state, sender);
        drain(state.normal(), Integer.MAX_VALUE, Integer.MAX_VALUE, state, sender);
        drain(state.bulk(), config.bulk().maxPacketsPerTick(), config.bulk().maxBytesPerTick(), state, sender);
        flusher.flush();
    }

    /**
     * Only relay-control packets with a supersedable opcode replace earlier ones. The loop stops
     * at the first match, so at most one older packet is removed, and the new one goes to the tail
     * rather than taking the old slot.
     */
    private void enqueuePacket(RelayConnectionState state, QueuedPacket queued) {
        if (queued.trafficClass() == TrafficClass.RELAY_CONTROL) {
            RelayPayload payload = RelayPacketIntrospector.tryExtractRelayPayload(queued.packet());
            if (payload != null && RelayPacketIntrospector.isSupersedableRelayOpcode(payload.opcode())) {
                // A queued relay packet with the same supersedable opcode is replaced by the new one
                Deque<QueuedPacket> relayQueue = state.relay();
                for (Iterator<QueuedPacket> iterator = relayQueue.iterator(); iterator.hasNext(); ) {
                    QueuedPacket existing = iterator.next();
                    RelayPayload existingPayload = RelayPacketIntrospector.tryExtractRelayPayload(existing.packet());
                    if (existingPayload != null && existingPayload.opcode() == payload.opcode()) {
                        iterator.remove();
                        // Recorded with different flags from a stale drop in drain, so the two
                        // kinds of drop are counted apart.
                        state.onDrop(existing, false, true);
                        break;
                    }
                }
            }
        }
        state.enqueue(queued);
        trace(state, "queued", queued);
    }

    /**
     * Stale drops cost no budget, since packets and bytes grow only on a send. With a packet
     * budget of 2, a byte budget of 1000 and two 600-byte packets, the first is sent and the
     * second is refused because 600 + 600 > 1000.
     */
    private void drain(Deque<QueuedPacket> queue, int packetBudget, int byteBudget, RelayConnectionState state, PacketSender sender) {
        int packets = 0;
        int bytes = 0;
        while (!queue.isEmpty()) {
            QueuedPacket queued = queue.peekFirst();
            // Budgets are checked before staleness. A stale packet past the budget stays queued
            // until a later drain reaches it. The first packet of a drain passes the byte budget, so
            // one larger than the whole budget still leaves instead of blocking the queue.
            if (packets >= packetBudget || (packets > 0 && bytes + queued.estimatedBytes() > byteBudget)) {
                return;
            }

            if (shouldDropBeforeSend(queued)) {
                queue.removeFirst();
                state.onDrop(queued, queued.trafficClass() == TrafficClass.BULK, false);
                trace(state, "dropped", queued);
                continue;
            }

            queue.removeFirst();
            sender.send(queued.packet(), queued.listener());
            state.onDrain(queued);
            packets++;
            bytes += queued.estimatedBytes();
            trace(state, "sent", queued);
        }
    }

    /**
     * Only bulk packets can go stale, and only when dropStaleChunks is on. Math.max keeps the
     * window at least one tick, so a setting of 0 still means 50 ms, and 4 ticks means 200 ms.
     */
    private boolean shouldDropBeforeSend(QueuedPacket queued) {
        if (queued.trafficClass() != TrafficClass.BULK || !config.bulk().dropStaleChunks()) {
            return false;
        }
        long maxStale = Math.max(1, config.bulk().dropStaleAfterTicks()) * NANOS_PER_TICK;
        // Subtracting nanoTime values, rather than comparing them directly, keeps the age correct
        // across numeric wraparound.
        return System.nanoTime() - queued.enqueueNanos() > maxStale;
    }

    /**
     * The first listed mod found loaded disables the governor; any exception during the check
     * leaves it enabled.
     */
    private boolean detectBulkGovernorCompatDisabled(RelayConfig current) {
        try {
            for (String modId : current.compat().disableBulkGovernorIfModLoaded()) {
                if (FabricLoader.getInstance().isModLoaded(modId)) {
                    RelayNmCommon.LOGGER.warn("[RelayNM] Disabling bulk governor because compat rule matched loaded mod '{}'" , modId);
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void trace(RelayConnectionState state, String phase, QueuedPacket queued) {
        if (!config.logging().tracePackets()) {
            return;
        }
        String traceId = config.logging().traceConnectionId();
        if (traceId != null && !traceId.isBlank() && !state.connectionId().contains(traceId)) {
            return;
        }
        RelayNmCommon.LOGGER.info("[RelayNM] trace {} {} class={} bytes={} flush={} pkt={}",
                state.connectionId(),
                phase,
                queued.trafficClass(),
                queued.estimatedBytes(),
                queued.requestedFlush(),
                queued.packet() == null ? "null" : queued.packet().getClass().getSimpleName());
    }

    /**
     * Lets drain accept either adapter's send through a method reference.
     */
    @FunctionalInterface
    private interface PacketSender {
        void send(Object packet, Object listener);
    }

    @FunctionalInterface
    private interface Flusher {
        void flush();
    }

    /**
     * Receives each packet as drainClient releases it, then one flush per drain.
     */
    public interface ClientDrainAdapter {
        void send(Object packet, Object listener);

        void flush();
    }

    /**
     * beginBatch and endBatch bracket each drain that gets past the empty and passthrough checks;
     * latencyMs is read on every call to drainServer.
     */
    public interface ServerDrainAdapter {
        void beginBatch();

        void send(Object packet, Object listener);

        void endBatch();

        int latencyMs();
    }

    /**
     * Sums over all tracked connections, taken by snapshot without stopping traffic.
     */
    public record RuntimeSnapshot(
            int trackedConnections,
            long relayPeers,
            long queuedPackets,
            long sentPackets,
            long droppedPackets,
            long staleBulkDrops,
            long supersededRelayPackets
    ) {
    }
}
