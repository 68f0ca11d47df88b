// Stand-in for the host program's invalid-arguments exception, there only to build and run the
// plug-in here.
package oracle.cluster.common;

public class InvalidArgsException extends Exception {

    public InvalidArgsException(String msg) {
        super(msg);
    }
}
