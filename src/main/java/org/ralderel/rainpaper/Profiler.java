package org.ralderel.rainpaper;

public class Profiler {
    private class SectionNode {
    }

    /**
     * Both fields are volatile, so writes from one thread are seen by reads on another.
     */
    private volatile SectionNode mRootSection = null;
    private volatile SectionNode mCurrentSection = null;
}
