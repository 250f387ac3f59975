/*
 * Declares no methods; it can only mark the types that implement it.
 */
package com.galnono.common.devices;

public interface IVoiceControllable {
}
