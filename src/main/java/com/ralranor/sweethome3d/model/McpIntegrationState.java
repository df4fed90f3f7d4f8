/*
 * Keeps one immutable display-state record per open Home, replaced whole by update and read by
 * get. Both methods are synchronized on the class, which guards the shared static map across
 * threads.
 */
package com.ralranor.sweethome3d.model;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Display state of the MCP integration, kept per open home.
 */
public final class McpIntegrationState {
    public static final int PROTOCOL = 2;

    /**
     * Weak keys let a home's entry be dropped once that Home is no longer strongly reachable
     * elsewhere.
     */
    private static final Map<Home, McpIntegrationState> STATES = new WeakHashMap<Home, McpIntegrationState>();
    public final String connection;
    public final String session;
    public final String operation;
    public final String phase;
    public final String durability;
    public final long lastContact;

    private McpIntegrationState(String connection, String session, String operation, String phase,
                                String durability, long lastContact) {
        this.connection = connection; this.session = session; this.operation = operation;
        this.phase = phase; this.durability = durability; this.lastContact = lastContact;
    }

    /** Returns the per-open-home MCP display state. */
    public static synchronized McpIntegrationState get(Home home) {
        McpIntegrationState state = STATES.get(home);
        // With no stored record, each call returns a new unavailable state with null fields and
        // zero contact, and does not put it in the map, so get never adds entries.
        return state == null ? new McpIntegrationState("unavailable", null, null, null, null, 0L) : state;
    }

    /** Updates the MCP display state bound to one open home. */
    public static synchronized void update(Home home, String connection, String session, String operation,
                                       String phase, String durability, long lastContact) {
        // Replaces any earlier record for the same home; a record's fields never change after
        // construction.
        STATES.put(home, new McpIntegrationState(connection, session, operation, phase, durability, lastContact));
    }

    private McpIntegrationState() {
        this(null, null, null, null, null, 0L);
    }
}
