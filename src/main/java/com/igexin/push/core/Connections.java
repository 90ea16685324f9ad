package com.igexin.push.core;

/**
 * The push client's connection, as HeartBeatGenerator sees it. The client's connection code, which
 * this project does not hold, sets connected.
 */
public final class Connections {
    private Connections() {
    }

    public static final class Manager {
        private static final Manager instance = new Manager();
        public final Connection connection = new Connection();

        private Manager() {
        }

        public static Manager getInstance() {
            return instance;
        }
    }

    public static final class Connection {
        // Whether the push connection is up
        public boolean connected;
    }
}
