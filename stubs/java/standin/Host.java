// Stand-in host for Minecraft: a client with its integrated server and one player, no network and
// no world. It runs the mods' entrypoints, builds the command dispatcher, joins the player and
// then ticks the game by hand, carrying each side's custom payloads to the other through their
// registered codecs. Started by the README's start command, which reads console commands from
// standard input; the tests drive the same class.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_8710;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

public final class Host {
    public static final int OPERATOR_LEVEL = 4;

    public final MinecraftServer server = new MinecraftServer();
    public final class_310 client = class_310.method_1551();
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    public class_3222 player;
    public class_3244 listener;
    public class_2535 serverConnection;
    public class_2535 clientConnection;
    /**
     * Every custom payload carried so far, as the receiving side decoded it.
     */
    public final List<class_8710> toClient = new ArrayList<>();
    public final List<class_8710> toServer = new ArrayList<>();

    /**
     * Runs the main then the client entrypoints and registers the commands. The mod ignores a
     * second start in the same process, as the game would never make one.
     */
    public Host() {
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        if (loader.getEnvironmentType() == EnvType.CLIENT) {
            loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        }
        // The game fires this callback each time it builds a command manager, so again at every
        // data pack reload; here it fires once, for an integrated server.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { }, class_2170.class_5364.INTEGRATED);
    }

    public void join(String name) {
        toClient.clear();
        toServer.clear();
        serverConnection = new class_2535();
        clientConnection = new class_2535();
        player = new class_3222(name);
        listener = new class_3244(server, serverConnection, player, new class_8792());
        class_634 handler = new class_634(clientConnection);
        client.setHandler(handler);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() { }, client);
    }

    /**
     * One game tick: the server listener, the client, both connections, then what each connection
     * sent reaches the other side.
     */
    public void tick() {
        // In the game the integrated server ticks on its own thread beside the client; here the
        // order below is fixed and nothing overlaps.
        listener.method_18784();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        serverConnection.method_10754();
        clientConnection.method_10754();
        // Only custom payloads cross: every other packet a connection sent is dropped here, where
        // the game would deliver it.
        for (class_2596<?> packet : take(serverConnection)) {
            if (packet instanceof class_2658 custom) {
                class_8710 payload = PayloadTypeRegistry.playS2C().carry(custom.comp_1646());
                toClient.add(payload);
                client.method_1562().onCustomPayload(payload);
            }
        }
        for (class_2596<?> packet : take(clientConnection)) {
            if (packet instanceof class_2817 custom) {
                class_8710 payload = PayloadTypeRegistry.playC2S().carry(custom.comp_1647());
                toServer.add(payload);
                listener.method_52392(new class_2817(payload));
            }
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /**
     * Runs a command as the player at the given permission level and returns what it sent back, or
     * the error for a command the dispatcher refuses.
     */
    public List<String> run(String command, int level) {
        List<String> replies = new ArrayList<>();
        // Only syntax errors become replies; any other exception reaches the caller, where the
        // game's command manager would catch it and tell the player the command failed.
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command,
                    new class_2168(player, level, text -> replies.add(text.getString())));
        } catch (CommandSyntaxException e) {
            replies.add(e.getMessage());
        }
        return replies;
    }

    private static List<class_2596<?>> take(class_2535 connection) {
        List<class_2596<?>> packets = new ArrayList<>(connection.sent());
        connection.sent().clear();
        return packets;
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        host.join("Player");
        host.tick(20);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                host.run(line, OPERATOR_LEVEL).forEach(System.out::println);
            }
            // The game runs 20 ticks a second by the clock; here 20 run at once after every
            // console line, blank ones too.
            host.tick(20);
        }
    }
}
