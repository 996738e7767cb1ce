/*
 * Times sections of code and prints the results to standard output with ANSI colours. Until init
 * runs, every method does nothing. begin and end work as a stack, so nested spans close in reverse
 * order and are indented by depth. job and endJob instead key a timer by name, so timers can
 * overlap in any order.
 */
package com.evrevia.core.util;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;

public class Trace {
    private static Boolean initialized = false;
    private static String sTag;
    private static ArrayDeque<TraceInfo> mTracesInfo = new ArrayDeque<TraceInfo>();
    private static ConcurrentHashMap<String, TraceInfo> mJobs = new ConcurrentHashMap<String, TraceInfo>();

    public static class TraceInfo {
        public long time;
        public StackTraceElement[] stack;
        public String tag;

        public TraceInfo(long start_time, String tag) {
            time = start_time;
            // The stack is captured here, and toString later prints frame 4 from it. Adding or
            // removing a call layer inside Trace changes which caller that frame names.
            stack = Thread.currentThread().getStackTrace();
            this.tag = tag;
        }

        @Override
        public String toString() {
            return toString(0);
        }

        public String toString(int depth) {
            // Elapsed time is measured when the text is built, not when the span closed.
            long timeTook = System.currentTimeMillis() - time;

            // ANSI colour by duration: green when fast, red when slow, default otherwise
            StringBuilder sb = new StringBuilder("");
            if (timeTook < 10) {
                sb.append("\u001b[32m");
            } else if (timeTook > 20) {
                sb.append("\u001b[31m");
            } else {
                sb.append("\u001b[39m");
            }

            if (timeTook < 1000) {
                sb.append(String.format("%3dms ", timeTook)).append("\u001b[0m");
            } else {
                // For example, 2345 ms gives secs 2 and ms 345, printed as "  2s  345ms ".
                int secs = (int) Math.floor(timeTook / 1000);
                int ms = (int) (timeTook % 1000);
                sb.append(String.format("%3ds  %3dms ", secs, ms)).append("\u001b[0m");
            }

            // The tag is right-aligned in 25 columns, which keeps the call-site column lined up.
            sb.append(tag != null ? String.format("%25s\t", tag) : String.format("%25s", "\t"));

            sb.append("\u001b[0m");
            if (stack.length > 4) {
                StackTraceElement t = stack[4];
                sb.append("\t" + t.getClassName().substring(t.getClassName().lastIndexOf('.') + 1) + "." + t.getMethodName()
                        + ":" + t.getLineNumber());
            }

            String padding = "";
            // A depth of 2 prefixes two runs of dashes.
            for (int i = 0; i < depth; i++) {
                padding += "―――――";
            }
            return padding + sb.toString();
        }

    }

    public static void init(String tag) {
        // Only the first call takes effect, so any later tag is ignored.
        if (!initialized) {
            initialized = true;
            sTag = tag;
            v("*************************");
            v("**                     **");
            v("**    Evrevia Trace    **");
            v("**                     **");
            v("*************************");
        }
    }

    public static void v(String what) {
        // Each line starts with the init tag in bold blue.
        if (initialized) System.out.println("\u001b[1;34m" + sTag + "\u001b[0m" + '\t' + what);
    }

    public static void job(String what) {
        job(what, null);
    }

    /**
     * The map key is always the bare name, so starting a job whose name is still running replaces
     * its start time.
     */
    public static void job(String what, String tag) {
        if (initialized)
            if (tag != null)
                mJobs.put(what, new TraceInfo(System.currentTimeMillis(), what + ":" + tag));
            else
                mJobs.put(what, new TraceInfo(System.currentTimeMillis(), what));
    }

    public static void endJob(String what) {
        if (initialized) {
            // An unknown name, or one that has already ended, prints nothing.
            TraceInfo t = mJobs.remove(what);
            if (t != null) v(t.toString());
        }
    }

    public static void begin(String tag) {
        if (initialized) mTracesInfo.add(new TraceInfo(System.currentTimeMillis(), tag));
    }

    public static void begin() {
        if (initialized) mTracesInfo.add(new TraceInfo(System.currentTimeMillis(), null));
    }

    public static void end() {
        // An end without a matching begin is ignored.
        if (initialized && !mTracesInfo.isEmpty()) {
            TraceInfo t = mTracesInfo.removeLast();
            // The size after removal is the depth of the span just closed, so the outermost span
            // gets no padding.
            v(t.toString(mTracesInfo.size()));
        }
    }
}
