package com.ibm.rdm.sspt.fabric.commonInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;

//==============================================================================
//
// Runs external executables as a subprocess. Input is passed to stdin and
// output taken from stdout and stderr. All are passed as Java Strings.
//
// Returns a data structure containing return code, standard out
// and standard error.
//
//==============================================================================



public class CommandRunner extends Thread
{


// --------------------------------------------------------------------
// run an external command, where args[] holds the command name and
// its arguments, stdin is written to the process input and timeout
// is given in seconds
// (interactive returns are not currently supported)
// when done, return the collected stdout and stderr (if any)
// --------------------------------------------------------------------
  public CommandReturn RunCmd(String[] args, String stdin, int timeout)
  {
    CommandReturn call_ret;
    call_ret = new CommandReturn();

    Process child_p;
    BufferedReader stdout;
    BufferedReader stderr;
    PrintWriter stdinput;

    int i;
    int dwell;
    int timer;

    String tmpString;
    StringBuilder stdout_line = new StringBuilder();
    StringBuilder stderr_line = new StringBuilder();
    int ch;
    boolean already_read_rc;
    boolean time_is_up;


    already_read_rc = false;
    time_is_up = false;
    dwell = 100;
    timer = 0;

    try {

      // 9999 stays only if nothing below sets rc; an exit code, -1002 or -1000 replaces it.
      call_ret.rc = 9999; // never was set (for checking later)


      // ----------------------------------------------------------------
      // catch everything here
      // now fork the process

      for ( i=0; i < args.length; i++)
        log.debug("command: " + args[i]);

      // args[0] is the program and the rest are its arguments; no shell is used.
      child_p = Runtime.getRuntime().exec(args);

      // now set up the output streams
      // standard out

      stdout = new BufferedReader(
           new InputStreamReader(
              child_p.getInputStream()));

      // standard error

      stderr = new BufferedReader(
           new InputStreamReader(
              child_p.getErrorStream()));


      // Autoflush is on so println reaches the child at once; closing stdin right after gives the
      // child end of input, so it does not wait for more.
      stdinput = new PrintWriter(
         child_p.getOutputStream(), true);

      // write input


      stdinput.println(stdin);

      // ----------------------------------------------------------------
      // now we have the stdout, stderr, and stdin for our child


      // send it the input

      stdinput.close();




      // ----------------------------------------------------------------
      //  now watch the exec of the child
      // make sure never blocked on reads (child hang)

      while (time_is_up == false)
      {
        // check to see if we'd block (or not)
        // stdout is drained first, before stderr and the exit code are checked

        if (stdout.ready() == true)
        {

          // we won't block in a single character read
          if ((ch = stdout.read()) != -1)
          {
            if (ch != '\n')
            {
              stdout_line.append((char) ch);
              continue;
            }
            tmpString = takeLine(stdout_line);

            log.debug("OUT> " + tmpString);
            call_ret.stdout = call_ret.stdout.concat(tmpString);

            // so it looks like a line
            call_ret.stdout = call_ret.stdout.concat("\n");
            // Goes straight back to stdout while it has lines, so stdout is drained before stderr
            // and the exit code are looked at.
            continue;
          }
        }

        while (stderr.ready() == true && (ch = stderr.read()) != -1)
        {
          if (ch != '\n')
          {
            stderr_line.append((char) ch);
            continue;
          }
          tmpString = takeLine(stderr_line);

          log.debug("ERR> " + tmpString);
          call_ret.stderr = call_ret.stderr.concat(tmpString);

          // so it looks like a line
          call_ret.stderr = call_ret.stderr.concat("\n");

        }

        // once the return code is read, the streams get
        // drained one more time before leaving

        if (already_read_rc == true)
        {
          // The loop leaves only after one extra drain pass following the exit code read, so
          // output written just before exit is still picked up.
          break;
        } else
        {
          // see if the program has returned yet

          try {

            // exitValue throws IllegalThreadStateException while the child runs; that case falls
            // through to the sleep.
            call_ret.rc = child_p.exitValue();

            log.debug("normal exit, rc=" + call_ret.rc);
            already_read_rc = true;

            continue;

          } catch (IllegalThreadStateException only) { }





          // sleep for a bit then...
          try {
            Thread.sleep(dwell);
            // Time is counted in 100 ms steps of requested sleep, not wall time, so a timeout of
            // 20 allows about 200 sleeps before the child is killed.
            timer += dwell;
          } catch (InterruptedException dont) {}




          // have we timed out?
          if (timer > (1000 * timeout))
          {

            // After a kill the loop ends at once, so output the child had not yet flushed is not
            // collected.
            time_is_up = true;

            //thinks its still running, so lets kill it
            call_ret.rc = -1002;

            log.error(
                  "destroying process, rc=" + call_ret.rc);
            child_p.destroy();
          }

        }



      }

      //

      if (stdout_line.length() > 0)
      {
        log.debug("OUT> " + stdout_line);
        call_ret.stdout = call_ret.stdout.concat(stdout_line.toString()).concat("\n");
      }
      if (stderr_line.length() > 0)
      {
        log.debug("ERR> " + stderr_line);
        call_ret.stderr = call_ret.stderr.concat(stderr_line.toString()).concat("\n");
      }

      return call_ret;

    } catch (Exception e)
    {
      // Failure to start the process or any error while watching it is reported as rc -1000 with
      // whatever output was already collected.
      call_ret.rc = -1000;
      log.error("exception: command didn't run: " + e.getMessage());
      return call_ret;
    } catch (Error s)
    {
      call_ret.rc = -1000;
      log.error("error: command didn't run: " + s.getMessage());
      return call_ret;
    }



  }

  // ----------------------------------------------------------------------
  // the characters gathered up to a newline, without a trailing carriage
  // return; the buffer is emptied for the next line
  // ----------------------------------------------------------------------
  private static String takeLine(StringBuilder line)
  {
    if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
      line.setLength(line.length() - 1);
    String s = line.toString();
    line.setLength(0);
    return s;
  }

  // ----------------------------------------------------------------------
  // test case
  // ----------------------------------------------------------------------
  public static void main (String[] args)
  {
    try {

      CommandRunner runMe;
      runMe = new CommandRunner();

      String stdin = "this is stupid aaaaa aaaa aaaa aaa\n";
      stdin = stdin.concat("nextline nextline\n");

      System.out.println("Here comes the stdin: ");
      System.out.println(stdin);

      CommandReturn cr;

      // args holds the command to run and its arguments

      cr = runMe.RunCmd(args, stdin, 20);

      System.out.println("rc was: " + cr.rc);
      System.out.println("\n");
      System.out.println("stdout was:");
      System.out.println(cr.stdout);
      System.out.println("stderr was:");
      System.out.println(cr.stderr);

    } catch (Exception e)
    {
      System.out.println("cmd.Runner exception: " + e.getMessage());
    } catch (Error e)
    {
      System.out.println("cmd.Runner error: " + e.getMessage());
    }
  }

  // ------------------------------------------------------------------------
  // constructor
  // ------------------------------------------------------------------------

  public CommandRunner()
  {
    initLog();
  }

  private final void initLog()
  {
    // Each instance fetches its own logger, unlike the static loggers in the other classes.
    log = SSPTLogFactory.getLog(CommandRunner.class.getName());
  }

  private Log log;

}
