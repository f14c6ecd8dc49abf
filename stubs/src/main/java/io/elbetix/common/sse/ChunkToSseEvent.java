// Stand-in for the gateway's event-stream helper: turns a body's chunks into server-sent events and back.
package io.elbetix.common.sse;

import io.elbetix.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ChunkToSseEvent {

    private static final String EVENT_END = "\n\n";

    private ChunkToSseEvent() {
    }

    /**
     * Parses the chunks into events, which may span chunks and end at a blank line, hands them to
     * {@code onEvents} and writes each event that comes back as one chunk.
     */
    public static FlowableTransformer<Buffer, Buffer> onServerEvent(FlowableTransformer<ServerEvent, ServerEvent> onEvents) {
        return chunks -> Flowable.defer(() -> {
            StringBuilder pending = new StringBuilder();
            Flowable<ServerEvent> events = chunks
                .concatMapIterable(chunk -> completeEvents(pending.append(chunk.toString(StandardCharsets.UTF_8).replace("\r", ""))))
                .concatWith(Flowable.defer(() ->
                    pending.length() == 0 ? Flowable.empty() : Flowable.just(ServerEvent.parse(pending.toString()))
                ));
            return events.compose(onEvents).map(event -> Buffer.buffer(event.toString()));
        });
    }

    private static List<ServerEvent> completeEvents(StringBuilder pending) {
        List<ServerEvent> events = new ArrayList<>();
        for (int end = pending.indexOf(EVENT_END); end >= 0; end = pending.indexOf(EVENT_END)) {
            events.add(ServerEvent.parse(pending.substring(0, end + EVENT_END.length())));
            pending.delete(0, end + EVENT_END.length());
        }
        return events;
    }
}
