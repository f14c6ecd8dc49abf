// Stand-in for the maker's common MCP model: what a server's body parsed to; response is null for anything but a JSON-RPC response.
package com.graviteesource.common.mcp.model;

import io.modelcontextprotocol.spec.McpSchema;

public record ParseMcpResponse(McpSchema.JSONRPCResponse response) {
}
