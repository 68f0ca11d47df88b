// Stand-in for the host program's plug-in interface, there only to build and run the plug-in here.
package oracle.cluster.remote;

import java.util.HashMap;

import oracle.cluster.priv.ChannelProgressListener;

public interface RhpAuthPlugin {

    void init(HashMap<String, String> argsMap) throws RhpAuthPluginException;

    CommandExecutionResult execute(String cmd, String[] args, String[] env, int timeout,
            ChannelProgressListener cpListener);

    CommandExecutionResult execute(String node, String cmd, String[] args, String[] env,
            int timeout, ChannelProgressListener cpListener);

    CommandExecutionResult execute(String node, String cmd, String[] args, String[] env,
            int timeout, String asUser, ChannelProgressListener cpListener);

    CommandExecutionResult copy(String filePath, String destinationNode,
            String destinationLocation, ChannelProgressListener cpListener);

    CommandExecutionResult copyFrom(String filePath, String sourceNode,
            String destinationLocation, ChannelProgressListener cpListener);

    void Terminate() throws RhpAuthPluginException;

    void setStdins(String[] stdins);
}
