// Stand-in for the maker's common MCP utilities, handed on to the MCP Java SDK.
package com.graviteesource.common.mcp.utils;

import com.graviteesource.common.mcp.model.ParseMcpRequest;
import com.graviteesource.common.mcp.model.ParseMcpResponse;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

public final class ElbetixCommonMcpUtils {

    public static final McpJsonMapper mcpJsonMapper = McpJsonDefaults.getMapper();

    private ElbetixCommonMcpUtils() {
    }

    public static ParseMcpRequest parseMcpClientRequest(String body) {
        return new ParseMcpRequest(parse(body) instanceof McpSchema.JSONRPCRequest request ? request : null);
    }

    public static ParseMcpResponse parseMcpServerResponse(String body) {
        return new ParseMcpResponse(parse(body) instanceof McpSchema.JSONRPCResponse response ? response : null);
    }

    public static McpSchema.JSONRPCResponse generateRcpResponseError(McpSchema.JSONRPCRequest request, int code, Exception exception) {
        return new McpSchema.JSONRPCResponse(McpSchema.JSONRPC_VERSION, request.id(), null,
            new McpSchema.JSONRPCResponse.JSONRPCError(code, exception.getMessage(), null));
    }

    public static McpSchema.JSONRPCResponse generateRcpResponseResult(McpSchema.JSONRPCRequest request, McpSchema.Result result) {
        return new McpSchema.JSONRPCResponse(McpSchema.JSONRPC_VERSION, request.id(), result, null);
    }

    private static McpSchema.JSONRPCMessage parse(String body) {
        try {
            return McpSchema.deserializeJsonRpcMessage(mcpJsonMapper, body);
        } catch (Exception e) {
            // not JSON, or no JSON-RPC message
            return null;
        }
    }
}
