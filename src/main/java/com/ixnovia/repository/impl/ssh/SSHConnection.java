/*
 * Holds the SFTP channel and the remote directory path that the SSH bridges use as their root.
 */
package com.ixnovia.repository.impl.ssh;

import com.jcraft.jsch.ChannelSftp;

public class SSHConnection {
	
	private final ChannelSftp channel;

	private final String remoteRoot;

	public SSHConnection(ChannelSftp channel, String remoteRoot) {
		this.channel = channel;
		this.remoteRoot = remoteRoot;
	}

	public ChannelSftp getChannel() {
		return this.channel;
	}

	public String getRemoteRoot() {
		return this.remoteRoot;
	}
}
