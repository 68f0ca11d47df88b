/*
 * Runs shell commands and file copies on cluster nodes over SSH and returns their outcomes as
 * CommandExecutionResult objects. init must succeed first: it reads the login user, the target
 * user, an identity file, an optional sudo path and extra root-command entries into fields that
 * every later call shares. The three execute overloads validate their inputs and funnel into
 * executeInternal. executeInternal screens root requests against the allowed list, builds the
 * command line and environment arrays, and hands them to a JSChChannel. copy and copyFrom go
 * through copyInternal to a JSCHCopyCommand, and convertResultObj maps both kinds of low-level
 * result into the returned object.
 */
package oracle.cluster.impl.remote.noroot;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.cluster.impl.remote.JSCHCopyCommand;
import oracle.cluster.priv.ChannelProgressListener;
import oracle.cluster.remote.CommandExecutionResult;
import oracle.cluster.remote.NodeProgressListener;
import oracle.cluster.remote.RhpAuthPlugin;
import oracle.cluster.remote.RhpAuthPluginException;
import oracle.cluster.resources.PrCzMsgID;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.nls.MessageBundle;
import oracle.ops.mgmt.trace.Trace;
import oracle.ops.util.Utils;

public class RhpAuthPluginImpl implements RhpAuthPlugin {

    /**
     * Name inserted into every error message this plugin raises.
     */
    private final String PLUGIN_NAME = "noroot";
    
    /**
     * Keys looked up in the map passed to init; ssh_user and oracle_user are required, and
     * identity_file falls back to the default files.
     */
    private final String AUTH_USER_ARG = "ssh_user";

    private final String ORACLE_USER_ARG = "oracle_user";

    private final String IDENTITY_FILE = "identity_file";
    
    //used to define the location of the sudo executable
    //if not specified, default location is "/usr/bin/sudo"
    private final String SUDO_LOCATION = "sudo_location";
    
    /**
     * Key whose comma-separated value init appends to ALLOWED_ROOT_COMMANDS_ARR.
     */
    private final String ALLOWED_ROOT_CMDS = "allowed_root_commands";
    
    // default identity files under the user's home, rsa is tried before dsa
    private final String[] SSH_DIR_IDFILES = { "/.ssh/id_rsa", "/.ssh/id_dsa" };

    /**
     * Entries a root request is checked against in executeInternal, each used both as a substring
     * and as a whole-string regex; non-final because init replaces it with a longer copy.
     */
    private String[] ALLOWED_ROOT_COMMANDS_ARR = { "/root.sh", "oraInventory/orainstRoot.sh" }; 
    
    private String m_authUser = null;

    private String m_authUserPwd = "";
    
    private String m_oracleUser = null;
    
    private String m_identityFilePath = null;

    private String m_sudoLocation = "/usr/bin/sudo";
    
    /**
     * Set only at the end of a fully successful init and cleared by Terminate; every execute and
     * copy path checks it first.
     */
    private boolean m_isInitialized = false;

    /**
     * Standard-input lines passed to every execute call; null until setStdins is called.
     */
    private String[] m_stdins = null;

    /**
     * Builds an unconfigured plugin; init must run before any execute or copy call, which
     * otherwise return a not-initialized error.
     */
    public RhpAuthPluginImpl() throws RhpAuthPluginException {
        super();
    }

    /**
     * Runs on the local node: resolves its name, strips the domain, and delegates with no target
     * user so the oracle user is used.
     */
    public CommandExecutionResult execute(String cmd, String[] args,
            String[] env, int timeout, ChannelProgressListener cpListener) {
        Trace.out("timeout=" +timeout);
        // Failures here are returned inside the result, not thrown, so callers must inspect the
        // result's exception.
        if (!m_isInitialized) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_NOT_INIT, new Object[] {PLUGIN_NAME});
            return new CommandExecutionResult(xcpt);
        }
        String hostName = null;

        try {
            hostName = Utils.getLocalNodeName();
        } catch (UnknownHostException e) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.INVALID_LOCAL_NODENAME, e, new Object[] {});
            return new CommandExecutionResult(xcpt);
        }
                
        //the result might return fully qualified hostname and will need to be trimmed to get short name
        if (hostName != null) {
            // Keeps only the part before the first dot, e.g. "host.a.b" becomes "host"; a name
            // with no dot is used as is.
            int dotIndex = hostName.indexOf(".");
            if (dotIndex != -1) {
                hostName = hostName.substring(0, dotIndex);
            }
        }
        return executeInternal(hostName, cmd, args, env, m_stdins, timeout, null, cpListener);
    }

    /**
     * Runs on the named node as the oracle user; a null or whitespace-only node is rejected before
     * any connection is made.
     */
    public CommandExecutionResult execute(String node, String cmd,
            String[] args, String[] env, int timeout,
            ChannelProgressListener cpListener) {
    	Trace.out("node = " + node);
        if (!m_isInitialized) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_NOT_INIT, new Object[] {PLUGIN_NAME});
            return new CommandExecutionResult(xcpt);
        }

        if (node == null || node.trim().length() == 0) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[] {"node",PLUGIN_NAME});
            return new CommandExecutionResult(xcpt);
        }

        return executeInternal(node, cmd, args, env, m_stdins, timeout, null, cpListener);
    }

    /**
     * Same as the node overload but with an explicit target user, which must also be non-blank;
     * "root" gets special handling in executeInternal.
     */
    public CommandExecutionResult execute(String node, String cmd,
            String[] args, String[] env, int timeout,
            String asUser,
            ChannelProgressListener cpListener) {
    	Trace.out("node = " + node + "asuser = " + asUser);
        if (!m_isInitialized) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_NOT_INIT, new Object[] {PLUGIN_NAME});
            return new CommandExecutionResult(xcpt);
        }

        if (node == null || node.trim().length() == 0) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[] {"node",PLUGIN_NAME});
            return new CommandExecutionResult(xcpt);
        }
        
        if (asUser == null || asUser.trim().length() == 0) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[] {"asUser",PLUGIN_NAME});
            return new CommandExecutionResult(xcpt);
        }

        return executeInternal(node, cmd, args, env, m_stdins, timeout, asUser, cpListener);
    }

    /**
     * Shared path for all execute overloads; cmd must be non-blank, args are appended to it, and
     * each envs entry must have the form NAME=VALUE.
     */
    private CommandExecutionResult executeInternal(String node, String cmd,
            String[] args, String[] envs, String[] stdins, int timeout,
            String asUser,
            ChannelProgressListener cpListener) {

    	CommandExecutionResult result = new CommandExecutionResult();
    	String displayCmd = cmd;
        if (cmd == null || cmd.trim().length() == 0) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[] {"cmd",PLUGIN_NAME});
            result.setException(xcpt);
            return result;
        } 
        
        // Case-insensitive, so "ROOT" also triggers the check. checkCmd joins cmd and args with
        // spaces, untrimmed, and a null arg appears as "null".
        if ("root".equalsIgnoreCase(asUser)) {
        	//noroot plugin should only execute commands from the allowed list as root
        	String checkCmd = cmd;
        	if (args != null) {
        		for (String arg : args) {
        			checkCmd = checkCmd + " " + arg;
        		}
        	}
        	Trace.out("checkCmd = " + checkCmd);
        	
        	boolean isCmdAllowed = false;
        	for (String allowedCmd: ALLOWED_ROOT_COMMANDS_ARR ) {
        		// An entry allows the command if it occurs anywhere in checkCmd, or if the entire
        		// checkCmd matches it as a regex; e.g. "/u01/app/root.sh" contains "/root.sh" and
        		// passes.
        		if (checkCmd.indexOf(allowedCmd) != -1) {
            		Trace.out("executing allowed root command " + checkCmd);
            		isCmdAllowed = true;
            		break;
            	} else if (checkCmd.matches(allowedCmd)) {
            		Trace.out("executing as root based on pattern match " + checkCmd);
            		isCmdAllowed = true;
            		break;
            	}
        	}
        	
        	// An allowed root command is not sent to any node: the code builds a message naming
        	// the command, node and any environment, and reports it as a success.
        	if (isCmdAllowed) {
        		String envOut = "";
        		// Appends a space after each env entry, so any non-empty envs array selects the
        		// message variant that includes the environment.
        		if (envs != null) {
        			for (String envStr : envs) {
        				envOut = envOut + envStr + " ";
        			}
        		}
        		String lsnrOut;
        		if ("".equals(envOut)) {
    				lsnrOut = MessageBundle.getMessage(PrCzMsgID.AUTH_RUN_CMD_AS_ROOT, false, new Object [] {checkCmd, node});
    			} else {
    				lsnrOut = MessageBundle.getMessage(PrCzMsgID.AUTH_RUN_CMD_AS_ROOT_WITH_ENV, false, new Object [] {checkCmd, node, envOut});
    			}
        		// Only a NodeProgressListener receives the message; other listener types get
        		// nothing, though the result still carries it.
        		if (cpListener instanceof NodeProgressListener) {
        			((NodeProgressListener) cpListener).write(node, lsnrOut);
        			Trace.out("writing to node progress listener");
        		}
        		// The same message goes in both output and error arrays, with status true and exit
        		// code 0.
        		result.setOutputStringArr(new String[]{lsnrOut});
        		result.setErrorStringArr(new String[]{lsnrOut});
        		result.setBooleanStatus(true);
        		result.setOsCommandExitStatus(0);
        		return result;
        	} else {
        		Trace.out("command " + cmd + " is being run as root and it is not in allowed list. Running as low priv user");
        		// A root request not on the list is not rejected; clearing asUser makes it fall
        		// through to the oracle user below.
        		asUser = null;
        	}
        }
        
        if (asUser == null) {
        	// Only this call runs as asUser; the stored oracle user stays for later calls.
        	asUser = m_oracleUser;
        }
        
        Trace.out("Executing command " + cmd + " for user " + asUser + " with timeout= " + timeout 
        		+ " with authUser " + m_authUser);
        
        // Lengths are only traced, with -1 logged for a null array.
        int length = -1;
        if (args !=null) {
        	length = args.length;
        }
    	
    	Trace.out(" arg length " + length);
    	
    	length = -1;
    	if (stdins != null) {
    		length = stdins.length;
    	}
    	Trace.out("stdin length " + length);
    	
    	length = -1;
    	if (envs != null) {
    		length = envs.length;
    	}
    	
        Trace.out("env length " + length);
    	
        String[] nameEnv = null;
        String[] valueEnv = null;
        
        // Null args are skipped and the rest trimmed, e.g. "/bin/ls" with {" -l ", null, "/tmp"}
        // becomes "/bin/ls -l /tmp". This differs from checkCmd above, which kept nulls and
        // spaces.
        if (args != null && args.length != 0) {
        	for (int i=0; i< args.length;i++) {
            	if (args[i] != null) {
            		cmd = cmd + " " + args[i].trim();
            	}
            }
        }
        
        if (envs != null && envs.length != 0) {
        	nameEnv = new String[envs.length];
        	valueEnv = new String[envs.length];
            for (int i=0; i< envs.length;i++) {
            	Trace.out("setting env variable " + envs[i]);
            	// Splits at the first '=', so "A=b=c" gives name "A" and value "b=c"; an entry
            	// with no '=' makes substring throw StringIndexOutOfBoundsException. nameEnv and
            	// valueEnv stay null when envs is null or empty.
            	int index = envs[i].indexOf("=");
            	nameEnv[i] = envs[i].substring(0,index);
            	valueEnv[i] = envs[i].substring(index+1);
            }
        }
        
        // Opens an SSH channel as the configured auth user with the identity file, passing the
        // sudo path and the target user in NOROOT mode; the channel's CommandResult is converted
        // before returning.
        JSChChannel channel = new JSChChannel(node, m_authUser, m_authUserPwd,
                                m_identityFilePath,  m_sudoLocation,
                                timeout, cpListener, asUser, JSChChannel.ChannelMode.NOROOT) ;
        CommandResult commandResult = channel.execCommand(cmd, nameEnv, valueEnv, stdins);
        return convertResultObj(commandResult);
    }

    /**
     * Copies status, exit code and exception across; output and error arrays are set only when
     * non-empty, so an empty array is not copied onto the result.
     */
    private CommandExecutionResult convertResultObj(CommandResult commandResult) {
        CommandExecutionResult result = new CommandExecutionResult();
        
        result.setBooleanStatus(commandResult.getStatus());
        result.setOsCommandExitStatus(commandResult.getOSErrCode());
        
        String[] outArr = commandResult.getResultString();
        if (outArr != null && outArr.length > 0) {
        	Trace.out("setting result string" + outArr[0]);
        	result.setOutputStringArr(outArr);
        }
        
        String[] errArr = commandResult.getOSStrings();
        if (errArr != null && errArr.length > 0) {
        	Trace.out("setting err string" +errArr[0]);
        	result.setErrorStringArr(errArr);
        }
        
        Exception e = commandResult.getException();
        if (e != null) {
        	Trace.out("setting exception" + e.getMessage());
        	result.setException(e);
        }
        return result;
    }

    /**
     * sourceNode travels in copyInternal's destinationNode parameter; the true flag selects the
     * copy-from direction.
     */
    public CommandExecutionResult copyFrom(String filePath, String sourceNode, String destinationLocation, ChannelProgressListener cpListener)  {
        Trace.out("copying " + filePath + " from node " + sourceNode + " to directory " + destinationLocation + " to local node");
        return copyInternal(filePath, sourceNode, destinationLocation, cpListener, true);
    }    
 
    public CommandExecutionResult copy(String filePath, String destinationNode,
            String destinationLocation,
            ChannelProgressListener cpListener) {
          Trace.out("copying file " + filePath + " to directory " + destinationLocation + " on node " + destinationNode + " as user " + m_oracleUser);
          // The copy runs with the oracle user and sudo path stored by init, not with a per-call
          // user.
          return copyInternal(filePath, destinationNode, destinationLocation, cpListener, false);
    }

    private CommandExecutionResult copyInternal(String filePath, String destinationNode,
            String destinationLocation,
            ChannelProgressListener cpListener, boolean isCopyFrom) {

        // Unlike the execute paths, this one sets the boolean status false explicitly along with
        // the exception.
        if (!m_isInitialized) {
            RhpAuthPluginException xcpt = new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_NOT_INIT, new Object[] {PLUGIN_NAME});
            CommandExecutionResult result = new CommandExecutionResult();
            result.setBooleanStatus(false);
            result.setException(xcpt);
            return result;
        }
            
    	try {
            // Timeout is passed as 0 here rather than a caller value; both directions use the auth
            // user, identity file, oracle user and sudo path stored by init.
            JSCHCopyCommand cmd =
                   new JSCHCopyCommand(filePath, destinationNode,
                                        destinationLocation, false, m_authUser, 
                                        m_authUserPwd, m_identityFilePath, m_oracleUser,
                                        m_sudoLocation, 0, isCopyFrom, JSChChannel.ChannelMode.NOROOT);
            cmd.execute();
            CommandResult commandResult = cmd.getCommandResult();
            return convertResultObj(commandResult);
        } catch (InvalidArgsException e) {
            Trace.out("InvalidArgsException caught: " + e.getMessage());
            CommandExecutionResult result = new CommandExecutionResult();
            result.setBooleanStatus(false);
            result.setException(e);
            return result;
        }    	
    }
    
    /**
     * marks the plugin as no longer initialized
     */
    public void Terminate() throws RhpAuthPluginException {

        if (!m_isInitialized) {
            throw new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_NOT_INIT, new Object[] {PLUGIN_NAME});
        }

        // Only the flag is cleared; the user names, identity path, sudo path and any appended root
        // commands remain, and a later init appends the extra commands again.
        m_isInitialized = false;
    }
    
    /**
     * this method should get ssh_user and local user identity files
     * if file location is not specified, default user ${user.home} location
     * (under .ssh/id_rsa or .ssh/id_dsa) is used to determine identity file is used
     * 
     * oracle_user argument must be specified. If oracle_user is not specified, exception is thrown.
     */
    public void init(HashMap<String, String> argsMap)
        throws RhpAuthPluginException {
        Trace.out("performing initalization of the public key setup");

        // Checks run in order: ssh_user, oracle_user, identity file, then that the path is a
        // regular file. Any failure throws and leaves m_isInitialized unchanged, though fields
        // read so far keep their new values.
        m_authUser = argsMap.get(AUTH_USER_ARG);
        if (m_authUser != null && m_authUser.trim().length() != 0) {
        	  	
        	m_oracleUser = argsMap.get(ORACLE_USER_ARG);
        	if (m_oracleUser == null || m_oracleUser.trim().length() == 0) {
        		throw new RhpAuthPluginException(
        				PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[] {ORACLE_USER_ARG,PLUGIN_NAME});
        	}
        	
        	m_identityFilePath = argsMap.get(IDENTITY_FILE);
        	if (m_identityFilePath == null || m_identityFilePath.trim().length() == 0) {
        		// try to find default identity file
        		String homeDir = System.getProperty("user.home");
        		// Tries home + "/.ssh/id_rsa" and then "/.ssh/id_dsa", keeping the first that
        		// exists as a regular file; if neither does, init fails naming identity_file.
        		m_identityFilePath = null;
        		for (String defaultIdFile: SSH_DIR_IDFILES) {
        			String defaultFile = homeDir + defaultIdFile;
        			File idFile = new File(defaultFile);
        			if (idFile.exists() && idFile.isFile()) {
        				m_identityFilePath = defaultFile;
        				break;
        			}
        		}
        		
        		if (m_identityFilePath == null) {
        			throw new RhpAuthPluginException(
        					PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[] {IDENTITY_FILE,PLUGIN_NAME});  
        		}
        	}
        	// An explicit identity_file path is checked here too; a missing path or a directory
        	// fails with the not-a-file message.
        	File identityFile = new File(m_identityFilePath);
        	
        	if (identityFile.exists() && identityFile.isFile()) {
        		String sudoLocation = argsMap.get(SUDO_LOCATION);
        		if (sudoLocation != null && sudoLocation.trim().length() != 0) {
        			m_sudoLocation = sudoLocation;
        		}
        		String allowedRootCmds = argsMap.get(ALLOWED_ROOT_CMDS);
        		if (allowedRootCmds != null && allowedRootCmds.trim().length() != 0) {
        			Trace.out("adding " + allowedRootCmds + " to list of commands allowed to execute as root");
        			// Entries are split on commas without trimming, so "a.sh, b.sh" adds " b.sh"
        			// with its leading space. Each call appends to the current array, e.g. two
        			// entries turn the two defaults into four.
        			String[] allowedArr = allowedRootCmds.split(",");
        			int initArrLength = ALLOWED_ROOT_COMMANDS_ARR.length;
        			ALLOWED_ROOT_COMMANDS_ARR = Arrays.copyOf(ALLOWED_ROOT_COMMANDS_ARR, 
        					initArrLength + allowedArr.length);
        			for (int i=0; i<allowedArr.length; i++) {
        				ALLOWED_ROOT_COMMANDS_ARR[initArrLength + i] = allowedArr[i];
        			}
        		}
                m_isInitialized = true;
            } else {
          	    throw new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_IS_NOT_FILE, new Object[] {m_identityFilePath});
        	}
        } else {
            throw new RhpAuthPluginException(
                    PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[] {AUTH_USER_ARG,PLUGIN_NAME});
        }
    }
    
    /**
     * Stores the reference, not a copy; the array is reused by every later execute call until
     * replaced.
     */
    public void setStdins(String[]stdins) {
    	m_stdins = stdins;
    }
}
