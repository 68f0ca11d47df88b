// Stand-in for the host program's copy command: a small working replacement on JSch, there only to
// build and run the plug-in here. The file moves through JSChChannel as the run-as user.
package oracle.cluster.impl.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.ops.mgmt.command.CommandResult;

public class JSCHCopyCommand {

    private String m_filePath;

    private String m_destinationLocation;

    private boolean m_isCopyFrom;

    private JSChChannel m_channel;

    private CommandResult m_result = new CommandResult();

    /**
     * Copies filePath to destinationLocation on node, or from node to destinationLocation on this
     * machine when isCopyFrom is true.
     */
    public JSCHCopyCommand(String filePath, String node, String destinationLocation,
            boolean flag, String user, String password, String identityFile, String runAsUser,
            String sudoLocation, int timeout, boolean isCopyFrom,
            JSChChannel.ChannelMode mode) throws InvalidArgsException {
        if (isEmpty(filePath) || isEmpty(node) || isEmpty(destinationLocation)) {
            throw new InvalidArgsException("file path, node and destination must not be empty");
        }
        if (!isCopyFrom && !new File(filePath).isFile()) {
            throw new InvalidArgsException(filePath + " does not exist or is not a regular file");
        }
        m_filePath = filePath;
        m_destinationLocation = destinationLocation;
        m_isCopyFrom = isCopyFrom;
        m_channel = new JSChChannel(node, user, password, identityFile, sudoLocation, timeout,
                null, runAsUser, mode);
    }

    public void execute() {
        String target = m_destinationLocation + "/" + new File(m_filePath).getName();
        try {
            if (m_isCopyFrom) {
                try (OutputStream out = new FileOutputStream(target)) {
                    m_result = m_channel.execCommand("", "cat " + JSChChannel.quote(m_filePath),
                            InputStream.nullInputStream(), out);
                }
                if (!m_result.getStatus()) {
                    new File(target).delete();
                }
            } else {
                m_result = m_channel.execCommand("", "cat > " + JSChChannel.quote(target),
                        new FileInputStream(m_filePath), OutputStream.nullOutputStream());
            }
        } catch (IOException e) {
            m_result.setException(e);
        }
    }

    public CommandResult getCommandResult() {
        return m_result;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
