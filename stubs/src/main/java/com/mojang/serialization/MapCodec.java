// Stand-in for DataFixerUpper's MapCodec; nothing here encodes or decodes a block, so it holds nothing.
package com.mojang.serialization;

public final class MapCodec<A> {
}
