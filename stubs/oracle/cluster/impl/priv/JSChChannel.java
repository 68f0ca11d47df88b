// Stand-in for the host program's SSH channel: a small working replacement on JSch, there only to
// build and run the plug-in here. It logs in to the node on port 22 and runs each command through
// sudo as the run-as user.
package oracle.cluster.impl.priv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import oracle.cluster.priv.ChannelProgressListener;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.trace.Trace;

public class JSChChannel {

    public enum ChannelMode {
        NOROOT
    }

    private String m_node;

    private String m_user;

    private String m_password;

    private String m_identityFile;

    private String m_sudoLocation;

    private int m_timeout;

    private String m_runAsUser;

    public JSChChannel(String node, String user, String password, String identityFile,
            String sudoLocation, int timeout, ChannelProgressListener listener,
            String runAsUser, ChannelMode mode) {
        m_node = node;
        m_user = user;
        m_password = password;
        m_identityFile = identityFile;
        m_sudoLocation = sudoLocation;
        m_timeout = timeout;
        m_runAsUser = runAsUser;
    }

    /**
     * Runs cmd with the named env variables set; each stdin entry goes to its standard input as
     * one line. The result holds its output lines.
     */
    public CommandResult execCommand(String cmd, String[] envNames, String[] envValues,
            String[] stdins) {
        String env = "";
        for (int i = 0; envNames != null && i < envNames.length; i++) {
            env = env + " " + quote(envNames[i] + "=" + envValues[i]);
        }
        String input = "";
        for (int i = 0; stdins != null && i < stdins.length; i++) {
            input = input + stdins[i] + "\n";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CommandResult result = execCommand(env, cmd,
                new ByteArrayInputStream(input.getBytes()), out);
        result.setResultString(out.toString().lines().toArray(String[]::new));
        return result;
    }

    /**
     * Runs "SUDO -n -u RUNASUSER env ENV sh -c 'CMD'" on the node, reading its standard input
     * from in and writing its standard output to out. Status is true only on exit status 0.
     */
    public CommandResult execCommand(String env, String cmd, InputStream in, OutputStream out) {
        CommandResult result = new CommandResult();
        String line = m_sudoLocation + " -n -u " + quote(m_runAsUser) + " env" + env
                + " sh -c " + quote(cmd);
        Trace.out("running " + line + " on node " + m_node + " as " + m_user);
        Session session = null;
        try {
            JSch jsch = new JSch();
            jsch.addIdentity(m_identityFile);
            session = jsch.getSession(m_user, m_node, 22);
            if (m_password != null && m_password.length() != 0) {
                session.setPassword(m_password);
            }
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(m_timeout);
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(line);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setInputStream(in);
            channel.setOutputStream(out);
            channel.setErrStream(err);
            channel.connect(m_timeout);
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            result.setOSErrCode(channel.getExitStatus());
            result.setOSStrings(err.toString().lines().toArray(String[]::new));
            result.setStatus(channel.getExitStatus() == 0);
        } catch (JSchException | InterruptedException e) {
            result.setException(e);
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
        return result;
    }

    /**
     * Quotes s for the shell.
     */
    public static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
