/*
 * Implementations found in the global Lookup supply the environments that EnvUtils returns by
 * default.
 */
package com.im.commons.progress;

/**
 * Factory for creating environments.
 */
public interface EnvironmentsFactory {
    
    DFEnvironmentRO createRO(String progressName, boolean cancellable);
    
    DFEnvironmentRW createRW(DFLock lock, String progressName, boolean cancellable);
}
