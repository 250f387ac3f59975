package com.galnono.common.connectors.interfaces;

/**
 * Connector interface prototype, extended by the connector handler interfaces.
 */
public interface IHConnectorInterface {
}
