/* Stand-in for the absent platform: the plug-in contract for business events. */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent e);
}
