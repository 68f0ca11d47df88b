// Stand-in for the host program's message lookup, there only to build and run the plug-in here.
package oracle.ops.mgmt.nls;

import java.text.MessageFormat;

import oracle.cluster.resources.PrCzMsgID;

public class MessageBundle {

    /**
     * Formats the id's pattern with the arguments; withId puts the id's name in front.
     */
    public static String getMessage(PrCzMsgID id, boolean withId, Object[] args) {
        String msg = MessageFormat.format(id.getPattern(), args);
        return withId ? id.name() + ": " + msg : msg;
    }
}
