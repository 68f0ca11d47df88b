// Stand-in for the host program's plug-in exception, there only to build and run the plug-in here.
package oracle.cluster.remote;

import oracle.cluster.resources.PrCzMsgID;
import oracle.ops.mgmt.nls.MessageBundle;

public class RhpAuthPluginException extends Exception {

    public RhpAuthPluginException(PrCzMsgID id, Object[] args) {
        super(MessageBundle.getMessage(id, false, args));
    }

    public RhpAuthPluginException(PrCzMsgID id, Throwable cause, Object[] args) {
        super(MessageBundle.getMessage(id, false, args), cause);
    }
}
