package com.im.commons.progress;

import java.beans.PropertyChangeEvent;

/**
 * Property change event that also carries the {@link DFEnvironmentRO} in which it was fired, so that listeners can
 * report progress as a sub task of the firing operation.
 */
public class PropertyChangeEventWithEnv extends PropertyChangeEvent {

    private static final long serialVersionUID = 1;
    /**
     * Read by EnvUtils.createSubTaskEnvironment(PropertyChangeEvent, String), which maps the
     * listener's progress onto the whole bar of this environment's feedback.
     */
    private final DFEnvironmentRO env;

    /**
     *
     * @param source object associated with this event
     * @param propertyName name of the property
     * @param oldValue old value that changed
     * @param newValue new value
     * @param env environment of the firing operation
     */
    public PropertyChangeEventWithEnv(Object source, String propertyName, Object oldValue, Object newValue, DFEnvironmentRO env) {
        super(source, propertyName, oldValue, newValue);
        this.env = env;
    }

    /**
     *
     * @return environment at the moment when the event was fired.
     */
    public DFEnvironmentRO getEnvironment() {
        return env;
    }
}
