// Stand-in for the host program's result of a plug-in call, there only to build and run the
// plug-in here.
package oracle.cluster.remote;

public class CommandExecutionResult {

    private boolean m_status = false;

    private int m_exitStatus = 0;

    private String[] m_output = new String[0];

    private String[] m_error = new String[0];

    private Exception m_exception = null;

    public CommandExecutionResult() {
    }

    public CommandExecutionResult(Exception e) {
        m_exception = e;
    }

    public boolean getBooleanStatus() {
        return m_status;
    }

    public void setBooleanStatus(boolean status) {
        m_status = status;
    }

    public int getOsCommandExitStatus() {
        return m_exitStatus;
    }

    public void setOsCommandExitStatus(int exitStatus) {
        m_exitStatus = exitStatus;
    }

    public String[] getOutputStringArr() {
        return m_output;
    }

    public void setOutputStringArr(String[] output) {
        m_output = output;
    }

    public String[] getErrorStringArr() {
        return m_error;
    }

    public void setErrorStringArr(String[] error) {
        m_error = error;
    }

    public Exception getException() {
        return m_exception;
    }

    public void setException(Exception e) {
        m_exception = e;
    }
}
