/*
 * Builds SFTP-backed document bridges for a remote folder. createSessionSpecificData logs in with
 * JSch, opens an SFTP channel and wraps it with the remote root in an SSHConnection.
 * createRootBridge and createBridge then build SSHBridge objects. Connection settings come from
 * setters, and user and password fall back to the credentials in the session configuration.
 * ConfigUserInfo answers JSch's login callbacks from that same password.
 */
package com.ixnovia.repository.impl.ssh;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryConfiguration;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryFolder;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryHandler;
import com.ixnovia.repository.impl.bridge.DocumentBridge;
import com.ixnovia.repository.impl.bridge.DocumentBridgeFactory;
import com.ixnovia.repository.impl.bridge.DocumentFactory;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.util.logging.Logger;

/**
 * Sessions will connect to a remote folder on an SSH Server.
 */
public class SSHBridgeFactory implements DocumentBridgeFactory {

	private static final Logger logger = Logger.getLogger(SSHBridgeFactory.class.getName());

	private String sshUser;

	private String sshPsw;

	private String sshHost;

	/**
	 * Stays 0 unless one of the setSshPort overloads is called.
	 */
	private int sshPort;

	private String remoteRoot;

	/** The server's host key must be listed in this file. */
	private String knownHosts = "~/.ssh/known_hosts";

	private BridgedRepositoryConfiguration sessionConfig;

	private boolean forceSecurity;

	public SSHBridgeFactory() {
	}

	public DocumentBridge createRootBridge(BridgedRepositoryHandler session, 
			DocumentFactory documentFactory, BridgedRepositoryFolder rootFolder) throws CannotCreateBridgeTrauma {
		return new SSHBridge(session, documentFactory, rootFolder);
	}

	public DocumentBridge createBridge(BridgedRepositoryHandler session, BridgedRepositoryFolder parent,
			DocumentFactory documentFactory, RepositoryDocument doc, String docName, Object specificData) 
	throws CannotCreateBridgeTrauma {
		// specificData must be a ChannelSftp.LsEntry; any other non-null type makes this cast
		// throw ClassCastException.
		return new SSHBridge(session, parent, documentFactory, doc, (ChannelSftp.LsEntry)specificData);
	}

	public Object createSessionSpecificData(BridgedRepositoryHandler session) {
		try {
			JSch jsch = new JSch();
			// Host keys are checked against this file, and an unknown or changed key is refused
			// through ConfigUserInfo.promptYesNo.
			jsch.setKnownHosts(knownHosts);
			Session sshSession = jsch.getSession(getSSHUser(), getSSHHost(), getSSHPort());
			UserInfo ui = new ConfigUserInfo();
			sshSession.setUserInfo(ui);
			// A failed connection or login throws JSchException, which the catch below rethrows
			// unchecked, so callers get no SSHConnection.
			sshSession.connect();
			ChannelSftp ch = (ChannelSftp) sshSession.openChannel("sftp");
			ch.connect();
			String remoteRoot = getRemoteRoot();
			// Without a configured root, the directory the SFTP channel starts in after login
			// becomes the root.
			if(remoteRoot == null) {
				remoteRoot = ch.pwd();
			}
			return new SSHConnection(ch, remoteRoot);
		} catch(JSchException e) {
			throw new RuntimeException(e);
		} catch(SftpException e) {
			throw new RuntimeException(e);
		}
	}

	public String getCurrentDocument(BridgedRepositoryHandler session) {
		// Always null.
		return null;
	}

	public boolean getForceSecurity() {
		return forceSecurity;
	}

	public void setForceSecurity(boolean force) {
		this.forceSecurity = force;
	}

	public void setForceSecurity(String force) {
		// Boolean.valueOf is true only for "true" in any case, so "yes" or null give false.
		this.forceSecurity = Boolean.valueOf(force).booleanValue();
	}

	public String getSSHUser() {
		// A directly set user wins over the configuration's credentials. If neither is set,
		// sessionConfig must not be null, or this throws NullPointerException.
		if(this.sshUser != null) {
			return this.sshUser;
		} else if(this.sessionConfig.getCredentials() != null) {
			return this.sessionConfig.getCredentials().getName();
		} else {
			return null;
		}
	}

	public String getSSHPassword() {
		if(this.sshPsw != null) {
			return this.sshPsw;
		} else if(this.sessionConfig.getCredentials() != null) {
			return this.sessionConfig.getCredentials().getPassword();
		} else {
			return null;
		}
	}

	public String getSSHHost() {
		return this.sshHost;
	}

	public int getSSHPort() {
		return this.sshPort;
	}

	public String getRemoteRoot() {
		return this.remoteRoot;
	}

	public void setSshUser(String sshUser) {
		this.sshUser = sshUser;
	}

	public void setSshPassword(String sshPsw) {
		this.sshPsw = sshPsw;
	}

	public void setSshHost(String sshHost) {
		this.sshHost = sshHost;
	}

	public void setSshPort(String sshPort) {
		// Parses decimal text, so "22" gives 22; non-numeric text throws NumberFormatException.
		this.sshPort = Integer.valueOf(sshPort).intValue();
	}

	public void setSshPort(int sshPort) {
		this.sshPort = sshPort;
	}

	public void setRemoteRoot(String remoteRoot) {
		this.remoteRoot = remoteRoot;
	}

	public void setKnownHosts(String knownHosts) {
		this.knownHosts = knownHosts;
	}

	public void setSessionConfig(BridgedRepositoryConfiguration sessionConfig) {
		this.sessionConfig = sessionConfig;
	}

	/**
	 * Answers JSch's password and keyboard-interactive prompts with getSSHPassword, declines key
	 * passphrases, and sends server messages to the log.
	 */
	private class ConfigUserInfo implements UserInfo, UIKeyboardInteractive{

		public String getPassphrase() {
			return null;
		}

		public String getPassword() {
			return SSHBridgeFactory.this.getSSHPassword();
		}

		public boolean promptPassword(String prompt) {
			// Returning true lets JSch go on to call getPassword.
			return true;
		}

		public boolean promptPassphrase(String prompt) {
			// False declines the passphrase prompt, so a passphrase-protected key is never
			// unlocked.
			return false;
		}

		public boolean promptYesNo(String question) {
			// Asked only for a host key that is unknown or has changed; such a host is refused.
			return false;
		}

		public void showMessage(String message) {
			logger.info(message);
		}

		public String[] promptKeyboardInteractive(String destination, String name,
				String instruction, String[] prompts, boolean[] echos) {
			// Returns one answer, the password, however many prompts the server sends.
			return new String[] { SSHBridgeFactory.this.getSSHPassword() };
		}
	}
}
