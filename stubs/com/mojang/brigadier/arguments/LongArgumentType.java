// Stand-in for brigadier's LongArgumentType (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A long whole number within [minimum, maximum]. */
public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            throw value < minimum
                    ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.longTooLow().createWithContext(reader, value, minimum)
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.longTooHigh().createWithContext(reader, value, maximum);
        }
        return value;
    }
}
