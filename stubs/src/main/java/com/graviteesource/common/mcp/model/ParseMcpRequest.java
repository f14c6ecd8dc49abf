// Stand-in for the maker's common MCP model: what a client's body parsed to; request is null for anything but a JSON-RPC request.
package com.graviteesource.common.mcp.model;

import io.modelcontextprotocol.spec.McpSchema;

public record ParseMcpRequest(McpSchema.JSONRPCRequest request) {
}
