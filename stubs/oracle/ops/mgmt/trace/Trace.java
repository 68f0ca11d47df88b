// Stand-in for the host program's tracing, there only to build and run the plug-in here: lines go
// to standard error when the system property "trace" is true.
package oracle.ops.mgmt.trace;

public class Trace {

    public static void out(String line) {
        if (Boolean.getBoolean("trace")) {
            System.err.println(line);
        }
    }
}
