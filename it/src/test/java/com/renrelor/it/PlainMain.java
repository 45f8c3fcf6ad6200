package com.renrelor.it;

/**
 * An application that does nothing but live until it is stopped.
 */
public class PlainMain {
    public static void main(String[] args) throws Exception {
        // Long.MAX_VALUE milliseconds is about 292 million years, so the process ends only when it
        // is stopped from outside.
        Thread.sleep(Long.MAX_VALUE);
    }
}
