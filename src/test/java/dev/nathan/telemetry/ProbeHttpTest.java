/*
 * Tests the plain probe over HTTP and WebSocket with no optional mods loaded. Boot fills a chest
 * with 32 and 8 cobblestone in separate slots and 5 iron ingots, places a probe beside it and
 * ticks so a sample exists. The tests share that one probe and change its id with configure. Each
 * test that changes settings leaves the probe with no password required, so the GET test passes
 * whichever order the tests run in.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.nathan.telemetry.block.ProbeBlockEntity;

import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.api.distmarker.Dist;

/** J3 probe over HTTP, J4 password, J5 WebSocket. */
class ProbeHttpTest {
    private static final BlockPos CHEST = new BlockPos(0, 64, 0);
    private static ProbeBlockEntity probe;

    @BeforeAll
    static void boot() {
        TestHost.boot(Dist.DEDICATED_SERVER);
        TestHost.level().setBlock(CHEST, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        ChestBlockEntity chest = (ChestBlockEntity) TestHost.level().getBlockEntity(CHEST);
        chest.setItem(0, new ItemStack(Items.COBBLESTONE, 32));
        chest.setItem(3, new ItemStack(Items.COBBLESTONE, 8));
        chest.setItem(5, new ItemStack(Items.IRON_INGOT, 5));
        // The probe goes one block east of the chest; the sample reports its facing as "west" and
        // its target as the chest.
        probe = TestHost.place("probe", CHEST.relative(Direction.EAST), Direction.EAST);
        TestHost.tick(10);
    }

    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void getAnswersTheSampleOfTheFacedChest() {
        // The extra ticks come before the GET, so the probe has sampled again since it was
        // configured.
        TestHost.tick(10);
        HttpResponse<String> response = TestHost.get(probe.endpointId());
        assertEquals(200, response.statusCode());
        JsonObject sample = json(response);
        assertEquals("probe", sample.get("kind").getAsString());
        assertEquals("minecraft:overworld", sample.get("dimension").getAsString());
        assertEquals(probe.endpointId(), sample.getAsJsonObject("monitor").get("id").getAsString());
        assertEquals("west", sample.getAsJsonObject("monitor").get("facing").getAsString());
        assertEquals("minecraft:chest", sample.getAsJsonObject("target").get("id").getAsString());
        JsonObject items = sample.getAsJsonObject("items");
        assertEquals(27, items.get("slots").getAsInt());
        // totalCount is 32 + 8 + 5 = 45 across the 27 chest slots.
        assertEquals(45, items.get("totalCount").getAsInt());
        assertEquals("minecraft:cobblestone", items.getAsJsonArray("contents").get(0).getAsJsonObject().get("id").getAsString());
        // Stacks of the same item are merged across slots, so the first entry is cobblestone with
        // 32 + 8 = 40.
        assertEquals(40, items.getAsJsonArray("contents").get(0).getAsJsonObject().get("count").getAsInt());
        // An id with no probe behind it answers 404.
        assertEquals(404, TestHost.get("no-such-probe").statusCode());
    }

    @Test
    void passwordIsCheckedOnlyWhenRequiredAndNotBlank() {
        probe.configure("secured", "hunter2", true);
        // A missing or wrong password query answers 401, and only the exact password gives 200.
        assertEquals(401, TestHost.get("secured").statusCode());
        assertEquals(401, TestHost.get("secured?password=wrong").statusCode());
        assertEquals(200, TestHost.get("secured?password=hunter2").statusCode());
        // The 401 reply still carries a JSON body with ok false.
        assertFalse(json(TestHost.get("secured")).get("ok").getAsBoolean());

        // A password made only of spaces switches the requirement off, so requirePassword reads
        // false and a plain GET succeeds.
        probe.configure("open-probe", "   ", true);
        assertFalse(probe.requirePassword());
        assertEquals(200, TestHost.get("open-probe").statusCode());
    }

    @Test
    void webSocketGetsTheSampleOnConnectAndEachPublish() throws Exception {
        // Renamed to "ws-probe", which is the path the socket connects to.
        probe.configure("ws-probe", "", false);
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket socket = TestHost.HTTP.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + TestHost.port + "/ws-probe"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        // Asks for one more message; without this call no message after the first
                        // would be delivered to the listener.
                        webSocket.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        String first = messages.poll(5, TimeUnit.SECONDS);
        // The message sent on connect is exactly the probe's last sample.
        assertEquals(probe.lastJson(), first);
        TestHost.tick(10);
        // Ten ticks cause a new publish, and its gameTime must be later than the first message's.
        String next = messages.poll(5, TimeUnit.SECONDS);
        assertNotNull(next);
        assertTrue(JsonParser.parseString(next).getAsJsonObject().get("gameTime").getAsLong()
                > JsonParser.parseString(first).getAsJsonObject().get("gameTime").getAsLong());
        // Closes the socket at once, without a close handshake.
        socket.abort();
    }
}
