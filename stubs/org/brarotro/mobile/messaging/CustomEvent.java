/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import java.util.HashMap;
import java.util.Map;

public class CustomEvent {
    private String definitionId;
    private Map<String, CustomAttributeValue> properties;

    public String getDefinitionId() {
        return definitionId;
    }

    public void setDefinitionId(String definitionId) {
        this.definitionId = definitionId;
    }

    public Map<String, CustomAttributeValue> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, CustomAttributeValue> properties) {
        this.properties = properties;
    }

    public void setProperty(String key, CustomAttributeValue value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }
}
