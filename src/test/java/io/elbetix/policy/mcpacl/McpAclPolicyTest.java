/*
 * Tests the policy end to end: each check builds a fresh policy from a JSON configuration with
 * Gateway.load, reads a request from header lines and a body into a new context, and runs
 * onRequest. An allowed request must leave the request body unchanged. A denied one must fail with
 * an InterruptionFailureException whose ExecutionFailure carries a JSON-RPC error. For the list
 * methods, reply then feeds an upstream body through the actions the policy registered on the
 * response and returns what the client would get. Most checks share CONFIG; a few build their own
 * configuration.
 */
package io.elbetix.policy.mcpacl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.elbetix.gateway.Gateway;
import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.InterruptionFailureException;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.gateway.reactive.api.policy.http.HttpPolicy;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * One test a job: the policy is built and run as the gateway does, on a request and then on the
 * upstream response.
 */
class McpAclPolicyTest {

    /**
     * The first authorization has no condition, so it applies to every request. The second one
     * adds ANY tool and any resource read only when the x-role header is admin. For example, the
     * tool delete_all matches neither "weather_*" nor "echo", so without that header it is denied.
     */
    static final String CONFIG = """
        {"authorizations": [
          {"authorizedFeatures": [
            {"methods": ["TOOLS_LIST", "TOOLS_CALL"], "patternType": "EXPRESSION", "patternValue": "weather_*, echo"},
            {"methods": ["PROMPTS_LIST", "PROMPTS_GET"], "patternType": "LITERAL", "patternValue": "greet"},
            {"methods": ["RESOURCES_LIST", "RESOURCES_READ", "RESOURCES_TEMPLATES_LIST"], "patternType": "EXPRESSION", "patternValue": "file:///public/*"},
            {"methods": ["RESOURCES_SUBSCRIBE"], "patternType": "LITERAL", "patternValue": "file:///public/feed"}]},
          {"condition": "{#request.headers['x-role'] == 'admin'}",
           "authorizedFeatures": [{"methods": ["TOOLS_LIST", "TOOLS_CALL", "RESOURCES_READ"], "patternType": "ANY"}]}
        ]}""";

    /**
     * LIST_TOOLS uses id 1, the same id as the replies below. Of the two tools in TOOLS,
     * weather_today matches "weather_*" and delete_all matches no grant in CONFIG.
     */
    static final String LIST_TOOLS = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}";
    static final String TOOLS = """
        {"jsonrpc":"2.0","id":1,"result":{"tools":[{"name":"weather_today","inputSchema":{"type":"object"}},{"name":"delete_all","inputSchema":{"type":"object"}}]}}""";
    /**
     * FILTERED_TOOLS is TOOLS with delete_all taken out. It is compared as an exact string, so the
     * policy's output must keep this field order and spacing.
     */
    static final String FILTERED_TOOLS = """
        {"jsonrpc":"2.0","id":1,"result":{"tools":[{"name":"weather_today","inputSchema":{"type":"object"}}]}}""";

    /**
     * With no headers the text starts with the blank line, so Gateway.read sets no header and the
     * whole rest becomes the body. Gateway.read hands a body over one line per chunk.
     */
    static HttpPlainExecutionContext exchange(String body, String... headers) {
        HttpPlainExecutionContext ctx = new HttpPlainExecutionContext();
        Gateway.read(String.join("\n", headers) + "\n\n" + body, ctx.request());
        return ctx;
    }

    /**
     * The id is always 2, which is why assertDenied expects "id":2 in its error. params is pasted
     * in as it stands, so it must already be JSON text.
     */
    static String call(String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    /**
     * blockingAwait rethrows an interruption, so this only returns for a request the policy lets
     * through. The request body after onRequest is what would go upstream.
     */
    static String forwarded(String config, HttpPlainExecutionContext ctx) throws Exception {
        Gateway.load(config).onRequest(ctx).blockingAwait();
        return ctx.request().body().toString();
    }

    static ExecutionFailure interrupted(String config, HttpPlainExecutionContext ctx) throws Exception {
        HttpPolicy policy = Gateway.load(config);
        return assertThrows(InterruptionFailureException.class, () -> policy.onRequest(ctx).blockingAwait()).getExecutionFailure();
    }

    static void assertForwarded(String config, String body, String... headers) throws Exception {
        assertEquals(body, forwarded(config, exchange(body, headers)));
    }

    /**
     * Denials are expected as a JSON-RPC error with code -32602 that echoes the request's id 2.
     */
    static void assertDenied(String config, String body, String message, String... headers) throws Exception {
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":2,\"error\":{\"code\":-32602,\"message\":\"" + message + "\"}}",
            interrupted(config, exchange(body, headers)).message());
    }

    /** Runs the request, then the upstream reply through what the policy registered; gives the body the client gets. */
    static String reply(String contentType, String body, HttpPlainExecutionContext ctx) throws Exception {
        // The request always runs against CONFIG and must be let through; a denial would throw
        // here before any reply is read. Content-Length uses body.length(), a character count,
        // which equals the byte count only for ASCII bodies like these.
        forwarded(CONFIG, ctx);
        Gateway.read("Content-Type: " + contentType + "\nContent-Length: " + body.length() + "\n\n" + body, ctx.response());
        // Only the actions onRequest registered run here. If none were registered, the response
        // body comes back exactly as read.
        ctx.runActionsOnResponse().blockingAwait();
        return ctx.response().body().toString();
    }

    /**
     * A list request has no params; its id 1 matches the id in the canned replies.
     */
    static String reply(String method, String body) throws Exception {
        return reply("application/json", body, exchange("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\"}"));
    }

    /**
     * plugin.properties must name the id "mcp-acl", and the policy that Gateway.load builds from
     * it must report the same id. One allowed call and one denied call then show the loaded policy
     * is enforcing CONFIG.
     */
    @Test
    void start_buildsThePolicyThatPluginPropertiesNames() throws Exception {
        Properties plugin = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/plugin.properties")) {
            plugin.load(in);
        }
        HttpPolicy policy = Gateway.load(CONFIG);
        assertEquals("mcp-acl", plugin.getProperty("id"));
        assertEquals(plugin.getProperty("id"), policy.id());
        assertForwarded(CONFIG, call("tools/call", "{\"name\":\"echo\"}"));
        assertDenied(CONFIG, call("tools/call", "{\"name\":\"delete_all\"}"), "Call tool 'delete_all' is not authorized.");
    }

    @Test
    void passThrough_forwardsWhatIsNoGuardedRequestAndRegistersNothing() throws Exception {
        // The bodies are plain text, cut-off JSON, a tools/call without an id (forwarded although
        // 'x' is not granted), initialize and ping. None is guarded, so no response action is
        // registered and TOOLS comes back with delete_all still in it.
        for (String body : List.of("hello", "{\"jsonrpc\":", "{\"jsonrpc\":\"2.0\",\"method\":\"tools/call\",\"params\":{\"name\":\"x\"}}",
            call("initialize", "{}"), call("ping", "{}"))) {
            HttpPlainExecutionContext ctx = exchange(body);
            assertEquals(TOOLS, reply("application/json", TOOLS, ctx));
            assertEquals(body, ctx.request().body().toString());
        }
    }

    /**
     * A denial is answered with status 200 and application/json under the policy's interrupt key.
     * The client therefore sees a JSON-RPC error, not an HTTP error.
     */
    @Test
    void toolsCall_forwardsAuthorizedAndAnswersDeniedWithAJsonRpcError() throws Exception {
        assertForwarded(CONFIG, call("tools/call", "{\"name\":\"weather_today\"}"));
        ExecutionFailure failure = interrupted(CONFIG, exchange(call("tools/call", "{\"name\":\"delete_all\"}")));
        assertEquals(200, failure.statusCode());
        assertEquals("application/json", failure.contentType());
        assertEquals(McpAclPolicy.MCP_ACL_POLICY_INTERRUPT, failure.key());
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":2,\"error\":{\"code\":-32602,\"message\":\"Call tool 'delete_all' is not authorized.\"}}",
            failure.message());
    }

    @Test
    void promptsGet_guardsByName() throws Exception {
        assertForwarded(CONFIG, call("prompts/get", "{\"name\":\"greet\"}"));
        assertDenied(CONFIG, call("prompts/get", "{\"name\":\"secret\"}"), "Call prompt 'secret' is not authorized.");
    }

    @Test
    void resourcesRead_guardsByUri() throws Exception {
        assertForwarded(CONFIG, call("resources/read", "{\"uri\":\"file:///public/a\"}"));
        assertDenied(CONFIG, call("resources/read", "{\"uri\":\"file:///private/a\"}"), "Read of resource 'file:///private/a' is not authorized.");
        assertForwarded(CONFIG, call("resources/read", "{\"uri\":\"file:///private/a\"}"), "x-role: admin");
    }

    @Test
    void resourcesSubscribe_guardsByUriApartFromRead() throws Exception {
        assertForwarded(CONFIG, call("resources/subscribe", "{\"uri\":\"file:///public/feed\"}"));
        assertDenied(CONFIG, call("resources/subscribe", "{\"uri\":\"file:///public/a\"}"), "Subscription to file:///public/a is not authorized.");
        assertForwarded(CONFIG, call("resources/subscribe", "{}"));
    }

    @Test
    void toolsList_removesUnauthorizedToolsFromPlainAndStreamReplies() throws Exception {
        HttpPlainExecutionContext ctx = exchange(LIST_TOOLS);
        // The filtered plain reply gets its Content-Length rewritten to the shorter length. An
        // unchanged reply (delete_all renamed echo, both granted) keeps its own length.
        assertEquals(FILTERED_TOOLS, reply("application/json", TOOLS, ctx));
        assertEquals(String.valueOf(FILTERED_TOOLS.length()), ctx.response().headers().get("Content-Length"));

        String unchanged = TOOLS.replace("delete_all", "echo");
        ctx = exchange(LIST_TOOLS);
        assertEquals(unchanged, reply("application/json", unchanged, ctx));
        assertEquals(String.valueOf(unchanged.length()), ctx.response().headers().get("Content-Length"));

        // Splits the first event's JSON over two data lines. The policy must join them before
        // parsing, and it writes the result back as one line.
        String split = TOOLS.replace("},{", "},\ndata: {");
        String stream = "event: message\nid: 7\ndata: " + split + "\n\nevent: other\ndata: " + TOOLS + "\n\n:comment\ndata:" + TOOLS + "\n\n";
        // The message event is filtered and written out again with id before event. The event
        // named other passes through verbatim, delete_all included. The third event, which has no
        // event field, is filtered as well: it may read "data:" without a space, and its comment
        // line is dropped.
        assertEquals("id: 7\nevent: message\ndata: " + FILTERED_TOOLS + "\n\nevent: other\ndata: " + TOOLS + "\n\ndata: " + FILTERED_TOOLS + "\n\n",
            reply("text/event-stream; charset=utf-8", stream, exchange(LIST_TOOLS)));
    }

    @Test
    void promptsList_removesUnauthorizedPrompts() throws Exception {
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"prompts\":[{\"name\":\"greet\"}]}}",
            reply("prompts/list", "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"prompts\":[{\"name\":\"greet\"},{\"name\":\"secret\"}]}}"));
    }

    @Test
    void resourcesList_removesUnauthorizedResources() throws Exception {
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"resources\":[{\"uri\":\"file:///public/a\",\"name\":\"a\"}]}}",
            reply("resources/list", "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"resources\":["
                + "{\"uri\":\"file:///public/a\",\"name\":\"a\"},{\"uri\":\"file:///private/b\",\"name\":\"b\"}]}}"));
    }

    @Test
    void resourcesTemplatesList_removesUnauthorizedTemplatesByTheirText() throws Exception {
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"resourceTemplates\":[{\"uriTemplate\":\"file:///public/{name}\",\"name\":\"a\"}]}}",
            reply("resources/templates/list", "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"resourceTemplates\":["
                + "{\"uriTemplate\":\"file:///public/{name}\",\"name\":\"a\"},{\"uriTemplate\":\"file:///private/{name}\",\"name\":\"b\"}]}}"));
    }

    /**
     * The header sent as X-Role satisfies the condition on x-role. A condition on an absent
     * header, or one that cannot be parsed, grants nothing instead of failing the request. The
     * authorization without a condition always applies.
     */
    @Test
    void conditions_applyTheirFeaturesOnlyWhenTrue() throws Exception {
        String config = """
            {"authorizations": [
              {"condition": "{#request.headers['x-role'] == 'admin'}", "authorizedFeatures": [{"methods": ["TOOLS_CALL"], "patternType": "LITERAL", "patternValue": "admin"}]},
              {"condition": "{#request.headers['x-none']}", "authorizedFeatures": [{"methods": ["TOOLS_CALL"], "patternType": "LITERAL", "patternValue": "none"}]},
              {"condition": "{#request.headers[}", "authorizedFeatures": [{"methods": ["TOOLS_CALL"], "patternType": "LITERAL", "patternValue": "invalid"}]},
              {"authorizedFeatures": [{"methods": ["TOOLS_CALL"], "patternType": "LITERAL", "patternValue": "open"}]}
            ]}""";
        assertForwarded(config, call("tools/call", "{\"name\":\"admin\"}"), "X-Role: admin");
        assertDenied(config, call("tools/call", "{\"name\":\"admin\"}"), "Call tool 'admin' is not authorized.", "x-role: user");
        assertDenied(config, call("tools/call", "{\"name\":\"none\"}"), "Call tool 'none' is not authorized.");
        assertDenied(config, call("tools/call", "{\"name\":\"invalid\"}"), "Call tool 'invalid' is not authorized.");
        assertForwarded(config, call("tools/call", "{\"name\":\"open\"}"));
    }

    @Test
    void dynamicPatterns_evaluateTheRequestOrFallBackToTheRawText() throws Exception {
        String config = """
            {"authorizations": [{"authorizedFeatures": [
              {"methods": ["TOOLS_CALL"], "patternType": "EXPRESSION", "patternValue": "tools/{#request.headers['x-tool']}"},
              {"methods": ["TOOLS_CALL"], "patternType": "LITERAL", "patternValue": "raw{#request.headers[}"}]}
            ]}""";
        assertForwarded(config, call("tools/call", "{\"name\":\"tools/a\"}"), "x-tool: a");
        assertDenied(config, call("tools/call", "{\"name\":\"tools/a\"}"), "Call tool 'tools/a' is not authorized.", "x-tool: b");
        assertForwarded(config, call("tools/call", "{\"name\":\"raw{#request.headers[}\"}"));
    }
}
