/*
 * Tests drive RhpAuthPluginImpl through init, the three execute forms, setStdins, copy, copyFrom
 * and Terminate, and check the CommandExecutionResult each call returns. Most tests get a ready
 * plug-in from plugin(), which merges fixed login arguments with any extra name-value pairs that
 * args() turns into a map. Expected error texts come from msg(), so they compare exactly with the
 * plug-in's messages. The key is read from target/ssh/id_rsa, relative to the working directory,
 * and since the node is localhost, the temporary directory serves both as the local folder and as
 * the node's folder.
 */
package oracle.cluster.impl.remote.noroot;

import static oracle.cluster.resources.PrCzMsgID.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.remote.CommandExecutionResult;
import oracle.cluster.remote.NodeProgressListener;
import oracle.cluster.remote.RhpAuthPluginException;
import oracle.cluster.resources.PrCzMsgID;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Calls the plug-in as the host does, against the sshd of stubs/nodes.sh, with ssh_user root and
 * oracle_user nobody.
 */
class RhpAuthPluginImplTest {

    /**
     * Empty array for args, env or stdins where a call needs none; passing null instead is covered
     * separately at 122.
     */
    private static final String[] NONE = new String[0];

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so files copied in one
     * test never leak into another.
     */
    @TempDir
    Path m_dir;

    // init and Terminate

    @Test
    void initRefusesMissingUsersAndNonFileIdentity() {
        // Each map lacks exactly one required argument, so the message names that argument and the
        // plug-in name "noroot"; the last case gives a directory as identity_file.
        assertInitFails(msg(AUTH_PLUGIN_INVALID_ARG, "ssh_user", "noroot"),
                args("oracle_user", "nobody"));
        assertInitFails(msg(AUTH_PLUGIN_INVALID_ARG, "oracle_user", "noroot"),
                args("ssh_user", "root"));
        assertInitFails(msg(AUTH_PLUGIN_IS_NOT_FILE, m_dir.toString()),
                args("ssh_user", "root", "oracle_user", "nobody", "identity_file", m_dir.toString()));
    }

    @Test
    void initTakesIdRsaUnderUserHome() throws Exception {
        // user.home is pointed at the temporary directory so that the default key lookup sees only
        // this test's files; the finally block restores it for later tests in the same JVM.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", m_dir.toString());
        try {
            HashMap<String, String> map = args("ssh_user", "root", "oracle_user", "nobody");
            // With no ~/.ssh/id_rsa yet, a missing identity_file is reported as an invalid
            // argument.
            assertInitFails(msg(AUTH_PLUGIN_INVALID_ARG, "identity_file", "noroot"), map);
            Files.createDirectories(m_dir.resolve(".ssh"));
            Files.copy(Path.of("target/ssh/id_rsa"), m_dir.resolve(".ssh/id_rsa"));
            RhpAuthPluginImpl plugin = new RhpAuthPluginImpl();
            plugin.init(map);
            // Printing nobody shows the default key was taken and the command ran as oracle_user.
            assertArrayEquals(new String[] {"nobody"},
                    plugin.execute("localhost", "id -un", NONE, NONE, 0, null).getOutputStringArr());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void callsBeforeInitAndAfterTerminateAreRefused() throws Exception {
        assertNotInitialized(new RhpAuthPluginImpl());
        RhpAuthPluginImpl plugin = plugin();
        plugin.Terminate();
        assertNotInitialized(plugin);
        // A second Terminate is expected to throw rather than be ignored.
        assertThrows(RhpAuthPluginException.class, plugin::Terminate);
    }

    // execution

    @Test
    void executeOnJoinsArgsAndPassesEnv() throws Exception {
        // The second line of output expects the args to reach the shell as one double-quoted word,
        // with the null dropped and $A set to b=c, which is everything after the first '=' of
        // "A=b=c".
        CommandExecutionResult result = plugin().execute("localhost", "id -un; echo",
                new String[] {"\"[", null, " x ", "]$A\""}, new String[] {"A=b=c"}, 0, null);
        assertTrue(result.getBooleanStatus());
        assertEquals(0, result.getOsCommandExitStatus());
        assertArrayEquals(new String[] {"nobody", "[ x ]b=c"}, result.getOutputStringArr());
    }

    @Test
    void executeRunsOnLocalNode() throws Exception {
        // The form without a node runs on the local node.
        CommandExecutionResult result = plugin().execute("id -un", NONE, NONE, 0, null);
        assertTrue(result.getBooleanStatus());
        assertArrayEquals(new String[] {"nobody"}, result.getOutputStringArr());
    }

    @Test
    void failingCommandGivesExitStatusAndErrorLines() throws Exception {
        // Output written to stderr goes to the error array, and a nonzero exit gives a false
        // status while keeping the code, here 3.
        CommandExecutionResult result = plugin().execute("localhost", "echo oops >&2; exit 3",
                NONE, NONE, 0, null);
        assertFalse(result.getBooleanStatus());
        assertEquals(3, result.getOsCommandExitStatus());
        assertArrayEquals(new String[] {"oops"}, result.getErrorStringArr());
    }

    @Test
    void stdinsFeedEveryLaterCall() throws Exception {
        RhpAuthPluginImpl plugin = plugin();
        // The loop runs twice to show the stdins are not used up by the first call.
        plugin.setStdins(new String[] {"a", "b c"});
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(new String[] {"a", "b c"},
                    plugin.execute("localhost", "cat", NONE, NONE, 0, null).getOutputStringArr());
        }
    }

    @Test
    void executeAsRunsAllowedRootCommandsNowhereAndOtherUsersForOneCall() throws Exception {
        // The list is comma-separated, and its second entry is a pattern; the assertions below
        // expect /tmp/setup.sh and /opt/[a-z]+/run to match, and they also expect root.sh to be
        // treated as allowed.
        RhpAuthPluginImpl plugin = plugin("allowed_root_commands", "setup.sh,/opt/[a-z]+/run");
        List<String> heard = new ArrayList<String>();
        NodeProgressListener listener = (node, msg) -> heard.add(node + ": " + msg);
        // The message lists the command and its args joined by one space, so "/u01/grid/root.sh"
        // with "-silent" becomes "/u01/grid/root.sh -silent".
        String rootMsg = msg(AUTH_RUN_CMD_AS_ROOT, "/u01/grid/root.sh -silent", "localhost");
        assertRun(new String[] {rootMsg}, plugin.execute("localhost", "/u01/grid/root.sh",
                new String[] {"-silent"}, NONE, 0, "root", listener));
        // The root message is expected to reach the listener once, prefixed with its node.
        assertEquals(List.of("localhost: " + rootMsg), heard);
        // Each env entry is followed by a space, so ["X=1"] shows as "X=1 "; the call is expected
        // to succeed for node1 too.
        assertRun(new String[] {msg(AUTH_RUN_CMD_AS_ROOT_WITH_ENV, "/tmp/setup.sh", "node1", "X=1 ")},
                plugin.execute("node1", "/tmp/setup.sh", NONE, new String[] {"X=1"}, 0, "root", null));
        // Null args and env are expected to act like empty arrays.
        assertRun(new String[] {msg(AUTH_RUN_CMD_AS_ROOT, "/opt/db/run", "localhost")},
                plugin.execute("localhost", "/opt/db/run", null, null, 0, "root", null));
        // A root command that is not on the list runs as oracle_user, so it prints nobody and not
        // root.
        assertRun(new String[] {"nobody"},
                plugin.execute("localhost", "id -un", NONE, NONE, 0, "root", null));
        assertRun(new String[] {"daemon"},
                plugin.execute("localhost", "id -un", NONE, NONE, 0, "daemon", null));
        // The daemon run above applies to that call only; the next call is back to nobody.
        assertRun(new String[] {"nobody"}, plugin.execute("localhost", "id -un", NONE, NONE, 0, null));
    }

    // copying

    @Test
    void copyPutsFileOnNodeAsOracleUser() throws Exception {
        Path file = Files.createDirectories(m_dir.resolve("local")).resolve("data.bin");
        // The bytes 0, '\n', '\r' and 255 check that copying is byte-exact, with no line-ending or
        // charset changes.
        Files.write(file, new byte[] {0, 1, '\n', '\r', (byte) 255});
        assertTrue(plugin().copy(file.toString(), "localhost", nodeDir(), null).getBooleanStatus());
        // The destination is a directory, and the file keeps its name inside it.
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(m_dir.resolve("data.bin")));
        assertEquals("nobody", Files.getOwner(m_dir.resolve("data.bin")).getName());
    }

    @Test
    void copyFromBringsNodeFileHere() throws Exception {
        Path file = Files.write(Path.of(nodeDir(), "data.bin"), new byte[] {0, '\n', (byte) 200});
        Path local = Files.createDirectories(m_dir.resolve("local"));
        assertTrue(plugin().copyFrom(file.toString(), "localhost", local.toString(), null)
                .getBooleanStatus());
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(local.resolve("data.bin")));
    }

    @Test
    void copyOfMissingFileIsRefused() throws Exception {
        // A missing source gives a failed result carrying InvalidArgsException instead of a thrown
        // exception.
        CommandExecutionResult result = plugin().copy(m_dir.resolve("none").toString(),
                "localhost", nodeDir(), null);
        assertFalse(result.getBooleanStatus());
        assertInstanceOf(InvalidArgsException.class, result.getException());
    }

    /**
     * Opens the temporary directory to all users so that nobody, whom commands run as, can write
     * there; the path is then used as the node-side directory.
     */
    private String nodeDir() throws Exception {
        Files.setPosixFilePermissions(m_dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        return m_dir.toString();
    }

    private static void assertRun(String[] output, CommandExecutionResult result) {
        assertTrue(result.getBooleanStatus());
        assertEquals(0, result.getOsCommandExitStatus());
        assertArrayEquals(output, result.getOutputStringArr());
    }

    /**
     * Every call form must return a failed result, not throw, with the not-initialized message;
     * pom.xml and /etc/hostname are real files, so the refusal can only come from the plug-in's
     * state.
     */
    private static void assertNotInitialized(RhpAuthPluginImpl plugin) {
        for (CommandExecutionResult result : new CommandExecutionResult[] {
                plugin.execute("id", NONE, NONE, 0, null),
                plugin.execute("localhost", "id", NONE, NONE, 0, null),
                plugin.execute("localhost", "id", NONE, NONE, 0, "nobody", null),
                plugin.copy("pom.xml", "localhost", "/tmp", null),
                plugin.copyFrom("/etc/hostname", "localhost", "/tmp", null)}) {
            assertFalse(result.getBooleanStatus());
            assertEquals(msg(AUTH_PLUGIN_NOT_INIT, "noroot"), result.getException().getMessage());
        }
    }

    private static void assertInitFails(String expected, HashMap<String, String> map) {
        // assertThrows returns the exception, so its message can be compared exactly.
        RhpAuthPluginException e = assertThrows(RhpAuthPluginException.class,
                () -> new RhpAuthPluginImpl().init(map));
        assertEquals(expected, e.getMessage());
    }

    /**
     * Extra pairs are put in after the defaults, so a pair with the same name overrides a default.
     */
    private static RhpAuthPluginImpl plugin(String... nameValues) throws Exception {
        HashMap<String, String> map = args("ssh_user", "root", "oracle_user", "nobody",
                "identity_file", "target/ssh/id_rsa");
        map.putAll(args(nameValues));
        RhpAuthPluginImpl plugin = new RhpAuthPluginImpl();
        plugin.init(map);
        return plugin;
    }

    /**
     * Reads words as name, value pairs: args("a", "1", "b", "2") gives {a=1, b=2}, and an odd
     * count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static HashMap<String, String> args(String... nameValues) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put(nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    private static String msg(PrCzMsgID id, Object... args) {
        // Passing false leaves out the id prefix, so the text matches the exception messages built
        // through the same call.
        return MessageBundle.getMessage(id, false, args);
    }
}
