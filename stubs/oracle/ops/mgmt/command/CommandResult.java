// Stand-in for the host program's result of a channel or copy run, there only to build and run the
// plug-in here.
package oracle.ops.mgmt.command;

public class CommandResult {

    private boolean m_status = false;

    private int m_osErrCode = -1;

    private String[] m_resultString = new String[0];

    private String[] m_osStrings = new String[0];

    private Exception m_exception = null;

    public boolean getStatus() {
        return m_status;
    }

    public void setStatus(boolean status) {
        m_status = status;
    }

    public int getOSErrCode() {
        return m_osErrCode;
    }

    public void setOSErrCode(int osErrCode) {
        m_osErrCode = osErrCode;
    }

    public String[] getResultString() {
        return m_resultString;
    }

    public void setResultString(String[] resultString) {
        m_resultString = resultString;
    }

    public String[] getOSStrings() {
        return m_osStrings;
    }

    public void setOSStrings(String[] osStrings) {
        m_osStrings = osStrings;
    }

    public Exception getException() {
        return m_exception;
    }

    public void setException(Exception e) {
        m_exception = e;
    }
}
