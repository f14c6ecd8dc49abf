// Stand-in for the gateway API's request or response of one exchange: headers, found by name in any
// case, and a body held as the chunks it came in.
package io.elbetix.gateway.reactive.api.context.http;

import io.elbetix.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeTransformer;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class HttpPlainMessage {

    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private List<Buffer> chunks = List.of();

    public Map<String, String> headers() {
        return headers;
    }

    public void chunks(List<Buffer> chunks) {
        this.chunks = chunks;
    }

    /** The whole body, or null when there is none. */
    public Buffer body() {
        return chunks.isEmpty() ? null : Buffer.buffer(chunks.stream().map(Buffer::toString).collect(Collectors.joining()));
    }

    public void body(Buffer body) {
        chunks = List.of(body);
    }

    public void contentLength(long length) {
        headers.put("Content-Length", String.valueOf(length));
    }

    /** Runs the transformer on the whole body and keeps what comes out as the body. */
    public Completable onBody(MaybeTransformer<Buffer, Buffer> transformer) {
        return Maybe.fromCallable(this::body).compose(transformer).doOnSuccess(this::body).ignoreElement();
    }

    /** Runs the transformer on the body's chunks and keeps the chunks that come out. */
    public Completable onChunks(FlowableTransformer<Buffer, Buffer> transformer) {
        return Flowable.defer(() -> Flowable.fromIterable(chunks)).compose(transformer).toList().doOnSuccess(this::chunks).ignoreElement();
    }
}
