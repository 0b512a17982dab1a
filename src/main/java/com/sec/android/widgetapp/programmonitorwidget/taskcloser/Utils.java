/*
 * Reads Linux proc files to get the system boot time and a process's start time. getBootTime scans
 * /proc/stat for the btime entry, which the kernel gives in seconds since the Unix epoch.
 * getProcessStartTime parses the single line of /proc/<pid>/stat and takes its 22nd field, the
 * start time in clock ticks after boot. Both methods are static, share no state, and return -1
 * when the file or field can't be read, so a caller has to check for -1 before using either value.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Returns the btime number as written, with no unit conversion: a line "btime 12345" yields
     * 12345. A missing file, a missing btime line or a line that doesn't match leaves -1.
     */
    public static long getBootTime() {
        long bootTime = -1;
        BufferedReader bufferedReader = null;
        // The pattern is anchored at the line start and needs at least one digit, so a btime line
        // with a non-numeric value fails find() and gives -1 rather than throwing.
        Pattern btimePattern = Pattern.compile("^btime\\s+(\\d+)");
        try {
            File file = new File("/proc/stat");
            if (file.exists()) {
                bufferedReader = new BufferedReader(new FileReader(file), 8192);
                String line = bufferedReader.readLine();
                // The btime entry is not on the first line of /proc/stat, so skip ahead to it
                while (line != null && !line.startsWith("btime")) {
                    line = bufferedReader.readLine();
                }
                // line is null only when the end of the file came before any btime entry, and
                // bootTime then stays at its initial -1.
                if (line != null) {
                    Matcher matcher = btimePattern.matcher(line);
                    if (!matcher.find()) {
                        bootTime = -1;
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        bootTime = Long.parseLong(matcher.group(1));
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                bootTime = -1;
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.v("Utils", "getBootTime() FileNotFoundException ", e);
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        } catch (IOException e) {
            Log.v("Utils", "getBootTime() IOException ", e);
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.v("Utils", "getBootTime() Exception ", e);
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        } catch (Throwable t) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            throw t;
        }
        return bootTime;
    }

    /**
     * Read system stat file for the process id.
     *
     * @param aPid
     *                 process id
     *
     * @return the process start time, or -1 if it is not available
     */
    public static long getProcessStartTime(int aPid) {
        long result = -1;
        BufferedReader reader = null;
        FileReader frd = null;

        // There are 44 whitespace-separated groups: group 1 is the pid, group 2 the command name
        // as one non-space token, and group 3 a single capital-letter state, followed by signed
        // integers. Group 22 is the start time. A command name containing whitespace breaks the
        // token, so the line does not match.
        Pattern pattern = Pattern
                .compile("(-?\\d+)\\s(\\S+)\\s([A-Z])\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)");

        try {
            File file = new File("/proc/" + aPid + "/stat");
            // The FileReader is built before the exists() check, so a pid with no /proc entry
            // throws FileNotFoundException here. That exception is logged and leaves result at -1.
            frd = new FileReader(file);

            if (file.exists()) {
                reader = new BufferedReader(frd, 8192);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        // The value is in clock ticks since boot, not seconds. For example, 500
                        // ticks at 100 ticks per second is 5 seconds after btime.
                        result = Long.parseLong(matcher.group(22));
                    } else {
                        reader.close();
                        frd.close();
                        result = -1;
                        break;
                    }
                }
            }
        } catch (FileNotFoundException fe) {
            Log.v("Utils", "getProcessStartTime() FileNotFoundException ", fe);
        } catch (IOException e) {
            Log.v("Utils", "getProcessStartTime() IOException ", e);
        }

        // The readers are closed here on every path, including after the mismatch branch has
        // already closed them.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        if (frd != null) {
            try {
                frd.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return result;
    }
}
