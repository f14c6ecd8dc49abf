// Stand-in for the gateway that loads a policy plug-in: it finds the policy through plugin.properties,
// builds it from its configuration and runs it on one exchange read from files.
package io.elbetix.gateway;

import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.InterruptionFailureException;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainMessage;
import io.elbetix.gateway.reactive.api.policy.http.HttpPolicy;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public final class Gateway {

    private Gateway() {
    }

    /** Arguments: CONFIG REQUEST [RESPONSE], files; REQUEST and RESPONSE in the form of an HTTP message. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CONFIG REQUEST [RESPONSE]");
            System.exit(2);
        }
        HttpPolicy policy = load(Files.readString(Path.of(args[0])));
        HttpPlainExecutionContext ctx = new HttpPlainExecutionContext();
        read(Files.readString(Path.of(args[1])), ctx.request());

        try {
            policy.onRequest(ctx).blockingAwait();
        } catch (InterruptionFailureException interruption) {
            ExecutionFailure answer = interruption.getExecutionFailure();
            System.out.println("Interrupted by " + policy.id() + ": status " + answer.statusCode() + ", "
                + answer.contentType() + ", key " + answer.key());
            System.out.println(answer.message());
            return;
        }
        System.out.println("Forwarded upstream:");
        System.out.println(ctx.request().body());

        if (args.length > 2) {
            read(Files.readString(Path.of(args[2])), ctx.response());
            ctx.runActionsOnResponse().blockingAwait();
            System.out.println("Response to the client:");
            for (String header : List.of("Content-Type", "Content-Length")) {
                if (ctx.response().headers().containsKey(header)) {
                    System.out.println(header + ": " + ctx.response().headers().get(header));
                }
            }
            System.out.println();
            System.out.println(ctx.response().body());
        }
    }

    /** Builds the policy that plugin.properties names from its configuration, JSON read into its constructor's parameter. */
    public static HttpPolicy load(String configuration) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Properties plugin = new Properties();
        try (InputStream in = loader.getResourceAsStream("plugin.properties")) {
            plugin.load(in);
        }
        Constructor<?> constructor = Class.forName(plugin.getProperty("class"), true, loader).getConstructors()[0];
        Object policyConfiguration = ElbetixCommonMcpUtils.mcpJsonMapper.readValue(configuration, constructor.getParameterTypes()[0]);
        return (HttpPolicy) constructor.newInstance(policyConfiguration);
    }

    /** Sets the message from "Name: value" header lines, a blank line and the body, handed over one line a chunk. */
    public static void read(String text, HttpPlainMessage message) {
        String[] parts = text.replace("\r\n", "\n").split("\n\n", 2);
        for (String header : parts[0].split("\n")) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                message.headers().put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
        }
        String body = parts.length > 1 ? parts[1] : "";
        message.chunks(Arrays.stream(body.split("(?<=\n)")).filter(line -> !line.isEmpty()).map(Buffer::buffer).collect(Collectors.toList()));
    }
}
