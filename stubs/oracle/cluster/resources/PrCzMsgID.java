// Stand-in for the host program's message ids, with patterns written for this stand-in, there only
// to build and run the plug-in here.
package oracle.cluster.resources;

public enum PrCzMsgID {
    AUTH_PLUGIN_NOT_INIT("Auth plug-in \"{0}\" is not initialized"),
    INVALID_LOCAL_NODENAME("The name of the local node could not be found"),
    AUTH_PLUGIN_INVALID_ARG("Argument \"{0}\" of auth plug-in \"{1}\" is missing or empty"),
    AUTH_RUN_CMD_AS_ROOT("Run the command \"{0}\" as root on node {1}"),
    AUTH_RUN_CMD_AS_ROOT_WITH_ENV(
            "Run the command \"{0}\" as root on node {1} with the environment {2}"),
    AUTH_PLUGIN_IS_NOT_FILE("Identity file \"{0}\" does not exist or is not a regular file");

    private final String m_pattern;

    PrCzMsgID(String pattern) {
        m_pattern = pattern;
    }

    public String getPattern() {
        return m_pattern;
    }
}
