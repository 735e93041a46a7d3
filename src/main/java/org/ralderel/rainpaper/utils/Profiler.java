/*
 * Times nested sections of code and logs them as a tree with inclusive and exclusive times in
 * milliseconds. enterSection pushes a new node whose parent is the current one, and exitSection
 * stamps its end time, attaches it to that parent and moves back up, so calls must be paired like
 * brackets. printGraph walks the tree from the first section ever entered. All three public
 * methods are synchronized on the instance.
 */
package org.ralderel.rainpaper.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Profiler {
  /**
   * Set once, by the first enterSection call, and never replaced or cleared afterwards.
   */
  private volatile SectionNode mRootSection = null;
  private volatile SectionNode mCurrentSection = null;

  private class SectionNode {
    private String mName;
    private SectionNode mParent;

    private long mStartTime = 0;
    private long mEndTime = 0;

    private final List<SectionNode> mChildren = new ArrayList<>();

    public SectionNode(SectionNode parent, String name) {
      mParent = parent;
      mName = name;
    }

    public void addChild(SectionNode child) {
      mChildren.add(child);
    }

    public String getName() {
      return mName;
    }

    public SectionNode getParent() {
      return mParent;
    }

    /**
     * Subtracts each child's inclusive time from this node's own; e.g. 10 ms with children of 3 ms
     * and 2 ms gives 5 ms.
     */
    public long getExclusiveTime() {
      long diff = getInclusiveTime();
      for(SectionNode child : mChildren) {
        diff -= child.getInclusiveTime();
      }

      return diff;
    }

    public void setStartTime(long startTime) {
      mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
      mEndTime = endTime;
    }

    public long getInclusiveTime() {
      return mEndTime - mStartTime;
    }

    public int getChildrenCount() {
      return mChildren.size();
    }

    public SectionNode getChild(int i) {
      return mChildren.get(i);
    }
  }

  public synchronized void enterSection(String name) {
    // The previous current section becomes the parent, so mCurrentSection acts as the top of a
    // stack of open sections.
    mCurrentSection = new SectionNode(mCurrentSection, name);
    mCurrentSection.setStartTime(System.nanoTime());

    if(mRootSection == null)
      mRootSection = mCurrentSection;
  }

  public synchronized void exitSection() {
    if(mCurrentSection != null) {
      mCurrentSection.setEndTime(System.nanoTime());

      SectionNode parent = mCurrentSection.getParent();
      // A node joins its parent's children only when it exits, so sections still open do not
      // appear under their parent.
      if(parent != null)
        parent.addChild(mCurrentSection);

      mCurrentSection = parent;
    }
  }

  private static double nsToMs(long ns) {
    // 1e6 nanoseconds per millisecond; e.g. 2,500,000 ns gives 2.5.
    return (double)ns / 1e6;
  }

  private void printSection(int level, SectionNode section) {
    String info = "";
    info += "inc: "+String.format(Locale.US, "%.2f", nsToMs(section.getInclusiveTime()))+" ms, ";
    info += "exc: "+String.format(Locale.US, "%.2f", nsToMs(section.getExclusiveTime()))+" ms";

    // Indents by turning level*4 NUL characters into spaces, plus one more space; e.g. level 2
    // gives 9 leading spaces.
    Log.v("Profiler",
            (new String(new char[level*4]).replace("\0", " ")) + " "
                + section.getName() + " ("+info+")");

    // Depth first: each child and its subtree are printed right after the parent, one level
    // deeper, in the order they exited.
    for(int i = 0; i < section.getChildrenCount(); ++i) {
      printSection(level+1, section.getChild(i));
    }
  }

  public synchronized void printGraph() {
    Log.v("Profiler", "======== PROFILER STATS ========");
    if(mRootSection != null) {
      printSection(0, mRootSection);
    }
    Log.v("Profiler", "================================\n");
  }
}
