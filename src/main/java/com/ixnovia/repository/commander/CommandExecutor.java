/*
 * Runs what the user types or opens in the commander. A path naming a document is opened: folders
 * are browsed in the list and links are followed. Anything else is started as an operating-system
 * process in a local working folder. Process output and error streams are copied to System.out and
 * System.err by two background threads, and the caller does not wait for the process to end.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryDocument;
import com.ixnovia.repository.impl.local.LocalRepositoryFolder;
import com.ixnovia.util.io.Streams;

import java.io.File;
import java.io.IOException;

public class CommandExecutor
{
    public static void execute(String cmd, RepositoryHandler session, CommanderList list) throws IOException
    {
        // The text is first looked up as a document of the session; only when the lookup gives
        // null is it run as a command.
        RepositoryDocument doc = session.getDocument(cmd);
        if (doc != null)
        {
            execute(doc, list);
        }
        else
        {
            executeAsCommand(cmd, session.getCurrentFolder());
        }
    }

    public static void execute(RepositoryDocument doc, CommanderList list) throws IOException
    {
        // Folders are browsed in place; any other document is checked for a link before it is run.
        if (doc instanceof RepositoryFolder)
        {
            list.browse((RepositoryFolder) doc);
        }
        else
        {
            DocumentLink link = doc.resolveAsLink();
            if (link != null)
            {
                list.browseLink(link, null, null);
            }
            else
            {
                executeAsCommand(doc);
            }
        }
    }

    public static void executeAsCommand(RepositoryDocument doc) throws IOException
    {
        // Only a local document has a file on disk to run, so any other kind returns without doing
        // anything.
        if (!(doc instanceof LocalRepositoryDocument))
        {
            return;
        }

        LocalRepositoryDocument ldoc = (LocalRepositoryDocument) doc;
        // The path goes in a one-element array so a path containing spaces stays a single
        // argument. The document's parent serves as the working folder.
        executeAsCommand(null, new String[] { ldoc.getFile().getPath() }, doc.getParentDocument());
    }

    public static void executeAsCommand(String cmd, RepositoryFolder workDir) throws IOException
    {
        executeAsCommand(cmd, null, workDir);
    }

    /**
     * Exactly one of cmd and cmdarray is expected to be set; when both are, cmdarray wins. A
     * working folder that is not local makes the call return silently.
     */
    private static void executeAsCommand(String cmd, String[] cmdarray, RepositoryFolder workDir) throws IOException
    {
        if (!(workDir instanceof LocalRepositoryFolder))
        {
            return;
        }

        LocalRepositoryFolder pwdF = (LocalRepositoryFolder) workDir;
        File pwd = pwdF.getFolder();

        // A command string is split on whitespace into separate arguments; an argument array is
        // passed as given.
        final Process p = cmdarray != null ? Runtime.getRuntime().exec(cmdarray, null, pwd)
                : Runtime.getRuntime().exec(cmd, null, pwd);
        // Each stream is drained on its own thread so a process that fills one pipe is not stalled
        // while the other is read. Each thread ends when its stream closes, and the exit code is
        // never checked.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Streams.openCopy(p.getInputStream(), System.out);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Streams.openCopy(p.getErrorStream(), System.err);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
