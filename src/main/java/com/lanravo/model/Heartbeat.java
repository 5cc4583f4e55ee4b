package com.lanravo.model;

/**
 * The server's answer to a heartbeat score (UserApi.createHeartbeatScore). The SDK reads nothing
 * from it.
 */
public class Heartbeat {
}
