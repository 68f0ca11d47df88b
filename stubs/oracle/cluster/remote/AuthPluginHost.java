// Stand-in for the host program that loads the plug-in, and the start here: it inits the plug-in
// with the leading NAME=VALUE words, makes one call, prints the result and terminates the plug-in.
// Calls: execute CMD [ARG...] | executeOn NODE CMD [ARG...] | executeAs NODE USER CMD [ARG...]
//        | copy FILE NODE DIR | copyFrom FILE NODE DIR
package oracle.cluster.remote;

import java.util.Arrays;
import java.util.HashMap;

import oracle.cluster.impl.remote.noroot.RhpAuthPluginImpl;

public class AuthPluginHost {

    public static void main(String[] args) throws RhpAuthPluginException {
        HashMap<String, String> argsMap = new HashMap<String, String>();
        int i = 0;
        for (; i < args.length && args[i].contains("="); i++) {
            int index = args[i].indexOf("=");
            argsMap.put(args[i].substring(0, index), args[i].substring(index + 1));
        }
        RhpAuthPlugin plugin = new RhpAuthPluginImpl();
        try {
            plugin.init(argsMap);
        } catch (RhpAuthPluginException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        String call = i < args.length ? args[i] : "";
        String[] w = Arrays.copyOfRange(args, Math.min(i + 1, args.length), args.length);
        String[] env = new String[0];
        NodeProgressListener listener = (node, msg) -> System.out.println(node + ": " + msg);
        CommandExecutionResult result;
        switch (call) {
            case "execute":
                result = plugin.execute(w[0], tail(w, 1), env, 0, listener);
                break;
            case "executeOn":
                result = plugin.execute(w[0], w[1], tail(w, 2), env, 0, listener);
                break;
            case "executeAs":
                result = plugin.execute(w[0], w[2], tail(w, 3), env, 0, w[1], listener);
                break;
            case "copy":
                result = plugin.copy(w[0], w[1], w[2], listener);
                break;
            case "copyFrom":
                result = plugin.copyFrom(w[0], w[1], w[2], listener);
                break;
            default:
                System.err.println("unknown call \"" + call + "\"");
                System.exit(2);
                return;
        }
        for (String line : result.getOutputStringArr()) {
            System.out.println(line);
        }
        for (String line : result.getErrorStringArr()) {
            System.err.println(line);
        }
        if (result.getException() != null) {
            System.err.println(result.getException().getMessage());
        }
        plugin.Terminate();
        System.exit(result.getBooleanStatus() ? 0 : 1);
    }

    private static String[] tail(String[] words, int from) {
        return Arrays.copyOfRange(words, from, words.length);
    }
}
