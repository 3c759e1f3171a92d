/*
 * A composite configuration that subscribes itself to each child added through its
 * AbstractConfiguration overload and re-fires every child change as its own event, so listeners
 * registered on the composite also see edits made directly on those children.
 */
package com.quavenor.util;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * This is done to allow us to forward configuration items on the child
 * configurations <code>addConfigurationListener</code>
 */
public class ForwardCompositeConfiguration extends CompositeConfiguration implements ConfigurationListener {

    /**
     * Only children passed through this overload get the listener.
     */
    public void addConfiguration(AbstractConfiguration config) {
        super.addConfiguration(config);
        config.addConfigurationListener(this);
    }

    @Override
    public void configurationChanged(ConfigurationEvent e) {
        // Only type, property name, value and before-update flag are passed on; the child's event
        // source is not.
        this.fireEvent(e.getType(), e.getPropertyName(), e.getPropertyValue(), e.isBeforeUpdate());
    }

}
