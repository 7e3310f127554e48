package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

/**
 * Stand-in for Fabric API's client networking: keeps the mod's receivers for the host to call,
 * and hands what the mod sends to the host's server part.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /**
     * Until connectServer is called, sent payloads are dropped, whereas Fabric's send throws when
     * not in a game.
     */
    private static volatile Consumer<class_8710> server = payload -> { };

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_8710 payload) {
        server.accept(payload);
    }

    /**
     * Host side: where sent payloads go.
     */
    public static void connectServer(Consumer<class_8710> receiver) {
        server = receiver;
    }

    /**
     * Host side: gives a payload to the receiver registered for its type; false when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(T payload, class_310 client) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().id());
        if (handler == null) return false;
        handler.receive(payload, () -> client);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
