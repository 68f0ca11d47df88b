// Stand-in for the host program's progress listener type, there only to build and run the plug-in
// here.
package oracle.cluster.priv;

public interface ChannelProgressListener {
}
