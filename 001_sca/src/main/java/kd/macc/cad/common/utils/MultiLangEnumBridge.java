package kd.macc.cad.common.utils;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * A localisable enum text: the default text with its resource key and project, loaded in the
 * current language when asked for.
 */
public class MultiLangEnumBridge implements Serializable {

    /**
     * Keep this fixed so that previously serialized instances still deserialize after the class
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * The text is loaded on every call, not at construction, so it follows the language current at
     * the time of the call.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType, new Object[0]);
    }
}
