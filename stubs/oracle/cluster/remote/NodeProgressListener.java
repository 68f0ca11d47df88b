// Stand-in for the host program's per-node progress listener, there only to build and run the
// plug-in here.
package oracle.cluster.remote;

import oracle.cluster.priv.ChannelProgressListener;

public interface NodeProgressListener extends ChannelProgressListener {

    void write(String node, String msg);
}
