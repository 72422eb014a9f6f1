/*
 * Runs one Netty HTTP listener that matches each request's path to a device registered in ROUTES
 * by endpoint id. setMinecraftServer must be called before anything listens; it also supplies the
 * executor on which POST bodies run, and stopAll clears that executor and frees the port. A
 * request is decoded, aggregated up to MAX_BODY bytes, matched to a device, checked against the
 * device's password from the query string, then answered from the snapshot or a GET query handler,
 * run as a POST on the server thread, or upgraded to a WebSocket. Sockets are grouped per device
 * in SOCKETS, and publish pushes the latest snapshot to a device's group.
 */
package dev.nathan.telemetry.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.nathan.telemetry.TelemetryMod;
import dev.nathan.telemetry.config.TelemetryConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.server.MinecraftServer;

/**
 * One Netty listener serving every device: {@code GET /<id>} returns the snapshot, {@code POST
 * /<id>} runs {@link TelemetryDevice#handlePost} on the server thread, and a WebSocket on the same
 * path receives the snapshot on connect and on every {@link #publish}.
 */
public final class MonitorServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Cap given to HttpObjectAggregator; a request body larger than 64 KiB is refused by the
     * aggregator and never reaches HttpHandler.
     */
    private static final int MAX_BODY = 65536;
    /** How long a POST waits for the server thread before answering 504. */
    private static final long POST_TIMEOUT_SECONDS = 10;

    /** Endpoint id to device. */
    private static final Map<String, TelemetryDevice> ROUTES = new ConcurrentHashMap<>();
    /** Open WebSockets per device; a group drops its channels as they close. */
    private static final Map<TelemetryDevice, ChannelGroup> SOCKETS = new ConcurrentHashMap<>();
    /** Every accepted connection, so stopAll can close them. */
    private static final ChannelGroup ALL = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    /**
     * Written under the class lock by setMinecraftServer and stopAll, and read from Netty worker
     * threads in post, so volatile makes the latest value visible there.
     */
    private static volatile MinecraftServer server;
    /**
     * The event loops and listener are null while nothing listens, and only the synchronized start
     * and stop paths change them.
     */
    private static EventLoopGroup bossGroup;
    private static EventLoopGroup workerGroup;
    private static Channel listener;

    private MonitorServer() {}

    public static void register(TelemetryDevice device) {
        String id = device.endpointId();
        // A second device registering the same id replaces the earlier mapping; isHeldByOther lets
        // id selection notice that first.
        if (id != null && !id.isBlank()) ROUTES.put(id, device);
    }

    /** Drops the routes that point at this device and closes its WebSockets. */
    public static void unregister(TelemetryDevice device) {
        // Matching by identity across every entry also drops any older ids this device was
        // registered under.
        ROUTES.values().removeIf(d -> d == device);
        ChannelGroup group = SOCKETS.remove(device);
        // Closing the group closes each of the device's open sockets.
        if (group != null) group.close();
    }

    /** Whether a registered device other than {@code device} holds this id. */
    static boolean isHeldByOther(String id, TelemetryDevice device) {
        TelemetryDevice holder = ROUTES.get(id);
        // Unknown ids and the device's own id both count as free, so a device keeping its current
        // id is no clash.
        return holder != null && holder != device;
    }

    /** Keeps the server as the executor for POSTs and (re)starts listening. */
    public static synchronized void setMinecraftServer(MinecraftServer minecraftServer) {
        // Stopping first releases the old port and event loops before binding again with the
        // current config values.
        stopListening();
        server = minecraftServer;
        startListening();
    }

    /** Closes the listener, every connection and the event loops; the port is free on return. */
    public static synchronized void stopAll() {
        // Clearing the executor first means a POST that arrives during shutdown gets 503 instead
        // of being queued.
        server = null;
        stopListening();
    }

    /** {@code host:port} for printed URLs; this machine's address when bound to all interfaces. */
    public static String publicBase() {
        String host = TelemetryConfig.bindAddress();
        if (host == null || host.isBlank() || host.equals("0.0.0.0") || host.equals("::")) {
            try {
                // Used only to build printed URLs; the listener itself stays bound to all
                // interfaces, and loopback is the fallback when the local host cannot be resolved.
                host = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                host = "127.0.0.1";
            }
        }
        // IPv6 literals need brackets in a URL.
        if (host.contains(":")) host = "[" + host + "]";
        // A host holding a colon is treated as IPv6 and bracketed before the port is appended.
        return host + ":" + TelemetryConfig.port();
    }

    /** Sends the device's current snapshot to every WebSocket open on its path. */
    public static void publish(TelemetryDevice device) {
        ChannelGroup group = SOCKETS.get(device);
        // lastJson is read on the calling thread, and no frame is built when nobody listens.
        if (group != null && !group.isEmpty()) group.writeAndFlush(new TextWebSocketFrame(device.lastJson()));
    }

    private static void startListening() {
        // Config is read on each start, so a restart through setMinecraftServer picks up a changed
        // address or port.
        String bind = TelemetryConfig.bindAddress();
        int port = TelemetryConfig.port();
        // Daemon threads, so a missed stopAll never keeps the JVM alive.
        bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("telemetry-http-boss", true));
        // Two worker threads serve every connection; POST work is moved to the server thread so it
        // does not hold them.
        workerGroup = new NioEventLoopGroup(2, new DefaultThreadFactory("telemetry-http", true));
        try {
            ServerBootstrap bootstrap = new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Added as each connection opens, so stopListening can close it; a
                            // DefaultChannelGroup drops channels as they close.
                            ALL.add(ch);
                            // Order matters: the codec turns bytes into HTTP parts, the aggregator
                            // joins them into one FullHttpRequest, and only then does HttpHandler
                            // see the request.
                            ch.pipeline().addLast(new HttpServerCodec(),
                                    new HttpObjectAggregator(MAX_BODY), new HttpHandler());
                        }
                    });
            // A null or blank bind address gives the wildcard address, which listens on all
            // interfaces.
            InetSocketAddress address = bind == null || bind.isBlank()
                    ? new InetSocketAddress(port) : new InetSocketAddress(bind, port);
            // syncUninterruptibly rethrows a failed bind, which sends control to the catch block.
            listener = bootstrap.bind(address).syncUninterruptibly().channel();
            TelemetryMod.LOGGER.info("Telemetry monitor server listening on {}:{}", bind, port);
        } catch (Exception e) {
            // A taken port or bad address leaves the mod running without endpoints.
            TelemetryMod.LOGGER.error("Telemetry monitor server failed to listen on {}:{}", bind, port, e);
            // Shuts down the event loops created above, so a failed start leaves no threads
            // behind.
            stopListening();
        }
    }

    private static void stopListening() {
        // Captured before the listener is cleared, so the stop message is logged only when
        // something was listening.
        boolean wasListening = listener != null;
        if (listener != null) {
            listener.close().syncUninterruptibly();
            listener = null;
        }
        // Closes every accepted connection, WebSockets included, and waits until they are closed.
        ALL.close().awaitUninterruptibly();
        // The groups' channels are all closed by now, so the map is emptied rather than left
        // holding empty groups.
        SOCKETS.clear();
        // A quiet period of zero and a two-second timeout, waited on, so the threads are gone
        // before the method returns.
        if (bossGroup != null) bossGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        if (workerGroup != null) workerGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        bossGroup = null;
        workerGroup = null;
        if (wasListening) TelemetryMod.LOGGER.info("Telemetry monitor server stopped");
    }

    private static String error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        // Every error body has the shape {"ok":false,"error":message}.
        return GSON.toJson(out);
    }

    /** Writes a JSON response; the connection is closed afterwards unless kept alive. */
    private static void sendJson(Channel ch, boolean keepAlive, HttpResponseStatus status, String json) {
        // Content-Length is taken from the encoded bytes, not the string length, so non-ASCII text
        // is counted correctly.
        ByteBuf body = Unpooled.copiedBuffer(json, StandardCharsets.UTF_8);
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, body);
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
        HttpUtil.setContentLength(res, body.readableBytes());
        HttpUtil.setKeepAlive(res, keepAlive);
        // Without keep-alive the CLOSE listener shuts the connection once the response is written.
        if (keepAlive) ch.writeAndFlush(res);
        else ch.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    /** Parses a body that must be a single JSON object; null for anything else. */
    private static JsonObject parseObject(ByteBuf content) {
        try {
            // Malformed JSON throws and yields null; an array or number such as [1] or 42 parses
            // but is not an object, so it also yields null.
            JsonElement parsed = JsonParser.parseString(content.toString(StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Plain HTTP requests, and the upgrade to a WebSocket. */
    private static final class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            Channel ch = ctx.channel();
            // Read before any check so each error reply can honour the client's keep-alive wish.
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            if (!req.decoderResult().isSuccess()) {
                // A request that failed to decode always gets its connection closed, whatever its
                // headers ask.
                sendJson(ch, false, HttpResponseStatus.BAD_REQUEST, error("bad request"));
                return;
            }
            QueryStringDecoder decoder = new QueryStringDecoder(req.uri());
            String id = decoder.path();
            // Only one slash is trimmed at each end: "/pump/" gives "pump", while "/a/b" gives
            // "a/b", which needs a route of that exact id.
            if (id.startsWith("/")) id = id.substring(1);
            if (id.endsWith("/")) id = id.substring(0, id.length() - 1);
            Map<String, String> query = new HashMap<>();
            for (Map.Entry<String, List<String>> e : decoder.parameters().entrySet()) {
                // Only the first value of a repeated parameter is kept: "?password=a&password=b"
                // yields "a".
                if (!e.getValue().isEmpty()) query.put(e.getKey(), e.getValue().get(0));
            }

            TelemetryDevice device = id.isEmpty() ? null : ROUTES.get(id);
            if (device == null) {
                sendJson(ch, keepAlive, HttpResponseStatus.NOT_FOUND, error("unknown endpoint"));
                return;
            }
            // A missing password parameter gives null, which String.equals never matches, so it is
            // rejected.
            if (device.requirePassword() && !device.password().equals(query.get("password"))) {
                sendJson(ch, keepAlive, HttpResponseStatus.UNAUTHORIZED, error("wrong or missing password"));
                return;
            }

            // The password check above also guards the upgrade, since it runs before this branch.
            if (req.method().equals(HttpMethod.GET)
                    && "websocket".equalsIgnoreCase(req.headers().get(HttpHeaderNames.UPGRADE))) {
                upgrade(ctx, req, device);
            } else if (req.method().equals(HttpMethod.GET)) {
                // A null answer means the query asked for nothing specific, so the stored snapshot
                // is sent instead.
                JsonObject answer = device.handleGetQuery(query);
                sendJson(ch, keepAlive, HttpResponseStatus.OK,
                        answer != null ? GSON.toJson(answer) : device.lastJson());
            } else if (req.method().equals(HttpMethod.POST)) {
                post(ch, keepAlive, req, device);
            } else {
                sendJson(ch, keepAlive, HttpResponseStatus.METHOD_NOT_ALLOWED, error("method not allowed"));
            }
        }

        /** Runs handlePost on the server thread and answers from its callback, never blocking here. */
        private void post(Channel ch, boolean keepAlive, FullHttpRequest req, TelemetryDevice device) {
            // Devices that refuse POST answer 405 before the body is even parsed.
            if (!device.acceptsPost()) {
                sendJson(ch, keepAlive, HttpResponseStatus.METHOD_NOT_ALLOWED, error("read-only endpoint"));
                return;
            }
            JsonObject body = parseObject(req.content());
            if (body == null) {
                sendJson(ch, keepAlive, HttpResponseStatus.BAD_REQUEST, error("body must be a JSON object"));
                return;
            }
            // Copying the volatile field into a local means a concurrent stopAll cannot null it
            // between the check and its use.
            MinecraftServer executor = server;
            if (executor == null) {
                sendJson(ch, keepAlive, HttpResponseStatus.SERVICE_UNAVAILABLE, error("server not running"));
                return;
            }
            // MinecraftServer is an Executor, so handlePost is queued onto the server thread;
            // orTimeout fails the future with a TimeoutException after 10 seconds, and
            // whenComplete writes the reply from whichever thread finished it, with Netty passing
            // the write to the channel's event loop. The timeout only ends the wait; a queued
            // handlePost may still run later.
            CompletableFuture.supplyAsync(() -> device.handlePost(body), executor)
                    .orTimeout(POST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .whenComplete((reply, failure) -> {
                        if (failure == null) {
                            sendJson(ch, keepAlive, HttpResponseStatus.OK, GSON.toJson(reply));
                        } else if (failure instanceof TimeoutException) {
                            sendJson(ch, keepAlive, HttpResponseStatus.GATEWAY_TIMEOUT,
                                    error("server thread timed out"));
                        } else {
                            // Exceptions from handlePost arrive wrapped in a CompletionException,
                            // so the cause's message is the one used; a null message becomes the
                            // text "null".
                            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
                            sendJson(ch, keepAlive, HttpResponseStatus.INTERNAL_SERVER_ERROR,
                                    error(String.valueOf(cause.getMessage())));
                        }
                    });
        }

        /** Completes the handshake, then sends the current snapshot and joins the device's group. */
        private void upgrade(ChannelHandlerContext ctx, FullHttpRequest req, TelemetryDevice device) {
            Channel ch = ctx.channel();
            // Built from the request's Host header, with localhost used when the header is absent.
            String location = "ws://" + req.headers().get(HttpHeaderNames.HOST, "localhost")
                    + "/" + device.endpointId();
            WebSocketServerHandshaker handshaker =
                    new WebSocketServerHandshakerFactory(location, null, false).newHandshaker(req);
            if (handshaker == null) {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ch);
                return;
            }
            try {
                // The handshake response is written asynchronously; the socket joins its group and
                // receives its first snapshot only after that write succeeds.
                handshaker.handshake(ch, req).addListener((ChannelFutureListener) f -> {
                    if (!f.isSuccess()) {
                        ch.close();
                        return;
                    }
                    // The group is created on first use, so publish finds it for later updates.
                    SOCKETS.computeIfAbsent(device,
                            d -> new DefaultChannelGroup(GlobalEventExecutor.INSTANCE)).add(ch);
                    ch.writeAndFlush(new TextWebSocketFrame(device.lastJson()));
                });
            } catch (WebSocketHandshakeException e) {
                // Returning here skips the pipeline swap below, so the channel stays on HTTP and
                // closes after the error.
                sendJson(ch, false, HttpResponseStatus.BAD_REQUEST, error(e.getMessage()));
                return;
            }
            // From here on the channel carries frames, not HTTP requests.
            ctx.pipeline().replace(this, "telemetry-ws", new FrameHandler());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Logged at debug only; a 500 is sent and the connection closed if the channel is
            // still open.
            TelemetryMod.LOGGER.debug("Telemetry HTTP request failed", cause);
            if (ctx.channel().isActive()) {
                sendJson(ctx.channel(), false, HttpResponseStatus.INTERNAL_SERVER_ERROR,
                        error(String.valueOf(cause.getMessage())));
            }
        }
    }

    /** Frames on an open WebSocket: ping gets pong, close closes, anything else is ignored. */
    private static final class FrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
            if (frame instanceof PingWebSocketFrame) {
                // The payload is retained because SimpleChannelInboundHandler releases the frame
                // after this method, and the pong takes over that reference.
                ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            } else if (frame instanceof CloseWebSocketFrame) {
                // The close frame is echoed through a retained duplicate for the same release
                // reason, then the connection closes.
                ctx.writeAndFlush(frame.retainedDuplicate()).addListener(ChannelFutureListener.CLOSE);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Any error on an open socket simply closes it, with no reply.
            ctx.close();
        }
    }
}
