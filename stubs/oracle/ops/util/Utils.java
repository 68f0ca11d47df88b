// Stand-in for the host program's utilities, there only to build and run the plug-in here.
package oracle.ops.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {

    public static String getLocalNodeName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
