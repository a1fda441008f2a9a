package com.bridelin.common.api;

import com.bridelin.storageServer.api.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A virus scanner that runs an outside command on the file. The command comes from the
 * parameter VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE, split at white space; "{0}" in it stands
 * for the path of the file, which is appended as the last argument when the template holds no
 * "{0}". The command's exit code is mapped to the result by processExitCode.
 */
public abstract class CommandLineVirusScanner implements VirusScan2
{
    protected CommandLineVirusScanner() throws PlugInException
    {
    }

    public VirusScanResult scan(VirusScanFile p_file) throws PlugInException
    {
        return scan((File) p_file);
    }

    public VirusScanResult scan(File p_file) throws PlugInException
    {
        String l_template = Parameters.getCopyingCommandLineVirusScannerTemplate();
        if (l_template == null || l_template.trim().length() == 0)
        {
            throw new PlugInException("CommandLineVirusScanner:10 - no virus scan command line template is set");
        }
        List l_command = new ArrayList();
        boolean l_placed = false;
        String l_path = p_file.getAbsolutePath();
        StringTokenizer l_st = new StringTokenizer(l_template);
        while (l_st.hasMoreTokens())
        {
            String l_token = l_st.nextToken();
            if (l_token.indexOf("{0}") >= 0)
            {
                l_token = l_token.replace("{0}", l_path);
                l_placed = true;
            }
            l_command.add(l_token);
        }
        if (!l_placed)
        {
            l_command.add(l_path);
        }
        try
        {
            ProcessBuilder l_pb = new ProcessBuilder(l_command);
            l_pb.redirectErrorStream(true);
            Process l_process = l_pb.start();
            // the output is read so the command never blocks on a full pipe
            InputStream l_out = l_process.getInputStream();
            byte[] l_buf = new byte[4096];
            while (l_out.read(l_buf) != -1)
            {
            }
            l_out.close();
            return processExitCode(l_process.waitFor());
        }
        catch (IOException l_ioe)
        {
            throw new PlugInException("CommandLineVirusScanner:20 - cannot run " + l_command, l_ioe);
        }
        catch (InterruptedException l_ie)
        {
            Thread.currentThread().interrupt();
            throw new PlugInException("CommandLineVirusScanner:30 - interrupted while scanning " + l_path, l_ie);
        }
    }

    /**
     * Maps the exit code of the scanner command to a result.
     */
    public abstract VirusScanResult processExitCode(int p_exitCode) throws PlugInException;
}
