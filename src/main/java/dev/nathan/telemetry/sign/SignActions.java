/*
 * Writes, clears and inspects a vanilla sign placed near a target block and, optionally, near an
 * actuator, and reports every outcome as JSON with an ok flag or an error. A write first turns any
 * accepted payload into exactly four trimmed and clipped lines. It then finds the sign by an
 * explicit position, a requested side or a scan of neighbours, then rewrites one face. Last it
 * saves the change, sends a block update and asks a Create packager at the target to reread its
 * address. snapshot uses the same scan to report both faces and the joined address, or lists every
 * scanned position when no sign is found.
 */
package dev.nathan.telemetry.sign;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.nathan.telemetry.TelemetryMod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Sign read/write for address actuation plus packager refresh for Create Packagers. */
public final class SignActions {
    /**
     * Row count of a sign; every parsed payload is padded or cut to exactly this many lines, and
     * readLines reads this many messages.
     */
    public static final int MAX_LINES = 4;
    /**
     * A written line is trimmed and then cut to this many characters, so a 20-character line keeps
     * its first 15.
     */
    public static final int MAX_LINE_LENGTH = 15;
    /**
     * Compared as closerThan(8 + 0.5), i.e. squared distance below 72.25: an offset of 8 along one
     * axis (64) passes, 9 (81) fails, and (6,6,0) at 72 passes.
     */
    private static final int MAX_ABSOLUTE_DISTANCE = 8;

    private SignActions() {
    }

    /**
     * target is scanned first and is where the packager refresh happens; actuator, when present,
     * is a second centre searched only after no sign is found around the target.
     */
    public record SignAnchor(BlockPos target, @Nullable BlockPos actuator) {
    }

    /** Accepts {@code {lines:[...]}}, {@code {text:"..."}}, {@code {line1:...}}, or plain string. */
    public static JsonObject apply(Level level, SignAnchor anchor, JsonElement signEl) {
        // Every failure sets ok to false with an error and returns at once, so the sign is only
        // modified after all checks pass; a client-side level is reported as unloaded.
        JsonObject response = new JsonObject();
        if (level == null || level.isClientSide) {
            response.addProperty("ok", false);
            response.addProperty("error", "unloaded");
            return response;
        }

        // Parsing happens before any world access, so a malformed payload fails without reading
        // the level.
        ParsedSign parsed = parseWrite(signEl);
        if (parsed.error != null) {
            response.addProperty("ok", false);
            response.addProperty("error", parsed.error);
            return response;
        }

        SignMatch match = findSign(level, anchor, parsed.side, parsed.at);
        if (match == null) {
            response.addProperty("ok", false);
            response.addProperty("error", "no sign found — attach one to the faced block or the actuator (see signScan)");
            addScanDiagnostics(level, anchor, response);
            return response;
        }

        // The written face comes only from the payload's front flag (default true), not from the
        // side used to locate the sign.
        boolean front = parsed.front;
        if (match.sign.isWaxed()) {
            response.addProperty("ok", false);
            response.addProperty("error", "sign is waxed");
            return response;
        }

        SignText text = match.sign.getText(front);
        // All four rows are overwritten, with missing entries written as empty, so no earlier text
        // survives a write.
        for (int i = 0; i < MAX_LINES; i++) {
            String line = i < parsed.lines.size() ? parsed.lines.get(i) : "";
            text = text.setMessage(i, Component.literal(line));
        }
        // A false result from setText is reported as a failure, which also skips the block update
        // and the packager refresh.
        if (!match.sign.setText(text, front)) {
            response.addProperty("ok", false);
            response.addProperty("error", "failed to update sign");
            return response;
        }
        // setChanged marks the sign for saving and sendBlockUpdated with UPDATE_ALL sends the new
        // text to clients and neighbours; without them the edit may not persist or be seen.
        match.sign.setChanged();
        BlockState state = level.getBlockState(match.pos);
        level.sendBlockUpdated(match.pos, state, state, Block.UPDATE_ALL);

        // The refresh always targets the anchor's target block, even when the sign was found
        // around the actuator or at an absolute position.
        refreshCreatePackager(level, anchor.target);

        response.addProperty("ok", true);
        response.addProperty("x", match.pos.getX());
        response.addProperty("y", match.pos.getY());
        response.addProperty("z", match.pos.getZ());
        response.addProperty("anchor", match.anchor);
        if (match.side != null) {
            response.addProperty("side", match.side.getSerializedName());
        }
        response.addProperty("front", front);
        response.add("lines", linesJson(parsed.lines));
        response.addProperty("address", joinedAddress(parsed.lines));
        // The flag is false for actuator-side matches and for absolute positions farther than 8.5
        // blocks from the target.
        if (!match.adjacentToTarget) {
            response.addProperty("warning", "sign is not adjacent to the faced block; Create packagers only read signs on the packager block");
        }
        return response;
    }

    /**
     * Clearing is a write of an empty lines array, which parseWrite pads to four blank lines; that
     * branch returns before the empty-text check, so the clear is accepted. A blank side name is
     * dropped, and the search then falls back to a full scan.
     */
    public static JsonObject clear(Level level, SignAnchor anchor, @Nullable String sideName) {
        JsonObject signPayload = new JsonObject();
        signPayload.add("lines", new JsonArray());
        if (sideName != null && !sideName.isBlank()) {
            signPayload.addProperty("side", sideName);
        }
        return apply(level, anchor, signPayload);
    }

    /**
     * Returns an empty object for a null level but, unlike apply, does not reject the client side.
     * The target is always described; when no sign is found, only scan diagnostics follow.
     */
    public static JsonObject snapshot(Level level, SignAnchor anchor) {
        JsonObject out = new JsonObject();
        if (level == null) {
            return out;
        }
        describeTarget(level, anchor.target, out);

        SignMatch match = findSign(level, anchor, null, null);
        if (match == null) {
            addScanDiagnostics(level, anchor, out);
            return out;
        }

        out.addProperty("x", match.pos.getX());
        out.addProperty("y", match.pos.getY());
        out.addProperty("z", match.pos.getZ());
        out.addProperty("anchor", match.anchor);
        if (match.side != null) {
            out.addProperty("side", match.side.getSerializedName());
        }
        out.addProperty("waxed", match.sign.isWaxed());

        // A face is included only when at least one of its lines is non-blank, since readSide
        // returns an empty object otherwise.
        JsonObject frontPayload = readSide(match.sign, true);
        JsonObject backPayload = readSide(match.sign, false);
        if (frontPayload.size() > 0) {
            out.add("front", frontPayload);
        }
        if (backPayload.size() > 0) {
            out.add("back", backPayload);
        }
        // The address comes from the front face, and from the back only when the front joins to
        // blank.
        String address = joinedAddress(readLines(match.sign, true));
        if (address.isBlank()) {
            address = joinedAddress(readLines(match.sign, false));
        }
        if (!address.isBlank()) {
            out.addProperty("address", address);
        }
        return out;
    }

    /**
     * Writes the target block's registry id and coordinates under target-prefixed keys.
     */
    private static void describeTarget(Level level, BlockPos pos, JsonObject out) {
        BlockState state = level.getBlockState(pos);
        out.addProperty("targetBlock", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        out.addProperty("targetX", pos.getX());
        out.addProperty("targetY", pos.getY());
        out.addProperty("targetZ", pos.getZ());
    }

    /**
     * Lists every scanned position in the same order findSign searches, with its block id and
     * whether it holds a sign, so a caller can see where a sign would be looked for.
     */
    private static void addScanDiagnostics(Level level, SignAnchor anchor, JsonObject out) {
        describeTarget(level, anchor.target, out);
        if (anchor.actuator != null) {
            out.addProperty("actuatorX", anchor.actuator.getX());
            out.addProperty("actuatorY", anchor.actuator.getY());
            out.addProperty("actuatorZ", anchor.actuator.getZ());
        }
        JsonArray scans = new JsonArray();
        for (ScanEntry entry : scanPositions(level, anchor)) {
            JsonObject scan = new JsonObject();
            scan.addProperty("anchor", entry.anchor);
            if (entry.side != null) {
                scan.addProperty("side", entry.side.getSerializedName());
            }
            scan.addProperty("x", entry.pos.getX());
            scan.addProperty("y", entry.pos.getY());
            scan.addProperty("z", entry.pos.getZ());
            Block block = level.getBlockState(entry.pos).getBlock();
            scan.addProperty("block", BuiltInRegistries.BLOCK.getKey(block).toString());
            scan.addProperty("isSign", block instanceof SignBlock);
            scans.add(scan);
        }
        out.add("signScan", scans);
    }

    /**
     * Returns an empty object for an all-blank face, so callers can test size() to skip it.
     */
    private static JsonObject readSide(SignBlockEntity sign, boolean front) {
        JsonObject side = new JsonObject();
        List<String> lines = readLines(sign, front);
        if (lines.stream().allMatch(String::isBlank)) {
            return side;
        }
        side.add("lines", linesJson(lines));
        String address = joinedAddress(lines);
        if (!address.isBlank()) {
            side.addProperty("text", address);
        }
        return side;
    }

    /**
     * getMessages(false) reads the unfiltered text; the result always holds exactly four strings.
     */
    private static List<String> readLines(SignBlockEntity sign, boolean front) {
        Component[] messages = sign.getText(front).getMessages(false);
        List<String> lines = new ArrayList<>(MAX_LINES);
        for (int i = 0; i < MAX_LINES; i++) {
            lines.add(messages[i].getString());
        }
        return lines;
    }

    /**
     * A null entry becomes an empty string, so the array length always matches the list.
     */
    private static JsonArray linesJson(List<String> lines) {
        JsonArray array = new JsonArray();
        for (String line : lines) {
            array.add(line == null ? "" : line);
        }
        return array;
    }

    /**
     * Joins the trimmed non-blank lines with no separator, e.g. ["ab ", "", " cd", ""] gives
     * "abcd".
     */
    private static String joinedAddress(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            builder.append(line.trim());
        }
        return builder.toString().trim();
    }

    /**
     * A plain primitive is read as text. For objects, front, side and at are read first, then the
     * lines array wins over text, and text wins over line1 to line4. Any error set along the way
     * stops parsing immediately.
     */
    private static ParsedSign parseWrite(JsonElement signEl) {
        ParsedSign result = new ParsedSign();
        if (signEl == null || signEl.isJsonNull()) {
            result.error = "sign payload required";
            return result;
        }
        if (signEl.isJsonPrimitive()) {
            result.lines = linesFromText(signEl.getAsString());
            return result;
        }
        if (!signEl.isJsonObject()) {
            result.error = "sign must be a string or object";
            return result;
        }
        JsonObject obj = signEl.getAsJsonObject();
        if (obj.has("front")) {
            result.front = obj.get("front").getAsBoolean();
        }
        if (obj.has("side")) {
            result.side = parseSide(obj.get("side").getAsString());
            if (result.side == null) {
                result.error = "invalid side (use up/down/north/south/east/west)";
                return result;
            }
        }
        // A non-object at value is ignored rather than rejected; an object must carry all of x, y
        // and z.
        if (obj.has("at") && obj.get("at").isJsonObject()) {
            JsonObject at = obj.getAsJsonObject("at");
            if (!at.has("x") || !at.has("y") || !at.has("z")) {
                result.error = "at requires x, y, z";
                return result;
            }
            result.at = new BlockPos(at.get("x").getAsInt(), at.get("y").getAsInt(), at.get("z").getAsInt());
        }

        // Entries past the fourth are dropped and short arrays are padded; an empty array is
        // accepted as four blank lines.
        if (obj.has("lines") && obj.get("lines").isJsonArray()) {
            result.lines = new ArrayList<>();
            JsonArray array = obj.getAsJsonArray("lines");
            for (JsonElement el : array) {
                if (result.lines.size() >= MAX_LINES) {
                    break;
                }
                result.lines.add(clampLine(el.getAsString()));
            }
            while (result.lines.size() < MAX_LINES) {
                result.lines.add("");
            }
            return result;
        }

        if (obj.has("text")) {
            result.lines = linesFromText(obj.get("text").getAsString());
            return result;
        }

        // Gaps are filled with blanks, so a payload with only line3 yields ["", "", line3, ""].
        result.lines = new ArrayList<>();
        for (int i = 1; i <= MAX_LINES; i++) {
            String key = "line" + i;
            if (obj.has(key)) {
                while (result.lines.size() < i - 1) {
                    result.lines.add("");
                }
                result.lines.add(clampLine(obj.get(key).getAsString()));
            }
        }
        while (result.lines.size() < MAX_LINES) {
            result.lines.add("");
        }
        // An all-blank lineN payload is rejected unless an explicit at position is given.
        if (result.lines.stream().allMatch(String::isBlank) && result.at == null) {
            result.error = "sign text is empty";
        }
        return result;
    }

    /**
     * CRLF and lone CR become LF, and split with limit -1 keeps empty pieces, so "a\n\nb" gives
     * ["a", "", "b", ""]. Pieces past four are dropped, and text without a newline fills one line
     * clipped to 15 characters rather than wrapping.
     */
    private static List<String> linesFromText(String text) {
        List<String> lines = new ArrayList<>(MAX_LINES);
        String source = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
        if (source.contains("\n")) {
            for (String line : source.split("\n", -1)) {
                if (lines.size() >= MAX_LINES) {
                    break;
                }
                lines.add(clampLine(line));
            }
        } else {
            lines.add(clampLine(source));
        }
        while (lines.size() < MAX_LINES) {
            lines.add("");
        }
        return lines;
    }

    /**
     * Null becomes empty, and trimming happens before clipping, so surrounding spaces do not count
     * toward the 15 characters.
     */
    private static String clampLine(String line) {
        if (line == null) {
            return "";
        }
        String trimmed = line.trim();
        if (trimmed.length() <= MAX_LINE_LENGTH) {
            return trimmed;
        }
        return trimmed.substring(0, MAX_LINE_LENGTH);
    }

    /**
     * Defaults describe a valid front-side write of four blank lines, found by a scan; a non-null
     * error means parsing failed.
     */
    private static final class ParsedSign {
        private List<String> lines = List.of("", "", "", "");
        private boolean front = true;
        @Nullable
        private Direction side;
        @Nullable
        private BlockPos at;
        private String error;
    }

    /**
     * Matching ignores case, so "NORTH" and "north" both work; a blank or unknown name gives null,
     * which parseWrite reports as an invalid side.
     */
    @Nullable
    private static Direction parseSide(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String value = name.toLowerCase(Locale.ROOT);
        return Direction.byName(value);
    }

    /**
     * An explicit position is checked alone, with no fallback. Otherwise the search tries, in
     * order, a target-anchored sign on the requested side, any target-anchored sign, then any
     * actuator-anchored sign.
     */
    @Nullable
    private static SignMatch findSign(Level level, SignAnchor anchor, @Nullable Direction facedSide, @Nullable BlockPos absolutePos) {
        // The position must be within range of the target or the actuator, and must hold a sign
        // itself; being close to the target is what counts as adjacent here.
        if (absolutePos != null) {
            if (!withinRange(anchor, absolutePos)) {
                return null;
            }
            SignBlockEntity sign = signAt(level, absolutePos);
            if (sign != null) {
                return new SignMatch(absolutePos, null, sign, "absolute", absolutePos.closerThan(anchor.target, MAX_ABSOLUTE_DISTANCE + 0.5));
            }
            return null;
        }

        List<ScanEntry> scans = scanPositions(level, anchor);
        // Only target-anchored entries match a requested side; signs stacked above or below a
        // neighbour inherit that neighbour's side. If none is found, the search continues with the
        // unfiltered passes below.
        if (facedSide != null) {
            for (ScanEntry entry : scans) {
                if (facedSide.equals(entry.side) && "target".equals(entry.anchor)) {
                    SignBlockEntity sign = signAt(level, entry.pos);
                    if (sign != null) {
                        return new SignMatch(entry.pos, entry.side, sign, entry.anchor, true);
                    }
                }
            }
        }

        // The first hit in scan order wins: the target itself, then its neighbours in
        // Direction.values() order (down, up, north, south, west, east).
        for (ScanEntry entry : scans) {
            if ("target".equals(entry.anchor)) {
                SignBlockEntity sign = signAt(level, entry.pos);
                if (sign != null) {
                    return new SignMatch(entry.pos, entry.side, sign, entry.anchor, true);
                }
            }
        }

        for (ScanEntry entry : scans) {
            if ("actuator".equals(entry.anchor)) {
                SignBlockEntity sign = signAt(level, entry.pos);
                if (sign != null) {
                    return new SignMatch(entry.pos, entry.side, sign, entry.anchor, false);
                }
            }
        }
        return null;
    }

    /**
     * True when the position is within 8.5 blocks of the target, or of the actuator if there is
     * one.
     */
    private static boolean withinRange(SignAnchor anchor, BlockPos pos) {
        if (pos.closerThan(anchor.target, MAX_ABSOLUTE_DISTANCE + 0.5)) {
            return true;
        }
        return anchor.actuator != null && pos.closerThan(anchor.actuator, MAX_ABSOLUTE_DISTANCE + 0.5);
    }

    /**
     * Positions are recorded once each in the seen set, so where the target's and the actuator's
     * neighbourhoods overlap, the shared positions keep the target label that findSign prefers.
     */
    private static List<ScanEntry> scanPositions(Level level, SignAnchor anchor) {
        Set<BlockPos> seen = new LinkedHashSet<>();
        List<ScanEntry> ordered = new ArrayList<>();
        addScan(ordered, seen, level, anchor.target, null, "target", anchor.target);
        for (Direction dir : Direction.values()) {
            addScan(ordered, seen, level, anchor.target, dir, "target", anchor.target.relative(dir));
        }
        if (anchor.actuator != null) {
            addScan(ordered, seen, level, anchor.target, null, "actuator", anchor.actuator);
            for (Direction dir : Direction.values()) {
                addScan(ordered, seen, level, anchor.target, dir, "actuator", anchor.actuator.relative(dir));
            }
        }
        return ordered;
    }

    /**
     * Each new position is recorded; if it holds a sign, the positions directly above and below
     * are scanned with the same anchor and side. A column of signs is thus followed up and down,
     * ending with the first non-sign block on each end, which is also recorded.
     */
    private static void addScan(List<ScanEntry> ordered, Set<BlockPos> seen, Level level, BlockPos target, @Nullable Direction side, String anchor, BlockPos pos) {
        if (!seen.add(pos)) {
            return;
        }
        ordered.add(new ScanEntry(anchor, side, pos));
        Block block = level.getBlockState(pos).getBlock();
        if (block instanceof SignBlock) {
            addScan(ordered, seen, level, target, side, anchor, pos.above());
            addScan(ordered, seen, level, target, side, anchor, pos.below());
        }
    }

    /**
     * side is null for the anchor block itself and for signs stacked on it.
     */
    private record ScanEntry(String anchor, @Nullable Direction side, BlockPos pos) {
    }

    /**
     * adjacentToTarget drives the warning in apply's response.
     */
    private record SignMatch(BlockPos pos, @Nullable Direction side, SignBlockEntity sign, String anchor, boolean adjacentToTarget) {
    }

    /**
     * Positions in unloaded chunks return null before any block entity is read.
     */
    @Nullable
    private static SignBlockEntity signAt(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            return sign;
        }
        if (level.getBlockState(pos).getBlock() instanceof SignBlock && level.getBlockEntity(pos) instanceof SignBlockEntity blockEntitySign) {
            return blockEntitySign;
        }
        return null;
    }

    /**
     * Runs only when the create mod is loaded and the target's block entity class name ends in
     * PackagerBlockEntity. It then calls that class's public no-argument updateSignAddress by
     * reflection. Reflection failures are logged at debug level and otherwise ignored, so the sign
     * write is still reported as a success.
     */
    private static void refreshCreatePackager(Level level, BlockPos pos) {
        if (!ModList.get().isLoaded("create")) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return;
        }
        String className = blockEntity.getClass().getName();
        if (!className.endsWith("PackagerBlockEntity")) {
            return;
        }
        try {
            Method refresh = blockEntity.getClass().getMethod("updateSignAddress");
            refresh.invoke(blockEntity);
        } catch (ReflectiveOperationException exception) {
            TelemetryMod.LOGGER.debug("Could not refresh Create packager sign address", exception);
        }
    }
}
