// Stand-in for brigadier's SuggestionsBuilder (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the text from {@code start} to the end of the input. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final String remaining;
    private final String remainingLowerCase;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
        this.remaining = input.substring(start);
        this.remainingLowerCase = remaining.toLowerCase(Locale.ROOT);
    }

    /** The text being completed. */
    public String getRemaining() {
        return remaining;
    }

    /** Offers {@code text} in place of the remaining text (nothing if it is already exactly that). */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }

    public Suggestions build() {
        return Suggestions.create(input, result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
