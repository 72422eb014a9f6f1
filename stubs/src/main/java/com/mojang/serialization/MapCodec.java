// Stand-in for DataFixerUpper's MapCodec; a block's codec here only rebuilds it from its properties.
package com.mojang.serialization;

import java.util.function.Function;

public final class MapCodec<A> {
    private final Function<?, A> factory;

    public MapCodec(Function<?, A> factory) { this.factory = factory; }

    public Function<?, A> factory() { return factory; }
}
